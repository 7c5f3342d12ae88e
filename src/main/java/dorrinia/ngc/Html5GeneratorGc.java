/*
 * Writes JavaScript that replays each drawing call on an HTML5 canvas 2D context, appending one
 * statement at a time to an Appendable. The constructor first emits the lookup that binds the
 * context to the variable c, which every later statement uses. Transforms are both emitted and
 * mirrored in the superclass, so image callbacks can reapply the transform that was active when
 * they were queued. Stroke and font settings are cached per attribute object to skip repeated
 * assignments, and transform and restore clear that cache. The put helpers catch and ignore
 * IOException.
 */
package dorrinia.ngc;

import java.io.IOException;

public class Html5GeneratorGc extends AbstractGc implements Gc {

    protected Appendable out;
    /**
     * The last stroke attributes written, or null when the next stroke must write all of them.
     */
    protected StrokeAttrs currentStrokeAttrs = null;
    protected TextAttrs currentTextAttrs = null;

    public Html5GeneratorGc(Appendable out, String canvasId) {
        this.out = out;
        put("var c = document.getElementById(");
        putString(canvasId);
        put(").getContext(\"2d\");\n");
    }

    @Override
    public void save() {
        super.save();
        put("c.save();\n");
    }

    @Override
    public void restore() {
        super.restore();
        put("c.restore();\n");
        // The canvas restore brings back the saved stroke and font properties.
        currentTextAttrs = null;
        currentStrokeAttrs = null;
    }

    @Override
    public void transform(final float m11, final float m12, final float m21, final float m22, final float dx, final float dy) {
        super.transform(m11, m12, m21, m22, dx, dy);
        put("c.transform(");
        putFloat(m11);
        put(", ");
        putFloat(m12);
        put(", ");
        putFloat(m21);
        put(", ");
        putFloat(m22);
        put(", ");
        putFloat(dx);
        put(", ");
        putFloat(dy);
        put(");\n");
        // Clearing both caches makes the next stroke and text calls write all their properties
        // again.
        currentTextAttrs = null;
        currentStrokeAttrs = null;
    }

    @Override
    public void beginPath() {
        put("c.beginPath();\n");
    }

    @Override
    public void moveTo(final float x, final float y) {
        put("c.moveTo(");
        putFloat(x);
        put(", ");
        putFloat(y);
        put(");\n");
    }

    @Override
    public void lineTo(final float x, final float y) {
        put("c.lineTo(");
        putFloat(x);
        put(", ");
        putFloat(y);
        put(");\n");
    }

    @Override
    public void arcTo(final float x1, final float y1, final float x2, final float y2, final float radius) {
        put("c.arcTo(");
        putFloat(x1);
        put(", ");
        putFloat(y1);
        put(", ");
        putFloat(x2);
        put(", ");
        putFloat(y2);
        put(", ");
        putFloat(radius);
        put(");\n");
    }

    @Override
    public void cubicTo(final float cp1x, final float cp1y, final float cp2x, final float cp2y, final float x,
            final float y) {
        put("c.bezierCurveTo(");
        putFloat(cp1x);
        put(", ");
        putFloat(cp1y);
        put(", ");
        putFloat(cp2x);
        put(", ");
        putFloat(cp2y);
        put(", ");
        putFloat(x);
        put(", ");
        putFloat(y);
        put(");\n");
    }

    @Override
    public void quadTo(final float cpx, final float cpy, final float x, final float y) {
        put("c.quadraticCurveTo(");
        putFloat(cpx);
        put(", ");
        putFloat(cpy);
        put(", ");
        putFloat(x);
        put(", ");
        putFloat(y);
        put(");\n");
    }

    @Override
    public void closePath() {
        put("c.closePath();\n");
    }

    @Override
    public void clip() {
        put("c.clip();\n");
    }

    @Override
    public void fill(final int color) {
        put("c.fillStyle = ");
        putColor(color);
        put(";\n");
        put("c.fill();\n");
    }

    @Override
    public void stroke(final int color, final StrokeAttrs attributes) {
        // Attributes are compared by reference first; a different object with equal fields still
        // writes nothing for those fields. lineCap and lineJoin index CAPS and JOINS, so they must
        // be 0 to 2.
        if (attributes != currentStrokeAttrs) {
            if (currentStrokeAttrs == null || attributes.lineWidth != currentStrokeAttrs.lineWidth) {
                put("c.lineWidth = ");
                putFloat(attributes.lineWidth);
                put(";\n");
            }
            if (currentStrokeAttrs == null || attributes.lineCap != currentStrokeAttrs.lineCap) {
                put("c.lineCap = ");
                putString(CAPS[attributes.lineCap]);
                put(";\n");
            }
            if (currentStrokeAttrs == null || attributes.lineJoin != currentStrokeAttrs.lineJoin) {
                put("c.lineJoin = ");
                putString(JOINS[attributes.lineJoin]);
                put(";\n");
            }
            currentStrokeAttrs = attributes;
        }
        put("c.strokeStyle = ");
        putColor(color);
        put(";\n");
        put("c.stroke();\n");
    }

