/*
 * Adapts the GC drawing calls to a Gc that takes paths, fills, strokes and text, so the same
 * display code can write vector output. Colours are kept as packed RGB ints and passed with each
 * fill, stroke or text call. Line settings are folded into one StrokeAttrs that is rebuilt only
 * after a setter changes them. setTransform restores the save level opened by the constructor and
 * saves again, so transforms replace each other, and dispose closes that level. Each image drawn
 * gets a numeric id by first use, and the Gc later turns each id into a PNG data URL through
 * getImage.
 */
package dorrinia.graphics;

import dorrinia.geometry.Geometry;
import dorrinia.geometry.Transformation;
import dorrinia.ngc.Gc;
import dorrinia.ngc.ImageResolver;
import dorrinia.ngc.SVGGc;
import dorrinia.ngc.StrokeAttrs;
import dorrinia.ngc.TextAttrs;
import dorrinia.vg.style.Colors;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;

/**
 * GC that draws through a dorrinia.ngc.Gc: colours as 0xRRGGBB, shapes as paths, text as text.
 * It is also the ImageResolver of that Gc, giving its images as PNG data URLs.
 */
public class NgcGC implements GC, ImageResolver {

    private final Gc gc;
    private final Device device;
    /** The drawn area {x1, y1, x2, y2} in the Gc's units, before any transform. */
    private final float[] area;
    /**
     * Holds the matrix last given to setTransform, in SWT's element order {m11, m12, m21, m22, dx,
     * dy}. getClipping uses it to map the area back into user space.
     */
    private final float[] transform = {1, 0, 0, 1, 0, 0};
    /**
     * Strokes and text use foreground and fills use background, as in SWT; both are 0 until set.
     */
    private int foreground;
    private int background;
    private Font font;
    /**
     * Stays null until setFont runs; drawString passes it on unchanged.
     */
    private TextAttrs textAttrs;
    private int lineWidth;
    private int lineCap = SWT.CAP_FLAT;
    private int lineJoin = SWT.JOIN_MITER;
    /**
     * Built lazily by getStrokeAttrs and nulled by every line setter, so a changed setting always
     * yields a new instance, never a mutated one.
     */
    private StrokeAttrs strokeAttrs;
    private int[] lineDash;
    /**
     * The position in this list is the image id. indexOf finds an image drawn before, so drawing
     * it again reuses its id.
     */
    private final List<Image> images = new ArrayList<Image>();

    /**
     * Opens a save level on gc that setTransform restores and saves again; dispose closes it.
     */
    public NgcGC(Gc gc, Device device, float[] area) {
        this.gc = gc;
        this.device = device;
        this.area = area;
        // This save is the level that setTransform restores, so every transform starts again from
        // the Gc's state at construction.
        gc.save();
    }

    /**
     * Maps both corners of area through the inverse transform and rounds outward. For example,
     * area {0, 0, 100, 50} under a scale of 2 becomes {0, 0, 50, 25}, giving Rectangle(0, 0, 50,
     * 25).
     */
    public Rectangle getClipping() {
        float[] r = Geometry.copyPoints(area);
        Transformation.inverseTransform(transform, r);
        int x = (int) Math.floor(r[0]);
        int y = (int) Math.floor(r[1]);
        return new Rectangle(x, y, (int) Math.ceil(r[2]) - x, (int) Math.ceil(r[3]) - y);
    }

    public Device getDevice() {
        return device;
    }

    private static int rgb(Color color) {
        return Colors.toRGB(color.getRed(), color.getGreen(), color.getBlue());
    }

    public void setForeground(Color color) {
        foreground = rgb(color);
    }

    public void setBackground(Color color) {
        background = rgb(color);
    }

    public void setFont(Font font) {
        this.font = font;
        // Only the first FontData is used. A 10-point font on a 96 dpi device gives a text size of
        // 10 * 96 / 72 = 13.33.
        FontData data = font.getFontData()[0];
        // Points to user units (pixels), as SWT renders them on the device.
        textAttrs = new TextAttrs(data.getName(), data.getHeight() * device.getDPI().y / 72f);
    }

    public Font getFont() {
        return font;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        strokeAttrs = null;
    }

    public void setLineCap(int cap) {
        lineCap = cap;
        strokeAttrs = null;
    }

    public void setLineJoin(int join) {
        lineJoin = join;
        strokeAttrs = null;
    }

    /**
     * For example, width 0 with CAP_FLAT (1) and JOIN_MITER (1) yields StrokeAttrs(1, 0, 0). The
     * instance is reused until the next setter call.
     */
    private StrokeAttrs getStrokeAttrs() {
        // SWT draws width 0 as its thinnest line; SWT's CAP_* and JOIN_* run from 1 in the order
        // of LineCap and LineJoin.
        if (strokeAttrs == null)
            strokeAttrs = new StrokeAttrs(Math.max(lineWidth, 1), lineCap - 1, lineJoin - 1);
        return strokeAttrs;
    }

    /**
     * Kept for getLineDash only: the Gc's stroke has no dashes.
     */
    public int[] getLineDash() {
        return lineDash;
    }

