/*
 * Keeps the current 2D affine transform as six floats in canvas order (a, b, c, d, e, f) and
 * leaves all drawing output to subclasses. translate, scale and rotate all go through transform,
 * which composes the new matrix onto the current one. save pushes the six values onto a growable
 * float stack and restore pops them back. rect and roundedRect are built only from the path calls
 * moveTo, lineTo, arcTo and closePath. The shorter text overloads fill in default alignments.
 */
package dorrinia.ngc;

public abstract class AbstractGc implements Gc {

    protected ImageResolver imageResolver;

    public ImageResolver getImageResolver() {
        return imageResolver;
    }

    public void setImageResolver(ImageResolver imageResolver) {
        this.imageResolver = imageResolver;
    }

    /**
     * Starts as the identity. Entries 4 and 5 hold the translation.
     */
    protected float[] currentTransform = new float[] {1f, 0f, 0f, 1f, 0f, 0f};
    /**
     * Flat stack of saved transforms, six floats per level. The initial 30 slots hold five levels
     * before the first growth.
     */
    protected float[] savedtransforms = new float[30];
    protected int savedtransformsPtr = 0;

    /**
     * Doubles the stack when fewer than six free slots remain, copying only the used part, then
     * pushes the six current values.
     */
    @Override
    public void save() {
        if (savedtransforms.length - savedtransformsPtr < 6) {
            final float[] n = new float[savedtransforms.length * 2];
            System.arraycopy(savedtransforms, 0, n, 0, savedtransformsPtr);
            savedtransforms = n;
        }
        for (int i = 0; i < 6; i++) {
            savedtransforms[savedtransformsPtr++] = currentTransform[i];
        }
    }

    /**
     * Pops six values in reverse of the push order, so index 5 is read first. Each restore expects
     * a matching earlier save.
     */
    @Override
    public void restore() {
        for (int i = 6; i > 0;) {
            currentTransform[--i] = savedtransforms[--savedtransformsPtr];
        }
    }

    /**
     * Returns a copy, so callers cannot change the live matrix through it.
     */
    public float[] getCurrentTransform() {
        final float[] tx = new float[6];
        System.arraycopy(currentTransform, 0, tx, 0, 6);
        return tx;
    }

    /**
     * Post-multiplies, so the new matrix applies to coordinates before the existing one. Example:
     * from identity, translate(10, 20) gives [1,0,0,1,10,20]. A following scale(2, 3) gives
     * [2,0,0,3,10,20]: the translation stays and later coordinates are scaled first.
     */
    @Override
    public void transform(final float m11, final float m12, final float m21, final float m22,
            final float dx, final float dy) {
        final float t00 = currentTransform[0];
        final float t01 = currentTransform[1];
        final float t10 = currentTransform[2];
        final float t11 = currentTransform[3];
        final float t20 = currentTransform[4];
        final float t21 = currentTransform[5];
        currentTransform[0] = t00 * m11 + t10 * m12;
        currentTransform[1] = t01 * m11 + t11 * m12;
        currentTransform[2] = t00 * m21 + t10 * m22;
        currentTransform[3] = t01 * m21 + t11 * m22;
        currentTransform[4] = t00 * dx + t10 * dy + t20;
        currentTransform[5] = t01 * dx + t11 * dy + t21;
    }

    @Override
    public void translate(final float x, final float y) {
        transform(1f, 0f, 0f, 1f, x, y);
    }

    @Override
    public void scale(final float xScale, final float yScale) {
        transform(xScale, 0f, 0f, yScale, 0f, 0f);
    }

    /**
     * The angle is in radians, as Math.sin and Math.cos expect.
     */
    @Override
    public void rotate(final double angle) {
        final float sin = (float) Math.sin(angle);
        final float cos = (float) Math.cos(angle);
        transform(cos, sin, -sin, cos, 0f, 0f);
    }

    /**
     * Does not call beginPath, so the rectangle is appended to whatever path is open.
     */
    @Override
    public void rect(final float x, final float y, final float width, final float height) {
        final float x2 = x + width;
        final float y2 = y + height;
        moveTo(x, y);
        lineTo(x2, y);
        lineTo(x2, y2);
        lineTo(x, y2);
        closePath();
    }

    /**
     * Starts at the middle of the top edge, so each arcTo runs a straight line into a corner and
     * rounds it toward the next corner. The last arcTo ends on the top edge, and closePath joins
     * back to the start.
     */
    @Override
    public void roundedRect(final float x, final float y, final float width, final float height, final float r) {
        final float x2 = x + width;
        final float y2 = y + height;
        moveTo((x + x2) / 2f, y);
        arcTo(x2, y, x2, y2, r);
        arcTo(x2, y2, x, y2, r);
        arcTo(x, y2, x, y, r);
        arcTo(x, y, x2, y, r);
        closePath();
    }

    @Override
    public void text(final String text, final float x, final float y, final int color,
            final int horizontalAlign, final TextAttrs attributes) {
        text(text, x, y, color, horizontalAlign, Gc.V_ALIGN_BASELINE, attributes);
    }

    @Override
    public void text(final String text, final float x, final float y, final int color,
            final TextAttrs attributes) {
        text(text, x, y, color, Gc.H_ALIGN_LEFT, Gc.V_ALIGN_BASELINE, attributes);
    }

}
