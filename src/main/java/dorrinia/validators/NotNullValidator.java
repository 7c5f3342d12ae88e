/*
 * Fails only on null, with "Field is mandatory" as the message when none was given.
 */
package dorrinia.validators;

public class NotNullValidator<T> extends ValueValidator<T> implements IValueValidator<T>{
	
	public NotNullValidator(String message,int messageType) {
		super(message,messageType);
	}
	@Override
	public boolean isValid(T text) {
		if (text != null) return true;
		return false;
	}
	
	@Override
	protected String getDefaultMessage() {
		return "Field is mandatory";
	}
}