    public void setLineDash(int[] dashes) {
        lineDash = dashes;
    }

    public void setAntialias(int antialias) {
    }

    /**
     * Restoring and saving again drops the previous transform, and anything else set on the Gc
     * since the constructor. A null transform only resets the local copy to identity and sends
     * nothing to the Gc.
     */
    public void setTransform(Transform transform) {
        gc.restore();
        gc.save();
        if (transform == null) {
            this.transform[0] = this.transform[3] = 1;
            this.transform[1] = this.transform[2] = this.transform[4] = this.transform[5] = 0;
        } else {
            // getElements fills all six entries, so the local copy always equals what the Gc is
            // given.
            transform.getElements(this.transform);
            gc.transform(this.transform[0], this.transform[1], this.transform[2],
                    this.transform[3], this.transform[4], this.transform[5]);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        gc.beginPath();
        gc.moveTo(x1, y1);
        gc.lineTo(x2, y2);
        gc.stroke(foreground, getStrokeAttrs());
    }

    public void drawRectangle(int x, int y, int width, int height) {
        gc.beginPath();
        gc.rect(x, y, width, height);
        gc.stroke(foreground, getStrokeAttrs());
    }

    public void fillRectangle(int x, int y, int width, int height) {
        gc.beginPath();
        gc.rect(x, y, width, height);
        gc.fill(background);
    }

    public void fillRectangle(Rectangle rectangle) {
        fillRectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    public void drawRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        gc.beginPath();
        // The corner radius is half of arcWidth, so arcWidth 20 gives radius 10; arcHeight does
        // not take part.
        gc.roundedRect(x, y, width, height, arcWidth / 2f);
        gc.stroke(foreground, getStrokeAttrs());
    }

    public void fillRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        gc.beginPath();
        gc.roundedRect(x, y, width, height, arcWidth / 2f);
        gc.fill(background);
    }

    /**
     * Ids are the decimal list index. The first image gets "0", a second distinct one "1", and the
     * first again gets "0".
     */
    private String getImageId(Image image) {
        int index = images.indexOf(image);
        if (index < 0) {
            index = images.size();
            images.add(image);
        }
        return String.valueOf(index);
    }

    public void drawImage(Image image, int x, int y) {
        gc.image(getImageId(image), x, y, Gc.H_ALIGN_LEFT, Gc.V_ALIGN_TOP);
    }

    /**
     * Maps the source rectangle onto the destination. It translates to dest, scales by dest/src
     * and clips to the source size in the scaled space, then draws the image shifted by -src. For
     * example, src (10, 10, 20, 20) to dest (100, 100, 40, 40) scales by 2 and draws the image at
     * (-10, -10). The save and restore keep the scale and clip from leaking into later calls.
     */
    public void drawImage(Image image, int srcX, int srcY, int srcWidth, int srcHeight,
            int destX, int destY, int destWidth, int destHeight) {
        gc.save();
        gc.translate(destX, destY);
        gc.scale(destWidth / (float) srcWidth, destHeight / (float) srcHeight);
        gc.beginPath();
        gc.rect(0, 0, srcWidth, srcHeight);
        gc.clip();
        gc.image(getImageId(image), -srcX, -srcY, Gc.H_ALIGN_LEFT, Gc.V_ALIGN_TOP);
        gc.restore();
    }

    /**
     * (x, y) is the top left corner of the text's box, as in SWT.
     */
    public void drawString(String text, int x, int y, boolean isTransparent) {
        // Opaque text first fills its measured extent with the background colour, the way SWT
        // paints opaque text.
        if (!isTransparent) {
            Point extent = stringExtent(text);
            fillRectangle(x, y, extent.x, extent.y);
        }
        gc.text(text, x, y, foreground, Gc.H_ALIGN_LEFT, Gc.V_ALIGN_TOP, textAttrs);
    }

    /**
     * Measures with a temporary SWT GC on the device, so the extent follows SWT's metrics for font
     * rather than the Gc's. The temporary GC is disposed before returning.
     */
    public Point stringExtent(String text) {
        org.eclipse.swt.graphics.GC measuringGc = new org.eclipse.swt.graphics.GC(device);
        measuringGc.setFont(font);
        Point extent = measuringGc.stringExtent(text);
        measuringGc.dispose();
        return extent;
    }

    /**
     * Closes the level saved in the constructor, so call it once, after all drawing.
     */
    public void dispose() {
        gc.restore();
    }

    /**
     * Answers an SVGGc.ImageInfo holding the image as a PNG data URL.
     */
    public Object getImage(String imageId, Class<?> clazz) {
        // imageId must be a string made by getImageId. Any other string fails in parseInt or in
        // the list lookup. clazz is not consulted.
        Image image = images.get(Integer.parseInt(imageId));
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] {image.getImageData()};
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        loader.save(png, SWT.IMAGE_PNG);
        // The width and height come from the image bounds, while the pixels come from getImageData
        // encoded as PNG.
        Rectangle bounds = image.getBounds();
        return new SVGGc.ImageInfo(bounds.width, bounds.height,
                "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
    }

}
