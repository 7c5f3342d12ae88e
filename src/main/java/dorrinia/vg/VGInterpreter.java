/*
 * Replays a text stream in the format VGGc writes, calling the matching Gc method for each
 * statement. display resets the read buffer and definition list, then reads statements until input
 * ends. Any Throwable is caught, logged and kept for getError, so a bad stream stops replay
 * partway without propagating. Definitions from 'd' statements go into a list that stroke and text
 * statements index from its end. Statements are found by tokens alone; newlines are plain
 * whitespace.
 */
package dorrinia.vg;

import dorrinia.ngc.Gc;
import dorrinia.ngc.StrokeAttrs;
import dorrinia.ngc.TextAttrs;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VGInterpreter implements VGConstant {
	private static final Logger logger = Logger.getLogger(VGInterpreter.class.getName());

	private Reader in;
	/**
	 * buf[cursor..length) holds chars read but not yet consumed; next refills buf once cursor
	 * reaches length.
	 */
	private char[] buf = new char[4096];
	int cursor;
	int length;
	private Gc gc;
	/**
	 * Definitions from 'd' statements in stream order; stroke and text statements pick element
	 * size - address, so it must grow in the same order as VGGc's list.
	 */
	private List<Object> definitions;
	private Throwable error;

	public VGInterpreter(Gc gc) {
		this.gc = gc;
	}

	public void display(String vg) {
		display(new StringReader(vg));
	}
	
	public void display(Reader in) {
		this.in = in;
		// Clearing cursor and length drops any chars buffered from a previous stream, and a new
		// list restarts addresses for this stream.
		this.length = 0;
		this.cursor = 0;
		this.definitions = new ArrayList<>();
		this.error = null;
		
		// Any Throwable, such as a bad number, a wrong cast or an out-of-range address, ends
		// replay there; Gc calls already made stay made, and the error is kept for getError.
		try {

			while (hasNext()) {
				statement();
			}

		} catch (Throwable error) {
			this.error = error;
			logger.log(Level.SEVERE, "error", error);
		}		
	}

	public Throwable getError() {
		return error;
	}
	
	private void statement() throws IOException {

		// Each Gc call reads its arguments left to right, as Java evaluates them, so parameter
		// order must match the operand order VGGc writes.
		char opCode = nextChar();
		switch (opCode) {
		case OP_DEF:
			def();
			break;

		case OP_STROKE:
			stroke();
			break;
		
		case OP_FILL:
			gc.fill(nextInt());
			break;
		
		case OP_TRANSFORM:
			gc.transform(nextFloat(), nextFloat(), nextFloat(), nextFloat(), nextFloat(), nextFloat());
			break;
			
		case OP_TEXT:
			text();
			break;

		case OP_MOVE_TO:
			gc.moveTo(nextFloat(), nextFloat());
			break;

		case OP_LINE_TO:
			gc.lineTo(nextFloat(), nextFloat());
			break;

		case OP_ARC_TO:
			gc.arcTo(nextFloat(), nextFloat(), nextFloat(), nextFloat(),  nextFloat());
			break;

		case OP_IMAGE_ID:
			gc.image(nextString(), nextFloat(), nextFloat(), nextInt(), nextInt());
			break;

		case OP_RECT:
			gc.rect(nextFloat(), nextFloat(), nextFloat(), nextFloat());
			break;

		case OP_ROUNDED_RECT:
			gc.roundedRect(nextFloat(), nextFloat(), nextFloat(), nextFloat(), nextFloat());
			break;
			
		case OP_CLOSE_PATH:
			gc.closePath();
			break;
			
		case OP_QUAD_TO:
			gc.quadTo( nextFloat(), nextFloat(), nextFloat(), nextFloat());
			break;
			
		case OP_CUBIC_TO:
			gc.cubicTo(nextFloat(), nextFloat(), nextFloat(), nextFloat(), nextFloat(), nextFloat());
			break;
			
		case OP_TRANSLATE:
			gc.translate(nextFloat(), nextFloat());			
			break;

		case OP_SCALE:
			gc.scale(nextFloat(), nextFloat());			
			break;
		
		case OP_ROTATE:
			gc.rotate(nextDouble());			
			break;

		case OP_BEGIN_PATH:
			gc.beginPath();			
			break;

		case OP_CLIP:
			gc.clip();			
			break;
			
		case OP_SAVE:
			gc.save();
			break;
			
		case OP_RESTORE:
			gc.restore();
			break;
			
		
		// Only logged: the unknown code's operands are not consumed, so their characters are next
		// read as opcodes in turn.
		default:
			logger.severe("Unknown code: " + opCode );				
		}
	}

	
	private void stroke() throws IOException {
		
		// Address 1 is the newest definition. Example: four definitions and address 2 give index 4
		// - 2 = 2; if that entry is a TextAttrs the cast throws ClassCastException.
		int address = nextInt();
		StrokeAttrs attrs = (StrokeAttrs) definitions.get(definitions.size() - address);
		int color = nextInt();
		
		gc.stroke(color, attrs);
	}
	
	private void text() throws IOException {

		String text = nextString();
		int address = nextInt();
		TextAttrs attrs = (TextAttrs) definitions.get(definitions.size() - address);
		// After the address come x, y, color and the two alignments, in the order VGGc writes
		// them.
		gc.text( text, nextFloat(), nextFloat(), nextInt(), nextInt(), nextInt(), attrs);
	}
	
	private void def() throws IOException {

		// nextChar skips the space before the type letter.
		char type = nextChar();

		switch (type) {

		case TYPE_STROKE_ATTRIBUTE:
			definitions.add(new StrokeAttrs(nextFloat(), nextInt(), nextInt()));
			break;

		case TYPE_TEXT_ATTRIBUTE:
			definitions.add(new TextAttrs(nextString(), nextFloat()));
			break;
		
		// An unknown type adds no entry and leaves its operands unread.
		default:
			logger.severe("Unknown type: " + type );				
		}

	}

	/**
	 * Skips every character up to the opening quote, not only whitespace; reaching end of input
	 * first raises IOException.
	 */
	private String nextString() throws IOException {

		int c = next();
		while (c != '\'') {
			if (c == -1) {
				throw new IOException("Premature end of file");
			}
			c = next();
		}

		StringBuilder sb = new StringBuilder();

		c = next();

		// a doubled quote stands for a single quote; a quote followed by a space ends the string
		while (true) {
			if (c == -1) {
				throw new IOException("Premature end of file");
			}
			// A quote followed by whitespace closes the string, and that whitespace is consumed;
			// otherwise the char after the quote, normally the second of a doubled pair, is
			// appended. A closing quote at the very end of input is not enough: the char read is
			// -1, and the next read throws.
			if (c == '\'') {
				c = next();
				if (isSpace(c)) {
					break;
				}
			}
			sb.append((char) c);
			c = next();
		}

		return sb.toString();
	}

	private double nextDouble() throws IOException {

		// Skips leading whitespace, then takes chars up to the next whitespace or end of input and
		// consumes that delimiter. At end of input the token is empty and parseDouble throws
		// NumberFormatException.
		int c = next();
		while (isSpace(c)) {
			if (c == -1) {
				throw new IOException("Premature end of file");
			}
			c = next();
		}

		StringBuilder sb = new StringBuilder();
		while (!isSpace(c) && c != -1) {
			sb.append((char) c);
			c = next();
		}
		return Double.parseDouble(sb.toString());
	}
	
	private float nextFloat() throws IOException {

		// Same token rules as nextDouble, parsed with Float.parseFloat.
		int c = next();
		while (isSpace(c)) {
			if (c == -1) {
				throw new IOException("Premature end of file");
			}
			c = next();
		}

		StringBuilder sb = new StringBuilder();
		while (!isSpace(c) && c != -1) {
			sb.append((char) c);
			c = next();
		}
		return Float.parseFloat(sb.toString());
	}
	
	private int nextInt() throws IOException {

		// Same token rules; Integer.parseInt rejects a token such as 1.0, which display then
		// records as the error.
		int c = next();
		while (isSpace(c)) {
			if (c == -1) {
				throw new IOException("Premature end of file");
			}
			c = next();
		}

		StringBuilder sb = new StringBuilder();
		while (!isSpace(c) && c != -1) {
			sb.append((char) c);
			c = next();
		}

		return Integer.parseInt(sb.toString());
	}
	


	private char nextChar() throws IOException {

		int c = next();
		while (isSpace(c)) {
			if (c == -1) {
				throw new IOException("Premature end of file");
			}
			c = next();
		}
		return (char) c;
	}

	/**
	 * Consumes whitespace and returns false at end of input; otherwise steps cursor back one so
	 * statement reads the opcode. The step back works because next just returned that char from
	 * buf[cursor - 1], even after a refill.
	 */
	private boolean hasNext() throws IOException {

		int c = next();
		if (c == -1) {
			return false;
		}

		while (isSpace(c)) {
			if (c == -1) {
				return false;
			}
			c = next();
		}

		if (c == -1) {
			return false;
		}

		// push back the first character of the next statement
		cursor--;

		return true;

	}

	/**
	 * Only space, newline and tab count, so a carriage return is read as a token character or
	 * opcode.
	 */
	private boolean isSpace(int c) {
		if (c == ' ' || c == '\n' || c == '\t') {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 once Reader.read reports end of input; that -1 is kept in length, so each later
	 * call asks the Reader again.
	 */
	private int next() throws IOException {
		if (cursor < length) {
			return buf[cursor++];
		}

		length = in.read(buf);
		cursor = 0;

		if (length > 0) {
			return buf[cursor++];
		}

		return -1;

	}

}
