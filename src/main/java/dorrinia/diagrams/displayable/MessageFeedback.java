/*
 * A handle that draws a tooltip-like box holding an optional image and an optional message, with a
 * gray drop shadow, near a point on an element. The point is either absolute or, when relative is
 * set, added to the element's reference point. Its size comes from measuring the message with the
 * configured font on the context's service GC plus the image bounds, and getBounds turns that
 * pixel size back into diagram units so repaints cover the box. The cursor shown over it is a
 * system cursor chosen by cursorType.
 */
package dorrinia.diagrams.displayable;

import dorrinia.diagrams.DisplayingContext;
import dorrinia.diagrams.EditingContext;
import dorrinia.diagrams.Element;
import dorrinia.diagrams.Handle;
import dorrinia.geometry.Geometry;
import dorrinia.geometry.Transformation;
import dorrinia.graphics.DrawingKit;
import dorrinia.graphics.GC;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class MessageFeedback extends Handle.Stub implements Handle {
	private FontData font = new FontData("Tahoma", 8, SWT.NORMAL);

	private int cursorType = SWT.CURSOR_HAND;

	private Image image;

	private String message;

	private boolean relative;

	public MessageFeedback(Element element, String message, float dx, float dy, boolean relative) {
		this(element, null, message, dx, dy, relative);
	}

	public MessageFeedback(Element element, Image image, String message, float dx, float dy, boolean relative) {
		this.element = element;
		this.image = image;
		this.message = message;
		this.index = 0;
		this.x = dx;
		this.y = dy;
		this.relative = relative;
		// The fixed 8 by 8 size and 15-pixel offsets are screen pixels added on top of the content
		// size measured at drawing time.
		this.screenWidth = 8;
		this.screenHeight = 8;
		this.screenOffsetX = 15;
		this.screenOffsetY = 15;
		this.toolTipText = message;
	}

	public FontData getFont() {
		return font;
	}

	public void setFont(FontData font) {
		this.font = font;
	}

	public int getCursorType() {
		return cursorType;
	}

	public void setCursorType(int cursorType) {
		this.cursorType = cursorType;
	}

	/**
	 * Widths add up and height is the larger of the two; with neither an image nor a message the
	 * size is zero by zero.
	 */
	private float[] getSize(DisplayingContext context) {
		float size[] = new float[2];
		if (message != null) {
			GC gc = context.getServiceGc();
			// The service GC's font is swapped only for measuring and then restored, so later
			// users of that GC keep their font.
			Font oldFont = gc.getFont();
			gc.setFont(context.getResources().getFont(getFont()));
			Point messageExtents = gc.stringExtent(message);
			gc.setFont(oldFont);

			size[0] += messageExtents.x;
			size[1] = Math.max(size[1], messageExtents.y);
		}
		if (image != null) {
			size[0] += image.getBounds().width;
			size[1] = Math.max(size[1], image.getBounds().height);
		}
		return size;
	}

	public void getBounds(float[] boundingRectangle, DisplayingContext context) {
		float[] size = getSize(context);
		float[] transformation = context.getTransformationMatrix();
		// The pixel extent, including the base size and a 3-pixel margin that covers the shadow
		// offset, is inverse-transformed as a vector into diagram units.
		float width = Transformation.vectorInverseTransformX(transformation, size[0] + screenWidth + 3, 0);
		float height = Transformation.vectorInverseTransformY(transformation, 0, size[1] + screenHeight + 3);
		float[] point = element.getReferencePoint();
		// The screen offset is likewise turned into diagram units before being added to the stored
		// point.
		boundingRectangle[0] = x + Transformation.vectorInverseTransformX(transformation, screenOffsetX, 0);
		boundingRectangle[1] = y + Transformation.vectorInverseTransformY(transformation, 0, screenOffsetY);
		if (relative) {
			boundingRectangle[0] += point[0];
			boundingRectangle[1] += point[1];
		}
		boundingRectangle[2] = boundingRectangle[0] + width;
		boundingRectangle[3] = boundingRectangle[1] + height;
		// A further 4-unit margin on each side is added so the shadow's edge is repainted too.
		Geometry.expandRectangle(boundingRectangle, 4, 4);
	}

	public void display(GC gc, DisplayingContext context) {
		float[] point = new float[] { x, y };
		if (relative) {
			float[] refPoint = element.getReferencePoint();
			point[0] += refPoint[0];
			point[1] += refPoint[1];
		}

		float[] rectangle = new float[4];
		rectangle[0] = Transformation.transformX(context.getTransformationMatrix(), point[0], point[1]) + screenOffsetX;
		rectangle[1] = Transformation.transformY(context.getTransformationMatrix(), point[0], point[1]) + screenOffsetY;
		float[] size = getSize(context);
		rectangle[2] = rectangle[0] + screenWidth + size[0];
		rectangle[3] = rectangle[1] + screenHeight + size[1];

		// The shadow is the same rectangle shifted 3 pixels right and down, drawn first so the box
		// covers most of it.
		float[] shadow = Geometry.copyPoints(rectangle);
		Geometry.translatePointsBy(shadow, 3, 3);

		gc.setLineWidth(0);
		gc.setForeground(context.getResources().getSystemColor(SWT.COLOR_GRAY));
		gc.setBackground(context.getResources().getSystemColor(SWT.COLOR_GRAY));
		DrawingKit.drawRoundRectangle(gc, shadow, 3, 3, false);

		gc.setForeground(context.getResources().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		gc.setBackground(context.getResources().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		DrawingKit.drawRoundRectangle(gc, rectangle, 3, 3, false);

		// count is 3 when both image and message are present, so with width 8 the image is nudged
		// right and the text left by 8 / 3, about 2.67 pixels.
		int count = 1 + (image != null ? 1 : 0) + (message != null ? 1 : 0);
		if (image != null) {
			float[] imagePoint = Geometry.getRectanglePoint(rectangle, 4);
			DrawingKit.drawImageAligned(gc, image, imagePoint[0] + screenWidth / count, imagePoint[1], 4);
		}
		if (message != null) {
			gc.setFont(context.getResources().getFont(getFont()));
			float[] textPoint = Geometry.getRectanglePoint(rectangle, 0);
			DrawingKit.drawStringAligned(gc, message, textPoint[0] - screenWidth / count, textPoint[1], 0);
		}
	}

	public Cursor getCursor(float[] point, EditingContext context) {
		// The cursor comes from the context's system cursors by cursorType, a hand unless changed
		// with setCursorType.
		return context.getResources().getSystemCursor(getCursorType());
	}
}
