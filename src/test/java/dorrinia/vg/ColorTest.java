/*
 * Tests for the Colors helpers: each white notation must parse to the same int as the named color,
 * bad input must give -1, and the RGB/RGBA conversions must produce known values.
 */
package dorrinia.vg;

import dorrinia.vg.style.CSSNamedColor;
import dorrinia.vg.style.Colors;

import org.junit.Assert;
import org.junit.Test;

/**
 * Each notation of white must parse to the same value as the named color.
 */
public class ColorTest {
	@Test
	public void parse3DigitHexColor() {
		// The three-digit form doubles every digit, so #FFF matches #FFFFFF.
		String color = "#FFF";
		Assert.assertEquals(Colors.parseCssColor(color), CSSNamedColor.white.toRGB());
	}

	@Test
	public void parse6DigitHexColor() {
		String color = "#FFFFFF";
		Assert.assertEquals(Colors.parseCssColor(color), CSSNamedColor.white.toRGB());
	}

	@Test
	public void parseRGBColor() {
		String color = "rgb(255, 255, 255)";
		Assert.assertEquals(Colors.parseCssColor(color), CSSNamedColor.white.toRGB());
	}

	@Test
	public void parseRGBPercentColor() {
		// A channel of 100% maps to the full value 255.
		String color = "rgb(100%, 100%, 100%)";
		Assert.assertEquals(Colors.parseCssColor(color), CSSNamedColor.white.toRGB());
	}

	@Test
	public void unparsableColorsGiveMinusOne() {
		for (String s : new String[] {null, "", "#12", "#ggg", "rgb(1, 2)", "rgb(a, 2, 3)", "nosuchcolor"}) {
			// Passing s as the message names the input that failed, including null.
			Assert.assertEquals(s, -1, Colors.parseCssColor(s));
		}
	}

	@Test
	public void parseNamesSystemColorsAndChannelOrder() {
		// Spaces are trimmed and case is ignored.
		Assert.assertEquals(0x000080, Colors.parseCssColor(" Navy "));
		Assert.assertEquals(0xf0f0f0, Colors.parseCssColor("ButtonFace"));
		// 50% of 255 rounds to 128 (0x80), and red, green and blue take the high, middle and low
		// bytes in that order.
		Assert.assertEquals(0x0080ff, Colors.parseCssColor("rgb(0, 50%, 255)"));
	}

	@Test
	public void conversions() {
		// The result is lowercase and padded to six digits.
		Assert.assertEquals("#0000ff", Colors.toCSSColor(0xff));
		// Each channel scales by 128/255: 0xff becomes 0x80 and 0x80 becomes 0x40.
		Assert.assertEquals(0x804000, Colors.applyOpacityToRGB(0xff8000, 128));
		Assert.assertEquals(0xff8000, Colors.applyOpacityToRGB(0xff8000, 255));
		Assert.assertEquals(0x11223344, new Colors().fromRGBtoRGBA(0x112233, 0x44));
		// The alpha byte is dropped with no sign extension.
		Assert.assertEquals(0xff2233, Colors.fromRGBAToRGB(0xff223344));
	}
}
