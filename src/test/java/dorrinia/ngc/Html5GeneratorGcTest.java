/*
 * Sends a fixed sequence of drawing calls to Html5GeneratorGc and compares the whole emitted
 * canvas script. The expected text shows several rules. Stroke attributes are written only when
 * the attributes object changes, and save and restore make them be written again. Each image loads
 * through its own numbered variable and is drawn with the transform in force at the call. Text is
 * written with its font, colour and alignment, and its quotes are escaped.
 */
package dorrinia.ngc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Html5GeneratorGcTest {

	@Test
	public void writesCanvasScript() {
		StringBuilder sb = new StringBuilder();
		Html5GeneratorGc gc = new Html5GeneratorGc(sb, "cv");
		gc.setImageResolver((id, clazz) -> id + ".png");
		StrokeAttrs a = new StrokeAttrs(1, 0, 0);
		StrokeAttrs b = new StrokeAttrs(3, 1, 2);
		gc.stroke(0xff, a);
		// The same attributes object a second time writes only the colour and the stroke, with no
		// width, cap or join lines.
		gc.stroke(0xff, a);
		gc.save();
		gc.closePath();
		gc.clip();
		gc.translate(10, 20);
		gc.scale(2, 2);
		// Although a was the last attributes object used, save makes its width, cap and join be
		// written again.
		gc.stroke(0xff, a);
		gc.stroke(0xff, b);
		// The onload handler sets the accumulated transform, translate(10, 20) then scale(2), as
		// (2, 0, 0, 2, 10, 20). Centre and bottom alignment subtract half the image width and its
		// full height.
		gc.image("i", 100, 50, Gc.H_ALIGN_CENTER, Gc.V_ALIGN_BOTTOM);
		gc.restore();
		// After restore, b is written out in full again, and colour 0 becomes #000000.
		gc.stroke(0, b);
		// After restore, this image is drawn with the identity transform, and left and top
		// alignment leave the coordinates as they are.
		gc.image("j", 1, 2, Gc.H_ALIGN_LEFT, Gc.V_ALIGN_TOP);
		// The font height 11.6 is written as 12pt, the baseline alignment maps to "alphabetic",
		// and the quotes inside the string are backslash-escaped.
		gc.text("say \"hi\"", 1, 2, 0xff0000, Gc.H_ALIGN_RIGHT, Gc.V_ALIGN_BASELINE, new TextAttrs("Serif", 11.6f));
		String width1 = "c.lineWidth = 1.0;\nc.lineCap = \"butt\";\nc.lineJoin = \"miter\";\n";
		String width3 = "c.lineWidth = 3.0;\nc.lineCap = \"round\";\nc.lineJoin = \"bevel\";\n";
		String blue = "c.strokeStyle = \"#0000ff\";\nc.stroke();\n";
		assertEquals("var c = document.getElementById(\"cv\").getContext(\"2d\");\n"
				+ width1 + blue + blue
				+ "c.save();\nc.closePath();\nc.clip();\nc.transform(1.0, 0.0, 0.0, 1.0, 10.0, 20.0);\nc.transform(2.0, 0.0, 0.0, 2.0, 0.0, 0.0);\n"
				+ width1 + blue + width3 + blue
				+ "var img1 = new Image();\nimg1.src = \"i.png\";\nimg1.onload = function() {\n  c.save();\n"
				+ "c.setTransform(2.0, 0.0, 0.0, 2.0, 10.0, 20.0);\n"
				+ "  c.drawImage(img1, 100.0 - img1.width/2, 50.0 - img1.height);\n  c.restore();\n}\n"
				+ "c.restore();\n"
				+ width3 + "c.strokeStyle = \"#000000\";\nc.stroke();\n"
				+ "var img2 = new Image();\nimg2.src = \"j.png\";\nimg2.onload = function() {\n  c.save();\n"
				+ "c.setTransform(1.0, 0.0, 0.0, 1.0, 0.0, 0.0);\n"
				+ "  c.drawImage(img2, 1.0, 2.0);\n  c.restore();\n}\n"
				+ "c.font = \"12pt 'Serif'\";\nc.fillStyle = \"#ff0000\";\nc.textAlign = \"right\";\n"
				+ "c.textBaseline = \"alphabetic\";\nc.fillText(\"say \\\"hi\\\"\", 1.0, 2.0);\n", sb.toString());
	}
}
