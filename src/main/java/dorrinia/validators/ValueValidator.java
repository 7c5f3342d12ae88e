/*
 * Base for validators: holds an optional message and a type, 3 unless given. Both getters are
 * final. Subclasses change the text only by overriding getDefaultMessage, which is used while no
 * message is set. That default may read state left by the last isValid call.
 */
package dorrinia.validators;

public abstract class ValueValidator<T> implements IValueValidator<T> {
    
    protected String message;
    protected int messageType;
    
    public ValueValidator() {
        this.message = null;
        this.messageType = 3;
    }
    
    public ValueValidator(String pMessage,int pMessageType) {
         this.message = pMessage;
         this.messageType = pMessageType;
    }
    
    @Override
    public final String getMessage() {
        if (this.message == null) {
            return getDefaultMessage();  
        }
        return this.message;
    }
    public void setMessage(String pMessage) {
        this.message = pMessage;
    }

    @Override
    public final int getMessageType() {
        return this.messageType;
    }
    
    
    public void setMessageType(int pMessageType) {
        this.messageType = pMessageType;
    }
    
    
    protected String getDefaultMessage() {
        return new StringBuilder("Error ").append(this.getClass().getName()).toString();
    }
}
