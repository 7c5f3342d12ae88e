/*
 * Declares the part of SWT's GC that the diagram drawing code calls, with the same signatures, so
 * that code draws unchanged on a control, an image or a vector document. Exporters uses both
 * implementations: SWTGC over an image's SWT GC, and NgcGC feeding the SVG writer.
 */
package dorrinia.graphics;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;

/**
 * The drawing surface of the diagram code, with the members of SWT's GC that it calls. SWTGC draws
 * on an SWT GC; NgcGC draws through a dorrinia.ngc.Gc.
 */
public interface GC {

    public Rectangle getClipping();

    public Device getDevice();

    public void setForeground(Color color);

    public void setBackground(Color color);

    public void setFont(Font font);

    public Font getFont();

    public void setLineWidth(int lineWidth);

    public void setLineCap(int cap);

    public void setLineJoin(int join);

    public int[] getLineDash();

    public void setLineDash(int[] dashes);

    public void setAntialias(int antialias);

    /**
     * A null transform resets it to the identity.
     */
    public void setTransform(Transform transform);

    public void drawLine(int x1, int y1, int x2, int y2);

    public void drawRectangle(int x, int y, int width, int height);

    public void fillRectangle(int x, int y, int width, int height);

    public void fillRectangle(Rectangle rectangle);

    public void drawRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public void fillRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public void drawImage(Image image, int x, int y);

    /**
     * As in SWT, this copies a source rectangle of the image, scaled, into the destination
     * rectangle.
     */
    public void drawImage(Image image, int srcX, int srcY, int srcWidth, int srcHeight,
            int destX, int destY, int destWidth, int destHeight);

    public void drawString(String text, int x, int y, boolean isTransparent);

    /**
     * The extent is measured in the current font. DrawingKit uses it to align text on a point of
     * its box.
     */
    public Point stringExtent(String text);

    /**
     * Exporters calls this on its NgcGC before ending the SVG document. For bitmaps it disposes
     * the SWT GC behind the SWTGC directly.
     */
    public void dispose();

}
