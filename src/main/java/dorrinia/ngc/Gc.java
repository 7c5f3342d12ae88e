/*
 * Drawing contract for a 2D canvas-like target. A shape is drawn by opening it with beginPath,
 * adding segments, then calling fill, stroke or clip. save and restore bracket changes to the
 * transform and drawing state.
 */
package dorrinia.ngc;

public interface Gc {

    /**
     * Horizontal alignments are 0 to 2 and vertical ones 0 to 3. Implementations may use them as
     * array indexes.
     */
    public static final int H_ALIGN_LEFT = 0;
    public static final int H_ALIGN_CENTER = 1;
    public static final int H_ALIGN_RIGHT = 2;
    public static final int V_ALIGN_TOP = 0;
    public static final int V_ALIGN_CENTER = 1;
    public static final int V_ALIGN_BOTTOM = 2;
    /**
     * The text overloads without a vertical alignment use this value.
     */
    public static final int V_ALIGN_BASELINE = 3;

    public void save();
    public void restore();
    public void transform(
            final float m11, final float m12, final float m21, final float m22, final float dx, final float dy);
    public void beginPath();
    public void moveTo(float x, float y);
    public void lineTo(float x, float y);
    public void arcTo(float x1, float y1, float x2, float y2, float radius);
    public void cubicTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y);
    public void quadTo(float cpx, float cpy, float x, float y);
    public void closePath();
    public void clip();
    public void fill(int color);
    public void stroke(int color, StrokeAttrs attributes);
    public void text(String text, float x, float y, int color,
            int horizontalAlign, int verticalAlign, TextAttrs attributes);
    /**
     * The alignment tells which edge or centre of the image lands on (x, y).
     */
    public void image(String imageId, float x, float y, int horizontalAlign, int verticalAlign);

    /** Generic transform */
    public void translate(final float x, final float y);
    public void scale(final float xScale, final float yScale);
    public void rotate(final double angle);
    /** Convenience methods */
    public void rect(final float x, final float y, final float width, final float height);
    public void roundedRect(final float x, final float y, final float width, final float height, final float r);
    public void text(String text, float x, float y, int color, int horizontalAlign, TextAttrs attributes);
    public void text(String text, float x, float y, int color, TextAttrs attributes);

}
