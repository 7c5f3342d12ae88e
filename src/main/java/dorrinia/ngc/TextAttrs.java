/*
 * Holds an immutable font family and font height for text drawing calls.
 */
package dorrinia.ngc;

public class TextAttrs {
	public final String fontFamily;
	public final float fontHeight;
	public TextAttrs(String fontFamily, float fontHeight) {
		this.fontFamily = fontFamily;
		this.fontHeight = fontHeight;
	}
}
