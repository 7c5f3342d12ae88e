/*
 * Converts an SWT Rectangle's origin and size into corner coordinates, so width 10 from x 5 ends
 * at 15.
 */
package dorrinia.geometry;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Conversions between SWT geometry and float[4] rectangles {x1, y1, x2, y2}.
 */
public class GeometrySWT {

	public static float[] fromSWTRectangle(Rectangle r) {
		return new float[] {r.x, r.y, r.x + r.width, r.y + r.height};
	}
}
