/*
 * Declares one method through which an object draws itself by calls on a Gc.
 */
package dorrinia.ui;

import dorrinia.ngc.Gc;

public interface Drawable {
	void draw(Gc g);
}
