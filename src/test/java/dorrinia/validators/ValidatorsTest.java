/*
 * Checks each value validator's verdict and message, including the default text used when the
 * message argument is null. It then checks CompoundValidator: it runs every member even after one
 * fails, and it reports the message of the failing member with the highest message type. It also
 * checks how compoundValidators joins validators and handles null.
 */
package dorrinia.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ValidatorsTest {

	@Test
	public void singleValidators() {
		// A null message gives the default "Field is mandatory".
		NotNullValidator<Object> notNull = new NotNullValidator<>(null, 1);
		assertFalse(notNull.isValid(null));
		assertTrue(notNull.isValid("x"));
		assertEquals("Field is mandatory", notNull.getMessage());
		NotEmptyListValidator<Integer> list = new NotEmptyListValidator<>("empty", 1);
		assertFalse(list.isValid(null));
		assertFalse(list.isValid(Collections.emptyList()));
		assertTrue(list.isValid(Arrays.asList(1)));
		// With a null message, the default text includes the pattern.
		RegexValidator regex = new RegexValidator("[a-z]+", null, 1);
		assertTrue(regex.isValid("abc"));
		assertFalse(regex.isValid("abc1"));
		assertEquals("Field must match [a-z]+", regex.getMessage());
		StringSizeValidator size = new StringSizeValidator(3, 5, 1);
		assertTrue(size.isValid("abcd"));
		assertFalse(size.isValid("ab"));
		// The message depends on which bound the last isValid call broke, so it changes from this
		// text to the "at most" text after the next call.
		assertEquals("At least 3 characters expected", size.getMessage());
		assertFalse(size.isValid("abcdef"));
		assertEquals("At most 5 characters expected", size.getMessage());
		// With a minimum of 1 and an UNDEFINED maximum, the empty string is reported as "Field is
		// mandatory" rather than as the "at least 1 character" text.
		StringSizeValidator mandatory = new StringSizeValidator(1, StringSizeValidator.UNDEFINED, 1);
		assertFalse(mandatory.isValid(""));
		assertEquals("Field is mandatory", mandatory.getMessage());
	}

	@Test
	public void compoundRunsAllAndTakesTheHighestType() {
		int[] runs = {0};
		// This member always fails with type 0 and counts its runs, which shows the compound still
		// calls it after others have failed.
		IValueValidator<String> counting = new ValueValidator<String>("counted", 0) {
			@Override
			public boolean isValid(String value) {
				runs[0]++;
				return false;
			}
		};
		CompoundValidator<String> c = new CompoundValidator<>(new RegexValidator("[0-9]*", "digits", 1),
				new StringSizeValidator(0, 2, 2), new RegexValidator("x*", "xs", 2));
		c.addValidator(counting);
		// Trace for "abc": digits fails (type 1), size fails (type 2), xs fails (type 2) and
		// counting fails (type 0). The highest type is 2, and of the two type-2 failures the
		// message of the size validator, the earlier one, is reported.
		assertFalse(c.isValid("abc"));
		assertEquals(1, runs[0]);
		assertEquals(2, c.getMessageType());
		assertEquals("At most 2 characters expected", c.getMessage());
		// "1" passes digits and size but fails xs (type 2) and counting (type 0), so "xs" is
		// reported. The count of 2 shows counting ran again.
		assertFalse(c.isValid("1"));
		assertEquals(2, runs[0]);
		assertEquals("xs", c.getMessage());
	}

	@Test
	public void compoundValidators() {
		RegexValidator a = new RegexValidator("a*", "as", 1);
		NotNullValidator<String> b = new NotNullValidator<>("null", 2);
		// A null on either side returns the other validator itself, not a wrapper.
		assertSame(a, CompoundValidator.compoundValidators(null, a));
		assertSame(a, CompoundValidator.compoundValidators(a, null));
		IValueValidator<String> ab = CompoundValidator.compoundValidators(a, b);
		assertTrue(ab.isValid("aa"));
		assertFalse(ab.isValid("b"));
		StringSizeValidator c = new StringSizeValidator(0, 1, 3);
		// When the first argument is the compound built by the earlier call, c is added to it and
		// that same instance is returned. So ab now also limits the length to 1, and "aa" fails
		// with type 3.
		assertSame(ab, CompoundValidator.compoundValidators(ab, c));
		assertFalse(ab.isValid("aa"));
		assertEquals(3, ab.getMessageType());
	}
}
