/*
 * Defines the one-character opcodes and definition types of a text drawing format, plus its
 * operand separator and statement terminator; VGGc writes them and VGInterpreter reads them.
 */
package dorrinia.vg;

public interface VGConstant {
	char OP_SAVE = '{';
	char OP_RESTORE = '}';

	char OP_TRANSFORM = 'M';
	char OP_TRANSLATE = 'T';
	char OP_SCALE = 'S';
	char OP_ROTATE = 'R';

	char OP_IMAGE_ID = 'i';
	char OP_TEXT = 't';

	char OP_BEGIN_PATH = 'b';
	char OP_CLOSE_PATH = 'c';
	char OP_MOVE_TO = 'm';
	char OP_LINE_TO = 'l';
	char OP_ARC_TO = 'a';
	char OP_CUBIC_TO = 'B';
	char OP_QUAD_TO = 'Q';
	char OP_RECT = 'r';
	char OP_ROUNDED_RECT = 'e';

	char OP_CLIP = 'C';

	char OP_STROKE = 'K';
	char OP_FILL = 'F';

	char OP_DEF = 'd';

	char TYPE_STROKE_ATTRIBUTE = 'k';
	/**
	 * Shares 't' with OP_TEXT without clashing, because a type letter is only read right after
	 * OP_DEF.
	 */
	char TYPE_TEXT_ATTRIBUTE = 't';

	char SEP = ' ';
	char END = '\n';
}
