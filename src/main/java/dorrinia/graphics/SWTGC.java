/*
 * Forwards every GC call unchanged to an SWT GC, so display code written against GC draws on
 * screen or into images. Its only state is whether the SWT GC was created here. dispose releases
 * the SWT GC only in that case, so a GC borrowed from a paint event stays usable by its owner.
 */
package dorrinia.graphics;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;

/**
 * GC on an SWT GC. A wrapped GC (a PaintEvent's) stays its owner's; one made on a Drawable is
 * disposed by dispose().
 */
public class SWTGC implements GC {

    private final org.eclipse.swt.graphics.GC gc;
    /**
     * True only when the Drawable constructor made the SWT GC.
     */
    private final boolean owned;

    public SWTGC(org.eclipse.swt.graphics.GC gc) {
        this.gc = gc;
        this.owned = false;
    }

    public SWTGC(Drawable drawable) {
        // A GC created here holds a native resource until dispose() releases it.
        this.gc = new org.eclipse.swt.graphics.GC(drawable);
        this.owned = true;
    }

    public Rectangle getClipping() {
        return gc.getClipping();
    }

    public Device getDevice() {
        return gc.getDevice();
    }

    public void setForeground(Color color) {
        gc.setForeground(color);
    }

    public void setBackground(Color color) {
        gc.setBackground(color);
    }

    public void setFont(Font font) {
        gc.setFont(font);
    }

    public Font getFont() {
        return gc.getFont();
    }

    public void setLineWidth(int lineWidth) {
        gc.setLineWidth(lineWidth);
    }

    public void setLineCap(int cap) {
        gc.setLineCap(cap);
    }

    public void setLineJoin(int join) {
        gc.setLineJoin(join);
    }

    public int[] getLineDash() {
        return gc.getLineDash();
    }

    public void setLineDash(int[] dashes) {
        gc.setLineDash(dashes);
    }

    public void setAntialias(int antialias) {
        gc.setAntialias(antialias);
    }

    public void setTransform(Transform transform) {
        // SWT replaces the current transform here, and null resets it to identity.
        gc.setTransform(transform);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        gc.drawLine(x1, y1, x2, y2);
    }

    public void drawRectangle(int x, int y, int width, int height) {
        gc.drawRectangle(x, y, width, height);
    }

    public void fillRectangle(int x, int y, int width, int height) {
        gc.fillRectangle(x, y, width, height);
    }

    public void fillRectangle(Rectangle rectangle) {
        gc.fillRectangle(rectangle);
    }

    public void drawRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        gc.drawRoundRectangle(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        gc.fillRoundRectangle(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawImage(Image image, int x, int y) {
        gc.drawImage(image, x, y);
    }

    public void drawImage(Image image, int srcX, int srcY, int srcWidth, int srcHeight,
            int destX, int destY, int destWidth, int destHeight) {
        gc.drawImage(image, srcX, srcY, srcWidth, srcHeight, destX, destY, destWidth, destHeight);
    }

    public void drawString(String text, int x, int y, boolean isTransparent) {
        gc.drawString(text, x, y, isTransparent);
    }

    public Point stringExtent(String text) {
        return gc.stringExtent(text);
    }

    public void dispose() {
        // A wrapped GC is left undisposed, so calling dispose on one taken from a PaintEvent does
        // not break its owner.
        if (owned)
            gc.dispose();
    }

}