    @Override
    public void text(final String text, final float x, final float y, final int color, final int horizontalAlign,
            final int verticalAlign, final TextAttrs attributes) {
        // Compared by reference, so changing fields of the same TextAttrs object after it was used
        // does not rewrite the font.
        if (attributes != currentTextAttrs) {
            currentTextAttrs = attributes;
            put("c.font = ");
            putString(cssFontValue(attributes));
            put(";\n");
        }
        put("c.fillStyle = ");
        putColor(color);
        put(";\n");
        put("c.textAlign = ");
        // The alignment values index the tables directly. V_ALIGN_BASELINE, which is 3, maps to
        // "alphabetic".
        putString(TEXT_H_ALIGNS[horizontalAlign]);
        put(";\n");
        put("c.textBaseline = ");
        putString(TEXT_V_ALIGNS[verticalAlign]);
        put(";\n");
        put("c.fillText(");
        putString(text);
        put(", ");
        putFloat(x);
        put(", ");
        putFloat(y);
        put(");\n");
    }

    /**
     * Gives each emitted image a unique variable name, img1, img2 and so on.
     */
    int iCount = 0;

    @Override
    public void image(final String imageId, final float x, final float y, final int horizontalAlign,
            final int verticalAlign) {
        // Incremented before any check, so numbers are also used up by calls that emit nothing.
        iCount++;
        if (imageResolver == null) {
            return;
        }
        // Only a String result produces output. A null or other type leaves the script unchanged.
        final Object img = imageResolver.getImage(imageId, String.class);
        if (img instanceof String) {
            final String image_ = (String) img;
            final String iCountStr = Integer.toString(iCount);
            put("var img");
            put(iCountStr);
            put(" = new Image();\nimg");
            put(iCountStr);
            put(".src = ");
            putString(image_);
            put(";\n");
            put("img");
            put(iCountStr);
            // The callback runs after loading, when later statements may have changed the context.
            // It therefore saves, sets the transform captured at this call as absolute values,
            // draws, and restores.
            put(".onload = function() {\n");
            put("  c.save();\n");
            put("c.setTransform(");
            for (int i = 0; i < currentTransform.length; i++) {
                if (i > 0)
                    put(", ");
                putFloat(currentTransform[i]);
            }
            put(");\n");
            put("  c.drawImage(");
            put("img");
            put(iCountStr);
            put(", ");
            putFloat(x);
            // Left adds nothing, centre subtracts half the width, and right subtracts the full
            // width. For example, H_ALIGN_RIGHT at x 100 emits "100.0 - img3.width".
            if (horizontalAlign != Gc.H_ALIGN_LEFT) {
                put(" - img");
                put(iCountStr);
                put(".width");
                if (horizontalAlign == Gc.H_ALIGN_CENTER) {
                    put("/2");
                }
            }
            put(", ");
            putFloat(y);
            // Top adds nothing and centre subtracts half the height. Bottom and baseline both
            // subtract the full height.
            if (verticalAlign != Gc.V_ALIGN_TOP) {
                put(" - img");
                put(iCountStr);
                put(".height");
                if (verticalAlign == Gc.V_ALIGN_CENTER) {
                    put("/2");
                }
            }
            put(");\n");
            put("  c.restore();\n");
            put("}\n");
            return;
        }
    }

    /**
     * Tables to convert attributes to css keywords
     */
    private static final String[] CAPS = {"butt", "round", "square"};
    private static final String[] JOINS = {"miter", "round", "bevel"};
    private static final String[] TEXT_H_ALIGNS = {"left", "center", "right"};
    private static final String[] TEXT_V_ALIGNS = {"top", "middle", "bottom", "alphabetic"};

    /**
     * Creates a font string to create the font from html5 canvas
     */
    private String cssFontValue(final TextAttrs attributes) {
        // Rounds the height to whole points and single-quotes the family. For example, height 11.6
        // with family serif gives "12pt 'serif'".
        return Math.round(attributes.fontHeight) + "pt '" + attributes.fontFamily + "'";
    }

    protected void put(final char c) {
        try {
            out.append(c);
        } catch (IOException e) {}
    }

    protected void put(final String s) {
        try {
            out.append(s);
        } catch (IOException e) {}
    }

    /**
     * Always wraps the value in double quotes. A null string is appended by Appendable as the four
     * characters null, giving "null" as a string literal.
     */
    protected void putString(final String s) {
        try {
            out.append('"');
            if (s == null) {
                out.append(s);
            } else {
                // escape so the value stays a single JavaScript string literal
                for (int i = 0; i < s.length(); i++) {
                    final char ch = s.charAt(i);
                    switch (ch) {
                        case '\\': out.append("\\\\"); break;
                        case '"': out.append("\\\""); break;
                        case '\n': out.append("\\n"); break;
                        case '\r': out.append("\\r"); break;
                        // Escaping '<' keeps a value such as "</script>" from ending a surrounding
                        // script element. U+2028 and U+2029 are escaped because older JavaScript
                        // treats them as line terminators inside string literals.
                        case '<': out.append("\\u003c"); break;
                        case '\u2028': out.append("\\u2028"); break;
                        case '\u2029': out.append("\\u2029"); break;
                        default: out.append(ch);
                    }
                }
            }
            out.append('"');
        } catch (IOException e) {}
    }

    /**
     * Float.toString can give forms such as "1.0E-5", "NaN" or "Infinity", and each of these is
     * valid JavaScript.
     */
    protected void putFloat(final float f) {
        put(Float.toString(f));
    }

    /**
     * Left-pads to six hex digits, so 0xff gives "#0000ff". Values above 0xffffff and negative
     * values keep all of their digits.
     */
    protected void putColor(final int color) {
        final String hexString = Integer.toHexString(color);
        try {
            out.append("\"#");
            for (int i = 6 - hexString.length(); i > 0; i--)
                out.append('0');
            out.append(hexString);
            out.append('"');
        } catch (IOException e) {
        }
    }
}
