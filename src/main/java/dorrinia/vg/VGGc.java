/*
 * Serializes each Gc call as one text statement: an opcode character, operands each preceded by a
 * space, then a newline, appended to the Appendable given at construction. Stroke and text
 * attributes are written once as 'd' definition statements and remembered in a list. Stroke and
 * text statements then carry a back-reference counted from the newest definition, which
 * VGInterpreter resolves against a list it builds in the same order. I/O errors from the
 * Appendable are logged at SEVERE and not rethrown.
 */
package dorrinia.vg;

import dorrinia.ngc.Gc;
import dorrinia.ngc.StrokeAttrs;
import dorrinia.ngc.TextAttrs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VGGc implements Gc, VGConstant {
	private static final Logger logger = Logger.getLogger(VGGc.class.getName());

	/**
	 * Every attribute object defined so far, stroke and text kinds together, in the order written;
	 * address n names the element at index size - n. Nothing is removed, so it grows with each new
	 * distinct attribute object.
	 */
	private List<Object> definitions;
	private Appendable out;

	public VGGc(Appendable out) {
		definitions = new ArrayList<>();
		this.out = out;
	}

	@Override
	public void save() {
		writeOpCode(OP_SAVE);
		writeEnd();
	}

	@Override
	public void restore() {
		writeOpCode(OP_RESTORE);
		writeEnd();
	}

	@Override
	public void clip() {
		writeOpCode(OP_CLIP);
		writeEnd();
	}

	@Override
	public void fill(int color) {
		writeOpCode(OP_FILL);
		writeInts(color);
		writeEnd();
	}

	@Override
	public void stroke(int color, StrokeAttrs attributes) {

		// address counts back from the most recent definition
		int address = -1;
		// Searches newest first with equals, so an equal attribute object reuses its earlier
		// definition. Example: three definitions and a match at index 1 give address 3 - 1 = 2; a
		// match at index 2 gives 1.
		for (int i = definitions.size() - 1; i >= 0; i--) {
			Object d = definitions.get(i);
			if (d.equals(attributes)) {
				address = definitions.size() - i;
				break;
			}
		}

		// No match: write 'd k width cap join', append the object so it becomes the newest entry,
		// and refer to it as address 1.
		if (address == -1) {
			writeOpCode(OP_DEF);
			writeType(TYPE_STROKE_ATTRIBUTE);
			writeFloats(attributes.lineWidth);
			writeInts(attributes.lineCap, attributes.lineJoin);
			writeEnd();

			definitions.add(attributes);
			address = 1;
		}

		// Written as 'K address color', the order in which VGInterpreter.stroke reads it back.
		writeOpCode(OP_STROKE);
		writeInts(address, color);
		writeEnd();

	}

	@Override
	public void transform(float m11, float m12, float m21, float m22, float dx, float dy) {
		writeOpCode(OP_TRANSFORM);
		writeFloats(m11, m12, m21, m22, dx, dy);
		writeEnd();
	}

	@Override
	public void translate(float x, float y) {
		writeOpCode(OP_TRANSLATE);
		writeFloats(x, y);
		writeEnd();
	}

	@Override
	public void scale(float xScale, float yScale) {
		writeOpCode(OP_SCALE);
		writeFloats(xScale, yScale);
		writeEnd();
	}

	@Override
	public void rotate(double angle) {
		writeOpCode(OP_ROTATE);
		// The angle is written as a double, and the reader parses this operand with nextDouble.
		writeDoubles(angle);
		writeEnd();
	}

	@Override
	public void beginPath() {
		writeOpCode(OP_BEGIN_PATH);
		writeEnd();
	}

	@Override
	public void closePath() {
		writeOpCode(OP_CLOSE_PATH);
		writeEnd();
	}

	@Override
	public void moveTo(float x, float y) {
		writeOpCode(OP_MOVE_TO);
		writeFloats(x, y);
		writeEnd();
	}

	@Override
	public void lineTo(float x, float y) {
		writeOpCode(OP_LINE_TO);
		writeFloats(x, y);
		writeEnd();
	}

	@Override
	public void arcTo(float x1, float y1, float x2, float y2, float radius) {
		writeOpCode(OP_ARC_TO);
		writeFloats(x1, y1, x2, y2, radius);
		writeEnd();
	}

	@Override
	public void cubicTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
		writeOpCode(OP_CUBIC_TO);
		writeFloats(cp1x, cp1y, cp2x, cp2y, x, y);
		writeEnd();

	}

	@Override
	public void quadTo(float cpx, float cpy, float x, float y) {
		writeOpCode(OP_QUAD_TO);
		writeFloats(cpx, cpy, x, y);
		writeEnd();
	}

	@Override
	public void rect(float x, float y, float width, float height) {
		writeOpCode(OP_RECT);
		writeFloats(x, y, width, height);
		writeEnd();
	}

	@Override
	public void roundedRect(float x, float y, float width, float height, float radius) {
		writeOpCode(OP_ROUNDED_RECT);
		writeFloats(x, y, width, height, radius);
		writeEnd();
	}

	@Override
	public void image(String imageId, float x, float y, int horizontalAlign, int verticalAlign) {
		// Operands are the quoted id, x, y, then the two alignment ints, matching the argument
		// order of the reader's gc.image call.
		writeOpCode(OP_IMAGE_ID);
		writeIdentifier(imageId);
		writeFloats(x, y);
		writeInts(horizontalAlign, verticalAlign);
		writeEnd();

	}

	@Override
	public void text(String text, float x, float y, int color, int horizontalAlign, int verticalAlign, TextAttrs attributes) {

		// Same lookup as stroke over the shared list, so a text definition's address also counts
		// any stroke definitions written after it.
		int address = -1;
		for (int i = definitions.size() - 1; i >= 0; i--) {
			Object d = definitions.get(i);
			if (d.equals(attributes)) {
				address = definitions.size() - i;
				break;
			}
		}

		// For unseen attributes, writes a 'd' statement with type 't', the quoted font family and
		// the height, then refers to it as address 1.
		if (address == -1) {
			writeOpCode(OP_DEF);
			writeType(TYPE_TEXT_ATTRIBUTE);
			writeString(attributes.fontFamily);
			writeFloats(attributes.fontHeight);
			writeEnd();

			definitions.add(attributes);
			address = 1;
		}

		// The address sits between the quoted text and the coordinates; VGInterpreter.text reads
		// the fields in exactly this order.
		writeOpCode(OP_TEXT);
		writeString(text);
		writeInts(address);
		writeFloats(x, y);
		writeInts(color, horizontalAlign, verticalAlign);
		writeEnd();
	}

	@Override
	public void text(String text, float x, float y, int color, int horizontalAlign, TextAttrs attributes) {
		// Supplies V_ALIGN_BASELINE so the statement still carries all its operands.
		text(text, x, y, color, horizontalAlign, V_ALIGN_BASELINE, attributes);
	}

	@Override
	public void text(String text, float x, float y, int color, TextAttrs attributes) {
		// Supplies H_ALIGN_LEFT and V_ALIGN_BASELINE before delegating.
		text(text, x, y, color, H_ALIGN_LEFT, V_ALIGN_BASELINE, attributes);
	}

	/**
	 * Writes a space, then the string in single quotes with each embedded quote doubled, so it's
	 * becomes 'it''s'. The reader ends a string at a quote followed by whitespace, so each caller
	 * in this class writes another space-led operand right after it.
	 */
	public final void writeString(String s) {

		try {
			out.append(SEP);
			out.append('\'');

			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\'')
					out.append('\'');

				out.append(c);
			}

			out.append('\'');

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Serialization error", e);
		}
	}

	/**
	 * String.valueOf writes a null id as the quoted word null instead of passing null to
	 * writeString.
	 */
	private void writeIdentifier(String id) {
		writeString(String.valueOf(id));
	}

	/**
	 * Each value gets a leading SEP; Double.toString forms such as 1.0E-5 or NaN parse back with
	 * Double.parseDouble.
	 */
	public final void writeDoubles(double... values) {

		try {
			for (double value : values) {
				out.append(SEP);
				out.append(Double.toString(value));
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Serialization error", e);
		}
	}

	/**
	 * Same layout as writeDoubles; Float.toString output parses back with Float.parseFloat.
	 */
	public final void writeFloats(float... values) {

		try {
			for (float value : values) {
				out.append(SEP);
				out.append(Float.toString(value));
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Serialization error", e);
		}
	}

	public final void writeInts(int... values) {

		try {
			for (int value : values) {
				out.append(SEP);
				out.append(Integer.toString(value));
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Serialization error", e);

		}
	}

	/**
	 * No leading separator: the opcode is the first character of a statement, right after the
	 * previous newline.
	 */
	public final void writeOpCode(char op) {
		try {
			out.append(op);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Serialization error", e);
		}
	}

	/**
	 * The type letter is preceded by a space, which the reader's nextChar skips to find the
	 * letter.
	 */
	public final void writeType(char t) {
		try {
			out.append(SEP);
			out.append(t);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Serialization error", e);
		}
	}

	/**
	 * The reader treats this newline as ordinary whitespace, not as a statement boundary.
	 */
	private void writeEnd() {
		try {
			out.append(END);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Serialization error", e);
		}
	}

}
