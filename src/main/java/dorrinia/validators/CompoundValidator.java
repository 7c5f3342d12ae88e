/*
 * Runs each validator in a list on one value and passes only if all of them pass. Each call resets
 * messageType to -1. Of the failing validators, the one with the highest message type supplies
 * this validator's message and type. If all pass, messageType stays -1 and the message from the
 * previous failure is kept.
 */
package dorrinia.validators;

import java.util.ArrayList;
import java.util.List;

public class CompoundValidator<T> extends ValueValidator<T> implements IValueValidator<T>{
	protected List<IValueValidator<T>> validators = new ArrayList<IValueValidator<T>>();
	public CompoundValidator() {
		
	}
	public CompoundValidator(List<IValueValidator<T>> validators) {
		// Keeps the given list itself, so later addValidator calls add to that same list.
		this.validators = validators;
	}
	
	public CompoundValidator(IValueValidator<T> validator1,IValueValidator<T> validator2) {
		addValidator(validator1);
		addValidator(validator2);
	}
	public CompoundValidator(IValueValidator<T> validator1,IValueValidator<T> validator2,IValueValidator<T> validator3) {
		addValidator(validator1);
		addValidator(validator2);
		addValidator(validator3);
	}

	public void addValidator(IValueValidator<T> validator) {
		validators.add(validator);
	}
	
	@Override
	public boolean isValid(T value) {
		boolean globallyOk = true;
		messageType=-1;
		for ( IValueValidator<T> validator :validators) {
			boolean ok = validator.isValid(value);
			if(!ok) {
				globallyOk = false;
				// Strict comparison: on a tie the first failing validator's message is kept, e.g.
				// failures of type 2, 3, 3 yield the first type-3 message.
				if (validator.getMessageType()>messageType) {
					messageType = validator.getMessageType();
					message = validator.getMessage();
				}
			}
		}
		return globallyOk;
		
	}
	
	/**
	 * Merges two possibly null validators: a null side yields the other one, and an existing
	 * CompoundValidator on the left is changed in place and returned rather than wrapped.
	 */
	public static <U> IValueValidator<U> compoundValidators(IValueValidator<U> validator1, IValueValidator<U> validator2) {
		if(validator1 == null) {
			return validator2;
		}
		if(validator2 == null) {
			return validator1;
		}
		if(validator1 instanceof CompoundValidator) {
			((CompoundValidator<U>)validator1).addValidator(validator2);
			return validator1;
		}
		return new CompoundValidator<U>(validator1,validator2);
	}
}
