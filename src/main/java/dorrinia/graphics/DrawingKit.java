/*
 * Draws the common shapes of diagram elements onto the GC interface, rounding float coordinates to
 * the integer pixels GC takes. Image and text placement rely on Geometry.getRectanglePoint: the
 * align index picks which point of the item's own box lands on the given position.
 */
package dorrinia.graphics;

import dorrinia.geometry.Geometry;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws rectangles {x1, y1, x2, y2}, grids, and images and text aligned on a point of their box.
 */
public class DrawingKit {

    public static final float[] workRectangle2 = new float[4];

    /**
     * The outline in the foreground colour, over a fill in the background colour unless
     * transparent.
     */
    public static void drawRectangle(GC gc, float[] rect, boolean transparent) {
        // The corners are rounded first and the size is taken from the rounded corners, so
        // rectangles that share a side share a pixel line. {0.4, 0.6, 10.5, 10.4} gives x 0, y 1,
        // width 11 and height 9.
        int x = Math.round(rect[0]);
        int y = Math.round(rect[1]);
        int width = Math.round(rect[2]) - x;
        int height = Math.round(rect[3]) - y;
        // The fill comes first so that the outline is drawn over it.
        if (!transparent)
            gc.fillRectangle(x, y, width, height);
        gc.drawRectangle(x, y, width, height);
    }

    public static void drawRoundRectangle(GC gc, float[] rect, int arcWidth, int arcHeight, boolean transparent) {
        int x = Math.round(rect[0]);
        int y = Math.round(rect[1]);
        int width = Math.round(rect[2]) - x;
        int height = Math.round(rect[3]) - y;
        if (!transparent)
            gc.fillRoundRectangle(x, y, width, height, arcWidth, arcHeight);
        gc.drawRoundRectangle(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * The lines at multiples of grid[0] (vertical) and grid[1] (horizontal) within clip.
     */
    public static void drawGrid(GC gc, float[] clip, float[] grid) {
        int y1 = Math.round(clip[1]);
        int y2 = Math.round(clip[3]);
        // Lines start at the first multiple at or after the left edge. Clip x from 13 to 47 with
        // grid 10 draws lines at 20, 30 and 40, and a line exactly on the right edge is drawn too.
        for (float x = (float) Math.ceil(clip[0] / grid[0]) * grid[0]; x <= clip[2]; x += grid[0])
            gc.drawLine(Math.round(x), y1, Math.round(x), y2);
        int x1 = Math.round(clip[0]);
        int x2 = Math.round(clip[2]);
        for (float y = (float) Math.ceil(clip[1] / grid[1]) * grid[1]; y <= clip[3]; y += grid[1])
            gc.drawLine(x1, Math.round(y), x2, Math.round(y));
    }

    /**
     * Draws the image so that Geometry.getRectanglePoint(its box, align) lies at (x, y).
     */
    public static void drawImageAligned(GC gc, Image image, float x, float y, int align) {
        Rectangle bounds = image.getBounds();
        // The image's own box starts at (0, 0), so the chosen point is an offset. A 20 by 10 image
        // with align 8 at (100, 50) is drawn from (90, 45).
        float[] point = Geometry.getRectanglePoint(new float[] {0, 0, bounds.width, bounds.height}, align);
        gc.drawImage(image, Math.round(x - point[0]), Math.round(y - point[1]));
    }

    /**
     * Draws the text, with a transparent background, so that Geometry.getRectanglePoint(its box,
     * align) lies at (x, y).
     */
    public static void drawStringAligned(GC gc, String text, float x, float y, int align) {
        // The text is measured in the GC's current font, so that font must be set before the call.
        Point extent = gc.stringExtent(text);
        float[] point = Geometry.getRectanglePoint(new float[] {0, 0, extent.x, extent.y}, align);
        gc.drawString(text, Math.round(x - point[0]), Math.round(y - point[1]), true);
    }

}
