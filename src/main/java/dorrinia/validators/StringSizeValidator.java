/*
 * Checks a string's length against optional lower and upper bounds, where UNDEFINED (-1) turns a
 * bound off. isValid records in status which bound failed, and getDefaultMessage uses it to word
 * the message.
 */
package dorrinia.validators;

public class StringSizeValidator extends ValueValidator<String> implements IValueValidator<String>{

	public static final int UNDEFINED = -1;
	
	protected int min = UNDEFINED;
	protected int max = UNDEFINED;
	/**
	 * Set by isValid: -1 if the string is too short, 1 if too long, 0 if it passes.
	 */
	protected int status = 0;
	
	public StringSizeValidator() {	}
	
	public StringSizeValidator(int pmin,int pmax,int pMessageType) {
		// A null message makes getMessage fall back to the status-based default text.
		super(null,pMessageType);
		this.min = pmin;
		this.max =pmax;
	}
	public void setMin(int pMin) {
		min = pMin;
	}
	public void setMax(int pMax) {
		max = pMax;
	}
	@Override
	public boolean isValid(String value) {
		status =0;
		final int len = value.length();
		if ((min != UNDEFINED)&&(len<min)) status = -1;
		// If both bounds fail, as when min is above max, this later check wins and status is 1.
		if ((max != UNDEFINED)&&(len>max)) status = 1;
		if (status ==0) return true;
		return false;
	}

	@Override
	protected String getDefaultMessage() {
		if (status==-1) {
			// With min 3 and "ab", the message is "At least 3 characters expected"; with min 1 and
			// "", it is "Field is mandatory".
			return ((min>1))
					?new StringBuilder("At least ").append(min).append(" characters expected").toString()
					:"Field is mandatory"
					;
		}
		else if (status==1) return new StringBuilder("At most ").append(max).append(" characters expected").toString();
		return super.getDefaultMessage();
	}
}
