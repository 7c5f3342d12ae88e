/*
 * Drives SVGGc through whole documents and checks the output text with substrings and regular
 * expressions, so the order of attributes inside an element is not fixed. The first test covers
 * the viewBox taken from the bounds, transform groups, a clip path and the group that uses it,
 * stroke attributes, escaped text, and image placement from the resolved image size. It also
 * checks that restore closes the groups before later drawing. The second test requires each clip
 * to get its own id.
 */
package dorrinia.ngc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class SVGGcTest {

	@Test
	public void writesDocument() {
		StringBuilder sb = new StringBuilder();
		SVGGc gc = new SVGGc(sb);
		gc.setImageResolver((id, clazz) -> new SVGGc.ImageInfo(40, 20, id + ".png"));
		// The bounds {10, 20, 110, 70} give a viewBox origin of 10 20 and a size of 100 by 50, and
		// the width is 100.
		gc.begin("T", null, new float[] {10, 20, 110, 70}, "UTF-8");
		gc.save();
		gc.translate(5, 6);
		gc.beginPath();
		gc.rect(0, 0, 10, 10);
		gc.clip();
		gc.beginPath();
		gc.moveTo(0, 0);
		gc.lineTo(10, 0);
		// Cap code 1 and join code 2 appear as "round" and "bevel" in the output.
		gc.stroke(0x0000ff, new StrokeAttrs(2, 1, 2));
		// The "<" in the text is written as the character reference &#x3c;, and centre alignment
		// maps to a middle anchor with a central baseline.
		gc.text("a<b", 50, 60, 0xff0000, Gc.H_ALIGN_CENTER, Gc.V_ALIGN_CENTER, new TextAttrs("Serif", 12));
		// The resolver reports the image as 40 by 20, so right and bottom alignment put its
		// top-left corner at (100 - 40, 50 - 20) = (60, 30).
		gc.image("logo", 100, 50, Gc.H_ALIGN_RIGHT, Gc.V_ALIGN_BOTTOM);
		gc.restore();
		gc.beginPath();
		gc.rect(0, 0, 1, 1);
		gc.fill(0x00ff00);
		gc.end();
		String svg = sb.toString();
		for (String s : new String[] {"viewBox=\"10.0 20.0 100.0 50.0\"", "width=\"100.0\"", "<title>T</title>",
				"<g transform=\"translate(5.0,6.0)\">", "d=\"M 0.0 0.0 L 10.0 0.0 \"", "stroke=\"#0000ff\"",
				"stroke-width=\"2.0\"", "stroke-linecap=\"round\"", "stroke-linejoin=\"bevel\"",
				"text-anchor=\"middle\"", "dominant-baseline=\"central\"", "fill=\"#ff0000\"", ">a&#x3c;b</text>",
				"x=\"60.0\"", "y=\"30.0\"", "xlink:href=\"logo.png\""}) {
			assertTrue(s, svg.contains(s));
		}
		// the clip path is the rect, its group uses it, and restore closes both groups before the fill
		Matcher m = Pattern.compile("<clipPath id=\"(\\w+)\">\n\\s*<path d=\"M 0.0 0.0 L 10.0 0.0 L 10.0 10.0 L 0.0 10.0 Z \"/>\n\\s*</clipPath>\n\\s*<g clip-path=\"url\\(#(\\w+)\\)\">").matcher(svg);
		assertTrue(svg, m.find());
		assertEquals(m.group(1), m.group(2));
		// The two closing tags (the clip group, then the translate group) come before the green
		// fill, which is the last element before the end of the document.
		assertTrue(svg, Pattern.compile("</g>\n  </g>\n  <path [^\n]*fill=\"#00ff00\"[^\n]*/>\n</svg>\n$").matcher(svg).find());
	}

	@Test
	public void clipsAtTheSameDepthGetDistinctIds() {
		StringBuilder sb = new StringBuilder();
		SVGGc gc = new SVGGc(sb);
		gc.begin(null, null, new float[] {0, 0, 10, 10}, "UTF-8");
		for (int i = 0; i < 2; i++) {
			gc.save();
			gc.beginPath();
			// The widths differ on each pass, and both clips sit at the same nesting depth; the
			// test requires their ids to differ.
			gc.rect(0, 0, 5 + i, 5);
			gc.clip();
			gc.restore();
		}
		gc.end();
		Matcher m = Pattern.compile("<clipPath id=\"(\\w+)\">").matcher(sb);
		assertTrue(m.find());
		String first = m.group(1);
		assertTrue(m.find());
		assertNotEquals(first, m.group(1));
	}
}
