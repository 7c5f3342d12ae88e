/*
 * A handle drawn as an image centered on a diagram point, shifted by a fixed screen offset. Its
 * screen width and height come from the image's bounds at construction, so the icon stays the same
 * pixel size at every zoom. The shorter constructors pass no tooltip and, for the shortest, a zero
 * offset.
 */
package dorrinia.diagrams.displayable;

import dorrinia.diagrams.Displayable;
import dorrinia.diagrams.DisplayingContext;
import dorrinia.diagrams.Element;
import dorrinia.diagrams.Handle;
import dorrinia.geometry.Transformation;
import dorrinia.graphics.GC;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class IconHandle extends Handle.Stub implements Handle, Displayable {
	protected final Image icon;

	public IconHandle(Element element, int type, int index, float x, float y, float offX, float offY, Image icon) {
		this(element, type, index, x, y, offX, offY, icon, null);
	}

	public IconHandle(Element element, int type, int index, float x, float y, float offX, float offY, Image icon, String toolTipText) {
		this.element = element;
		this.type = type;
		this.index = index;
		this.x = x;
		this.y = y;
		this.screenOffsetX = offX;
		this.screenOffsetY = offY;
		// The image is read here, so a null icon throws at construction.
		Rectangle bounds = icon.getBounds();
		this.screenWidth = bounds.width;
		this.screenHeight = bounds.height;
		this.icon = icon;
		this.toolTipText = toolTipText;
	}

	public IconHandle(Element element, int type, int index, float x, float y, Image icon) {
		this(element, type, index, x, y, 0, 0, icon);
	}

	// Displayable 

	public void display(GC gc, DisplayingContext context) {
		// The anchor is mapped to screen space and the offset added after, so the offset is in
		// pixels; a 16 by 16 icon at screen point (100, 50) with no offset is drawn at (92, 42).
		float sx = Transformation.transformX(context.getTransformationMatrix(), x, y) + screenOffsetX;
		float sy = Transformation.transformY(context.getTransformationMatrix(), x, y) + screenOffsetY;
		gc.drawImage(icon, 0, 0, (int) screenWidth, (int) screenHeight, Math.round(sx - screenWidth / 2), Math.round(sy - screenHeight / 2),
				Math.round(screenWidth), Math.round(screenHeight));
	}

}
