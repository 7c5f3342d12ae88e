/*
 * Checks that VGGc's text output, replayed by VGInterpreter, reproduces the same Gc calls as
 * drawing directly. The same draw sequence goes to a recording Gc and to VGGc. The VG text is then
 * interpreted into a second recorder, and the two call lists must match exactly. The recorder
 * numbers attribute objects by first appearance and compares them by identity, so the replay must
 * also reuse an attribute instance wherever the direct drawing reused one, not just repeat equal
 * values.
 */
package dorrinia.vg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dorrinia.ngc.Gc;
import dorrinia.ngc.StrokeAttrs;
import dorrinia.ngc.TextAttrs;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VGGcTest {

	/** A Gc that records each call; attributes as their fields and the order in which each instance first came. */
	static Gc recorder(List<String> calls) {
		List<Object> seen = new ArrayList<>();
		return (Gc) Proxy.newProxyInstance(Gc.class.getClassLoader(), new Class<?>[] {Gc.class}, (p, m, args) -> {
			StringBuilder sb = new StringBuilder(m.getName());
			for (Object a : args == null ? new Object[0] : args) {
				if (a instanceof StrokeAttrs || a instanceof TextAttrs) {
					int i = 0;
					while (i < seen.size() && seen.get(i) != a) i++;
					if (i == seen.size()) seen.add(a);
					sb.append(" #").append(i);
					if (a instanceof StrokeAttrs) {
						StrokeAttrs s = (StrokeAttrs) a;
						// The attribute is replaced by its field values, so the recorded string
						// shows both the instance number and the values.
						a = s.lineWidth + "/" + s.lineCap + "/" + s.lineJoin;
					} else a = ((TextAttrs) a).fontFamily + "/" + ((TextAttrs) a).fontHeight;
				}
				sb.append(' ').append(a);
			}
			calls.add(sb.toString());
			return null;
		});
	}

	static void draw(Gc gc) {
		StrokeAttrs a = new StrokeAttrs(1.5f, 1, 2);
		StrokeAttrs b = new StrokeAttrs(2, 0, 0);
		// Quotes in the font name, the text, and the image id, plus the empty text string, have to
		// survive encoding into VG text and parsing back.
		TextAttrs t = new TextAttrs("Sans 'x'", 11);
		gc.save();
		gc.transform(1, 2, 3, 4, 5, 6);
		gc.translate(7, 8);
		gc.scale(2, 3);
		gc.rotate(0.25);
		gc.beginPath();
		gc.moveTo(0, 0);
		for (int i = 0; i < 300; i++) gc.lineTo(i, i * 0.5f);
		gc.arcTo(1, 2, 3, 4, 5);
		gc.cubicTo(1, 2, 3, 4, 5, 6);
		gc.quadTo(1, 2, 3, 4);
		gc.rect(1, 2, 3, 4);
		gc.roundedRect(1, 2, 3, 4, 1);
		gc.closePath();
		gc.clip();
		// The colour sets the high byte, and the call lists only match if that byte survives the
		// round trip.
		gc.fill(0x80ff0000);
		gc.stroke(0xff, a);
		gc.stroke(0xff, b);
		gc.text("it's 'q' '", 1, 2, 0x123456, Gc.H_ALIGN_CENTER, Gc.V_ALIGN_TOP, t);
		// Going back to a after b means the replay must record it as instance #0 again, not as a
		// new third instance.
		gc.stroke(0, a);
		gc.text("", 3, 4, 0, Gc.H_ALIGN_RIGHT, Gc.V_ALIGN_BASELINE, t);
		gc.image("img 'x'", 1, 2, Gc.H_ALIGN_LEFT, Gc.V_ALIGN_BOTTOM);
		gc.restore();
	}

	@Test
	public void replayGivesTheSameCalls() {
		List<String> expected = new ArrayList<>();
		draw(recorder(expected));
		StringBuilder vg = new StringBuilder();
		draw(new VGGc(vg));
		List<String> replayed = new ArrayList<>();
		VGInterpreter interpreter = new VGInterpreter(recorder(replayed));
		interpreter.display(vg.toString());
		// A null error means the interpreter got through the whole VG text without stopping.
		assertNull(interpreter.getError());
		assertEquals(expected, replayed);
	}
}
