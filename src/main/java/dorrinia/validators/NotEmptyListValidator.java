/*
 * Passes a list only when it is non-null and has at least one element.
 */
package dorrinia.validators;

import java.util.List;

public class NotEmptyListValidator<T> extends ValueValidator<List<T>>{

	public NotEmptyListValidator(String pMessage,int pMessageType) {
		super(pMessage,pMessageType);
	}
	@Override
	public boolean isValid(List<T> value) {
		if ((value!=null)&&(!value.isEmpty())) return true;
		return false;
	}

}
