/*
 * Holds a message text and a numeric type for IMessageProvider, with both setters public. The type
 * is 3 unless a constructor or setMessageType gives another. A null text is replaced at read time
 * by a default naming the runtime class.
 */
package dorrinia.validators;

public class ValidationMessage implements IMessageProvider {
    
    protected String message;
    protected int messageType;
    
    public ValidationMessage() {
        this.message = null;
        this.messageType = 3;
    }
    
    public ValidationMessage(String pMessage) {
         this.message = pMessage;
         this.messageType = 3;
    }
    
    public ValidationMessage(String pMessage,int pMessageType) {
         this.message = pMessage;
         this.messageType = pMessageType;
    }
    
    @Override
    public String getMessage() {
        // The default is computed on each read, so a subclass overriding getDefaultMessage changes
        // it.
        if (this.message == null) {
            return getDefaultMessage();  
        }
        return this.message;
    }
    public void setMessage(String pMessage) {
        this.message = pMessage;
    }

    @Override
    public int getMessageType() {
        return this.messageType;
    }
    
    
    public void setMessageType(int pMessageType) {
        this.messageType = pMessageType;
    }
    
    
    protected String getDefaultMessage() {
        // Uses the runtime class name, so a subclass reports its own name.
        return new StringBuilder("Error ").append(this.getClass().getName()).toString();
    }
    
}
