/*
 * Factory for boxes, tab boxes and gadgets that wrap a Drawable.
 */
package dorrinia.ui;

public interface Gui {
	Box createBox(int topBorder);

	TabBox createTabBox(int topBorder);

	Gadget createDrawableGadget(Drawable drawable);

}
