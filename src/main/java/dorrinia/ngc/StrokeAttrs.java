/*
 * A plain holder for one stroke's width, cap and join. NgcGC builds it from SWT settings, shifting
 * SWT's cap and join constants down by one.
 */
package dorrinia.ngc;

/**
 * Stroke settings. lineCap and lineJoin index LineCap and LineJoin. Gc implementations cache the
 * last attributes by reference, so a changed stroke is a new instance.
 */
public class StrokeAttrs {
	public float lineWidth;
	public int lineCap;
	public int lineJoin;
	public StrokeAttrs(float lineWidth, int lineCap, int lineJoin) {
		this.lineWidth = lineWidth;
		this.lineCap = lineCap;
		this.lineJoin = lineJoin;
	}
}
