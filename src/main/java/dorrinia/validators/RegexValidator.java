/*
 * Checks that an entire string matches a regular expression, and builds its default message from
 * the pattern text.
 */
package dorrinia.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexValidator extends ValueValidator<String> implements IValueValidator<String>{
	protected Pattern pattern;
	
	public RegexValidator() {	}
	
	public RegexValidator(String pRegex,String pMessage,int pMessageType) {
		super(pMessage,pMessageType);
		setRegex(pRegex);
	}
	
	public void setPattern(Pattern pPattern) {
		pattern = pPattern;
	}
	
	public void setRegex(String pRegex) {
		pattern = Pattern.compile(pRegex);
	}
	
	@Override
	public boolean isValid(String pText) {
		// With no pattern set, every string passes.
		if (pattern ==null) return true;
		final Matcher matcher = pattern.matcher(pText);
		// matches() needs the whole string to match, so pattern \d+ fails on "12a".
		return matcher.matches();
	}
	
	@Override
	protected String getDefaultMessage() {
        return new StringBuilder("Field must match ").append(pattern.pattern()).toString();
	}
}
