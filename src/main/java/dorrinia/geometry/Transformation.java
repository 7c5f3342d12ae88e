/*
 * Builds and applies 2D affine matrices stored as six-element float arrays. newTransformation
 * makes the scale-and-offset matrix between diagram and screen. transformX and transformY map
 * points forward. The vector inverses undo the linear part once inverseTransform has removed the
 * translation.
 */
package dorrinia.geometry;

/**
 * Static helpers on affine matrices held as the six floats {m11, m12, m21, m22, dx, dy} of SWT's
 * Transform: x' = m11 * x + m21 * y + dx, y' = m12 * x + m22 * y + dy.
 */
public class Transformation {

	/**
	 * screen = s * (diagram - windowOrigin) + mediumOrigin, on each axis.
	 */
	public static float[] newTransformation(float sx, float sy, float[] windowOrigin,
			float[] mediumOrigin) {
		// With s = 2, windowOrigin (10, 20) and mediumOrigin (0, 0), dx is -20 and dy is -40. So
		// (10, 20) maps to (0, 0) and (15, 20) maps to (10, 0).
		return new float[] {sx, 0, 0, sy,
				mediumOrigin[0] - sx * windowOrigin[0],
				mediumOrigin[1] - sy * windowOrigin[1]};
	}

	public static boolean isIdentity(float[] m) {
		// The comparison is exact, so a value that is almost 1 does not count as identity.
		return m[0] == 1 && m[1] == 0 && m[2] == 0 && m[3] == 1 && m[4] == 0 && m[5] == 0;
	}

	public static float transformX(float[] m, float x, float y) {
		return m[0] * x + m[2] * y + m[4];
	}

	public static float transformY(float[] m, float x, float y) {
		return m[1] * x + m[3] * y + m[5];
	}

	public static float vectorTransformX(float[] m, float vx, float vy) {
		return m[0] * vx + m[2] * vy;
	}

	public static float vectorTransformY(float[] m, float vx, float vy) {
		return m[1] * vx + m[3] * vy;
	}

	public static float vectorInverseTransformX(float[] m, float vx, float vy) {
		// This divides by the determinant, so a zero scale on either axis gives infinite or NaN
		// results.
		return (m[3] * vx - m[2] * vy) / (m[0] * m[3] - m[1] * m[2]);
	}

	public static float vectorInverseTransformY(float[] m, float vx, float vy) {
		return (m[0] * vy - m[1] * vx) / (m[0] * m[3] - m[1] * m[2]);
	}

	/**
	 * Maps every (x, y) pair of points back through m, in place.
	 */
	public static void inverseTransform(float[] m, float[] points) {
		for (int i = 0; i + 1 < points.length; i += 2) {
			// The translation is removed first, because the vector inverses only undo scale and
			// shear.
			float vx = points[i] - m[4];
			float vy = points[i + 1] - m[5];
			points[i] = vectorInverseTransformX(m, vx, vy);
			points[i + 1] = vectorInverseTransformY(m, vx, vy);
		}
	}
}
