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
}
