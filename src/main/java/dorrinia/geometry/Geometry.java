/*
 * Supplies plain arithmetic on float arrays: rectangles stored as {x1, y1, x2, y2} with y growing
 * downward, and points stored as flat (x, y) pairs. Most methods change their first argument in
 * place; one copyPoints overload and getRectanglePoint return new arrays. One index scheme covers
 * the eight directions and the centre, used by xDelta, yDelta and getRectanglePoint.
 */
package dorrinia.geometry;

/**
 * Static helpers on rectangles (float[4] {x1, y1, x2, y2}) and points (float[2] or arrays of
 * (x, y) pairs).
 */
public class Geometry {

	// Unit steps of the directions 0 to 7 (0 east, 2 south, 4 west, 6 north), then 8 the centre.
	private static final int[] X_DELTAS = {1, 1, 0, -1, -1, -1, 0, 1, 0};
	/**
	 * South is +1, so y grows downward.
	 */
	private static final int[] Y_DELTAS = {0, 1, 1, 1, 0, -1, -1, -1, 0};

	/**
	 * The inverted rectangle that any merge replaces.
	 */
	public static void setNullRectangle(float[] r) {
		// Because x1 > x2, this rectangle contains no point.
		r[0] = Float.MAX_VALUE;
		r[1] = Float.MAX_VALUE;
		r[2] = -Float.MAX_VALUE;
		r[3] = -Float.MAX_VALUE;
	}

	public static void setLargestRectangle(float[] r) {
		r[0] = -Float.MAX_VALUE;
		r[1] = -Float.MAX_VALUE;
		r[2] = Float.MAX_VALUE;
		r[3] = Float.MAX_VALUE;
	}

	/**
	 * This is a union. {0, 0, 10, 10} merged with {5, -5, 20, 8} gives {0, -5, 20, 10}.
	 */
	public static void rectangleMergeWithRectangle(float[] r, float[] other) {
		r[0] = Math.min(r[0], other[0]);
		r[1] = Math.min(r[1], other[1]);
		r[2] = Math.max(r[2], other[2]);
		r[3] = Math.max(r[3], other[3]);
	}

	public static void rectangleMergeWithPoint(float[] r, float[] point) {
		r[0] = Math.min(r[0], point[0]);
		r[1] = Math.min(r[1], point[1]);
		r[2] = Math.max(r[2], point[0]);
		r[3] = Math.max(r[3], point[1]);
	}

	public static boolean rectangleIntersectsRectangle(float[] a, float[] b) {
		// The intervals are closed, so rectangles that only share an edge or a corner count as
		// intersecting.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static boolean rectangleContainsRectangle(float[] outer, float[] inner) {
		return outer[0] <= inner[0] && outer[1] <= inner[1]
				&& inner[2] <= outer[2] && inner[3] <= outer[3];
	}

	public static boolean rectangleContainsPoint(float[] r, float[] point) {
		return rectangleContainsPoint(r, point[0], point[1]);
	}

	public static boolean rectangleContainsPoint(float[] r, float x, float y) {
		return r[0] <= x && x <= r[2] && r[1] <= y && y <= r[3];
	}

	/**
	 * Negative amounts shrink the rectangle.
	 */
	public static void expandRectangle(float[] r, float dx, float dy) {
		r[0] -= dx;
		r[1] -= dy;
		r[2] += dx;
		r[3] += dy;
	}

	public static float[] copyPoints(float[] src) {
		return src.clone();
	}

	public static void copyPoints(float[] src, float[] dst) {
		// dst must be at least as long as src. Its extra elements stay as they were.
		System.arraycopy(src, 0, dst, 0, src.length);
	}

	public static void translatePointsBy(float[] points, float dx, float dy) {
		// The loop stops at the last full pair, so a trailing odd element is left unchanged.
		for (int i = 0; i + 1 < points.length; i += 2) {
			points[i] += dx;
			points[i + 1] += dy;
		}
	}

	/**
	 * Returns {dx, dy}, the smallest move that brings rect inside area; 0 on an axis where it is
	 * inside already.
	 */
	public static float[] amountToTranslateWithin(float[] rect, float[] area) {
		float[] delta = new float[2];
		for (int axis = 0; axis < 2; axis++) {
			// Left and top take priority: a rect wider than area is aligned to area's left side.
			// Rect {-10, 5, 20, 15} in area {0, 0, 100, 100} gives {10, 0}.
			if (rect[axis] < area[axis])
				delta[axis] = area[axis] - rect[axis];
			else if (rect[axis + 2] > area[axis + 2])
				delta[axis] = area[axis + 2] - rect[axis + 2];
		}
		return delta;
	}

	/**
	 * Rounds every (x, y) pair to the nearest point of the grid gx by gy.
	 */
	public static void gridPoints(float[] points, float gx, float gy) {
		for (int i = 0; i + 1 < points.length; i += 2) {
			// Math.round rounds halves up. With gx 10, 23 goes to 20, 25 goes to 30, and -25 goes
			// to -20.
			points[i] = Math.round(points[i] / gx) * gx;
			points[i + 1] = Math.round(points[i + 1] / gy) * gy;
		}
	}

	public static int xDelta(int direction) {
		return X_DELTAS[direction];
	}

	public static int yDelta(int direction) {
		return Y_DELTAS[direction];
	}

	/**
	 * Returns a new point of r: index 0 to 7 goes round the border from the middle of the east side
	 * through the south-east corner (1) to the north-east corner (7); 8 is the centre.
	 */
	public static float[] getRectanglePoint(float[] r, int index) {
		// Each index steps -1, 0 or +1 half extent from the centre. For {0, 0, 100, 50}, index 0
		// gives (100, 25), 1 gives (100, 50), 4 gives (0, 25) and 8 gives (50, 25). Indices
		// outside 0 to 8 throw ArrayIndexOutOfBoundsException.
		float halfWidth = (r[2] - r[0]) / 2;
		float halfHeight = (r[3] - r[1]) / 2;
		return new float[] {
				r[0] + halfWidth + X_DELTAS[index] * halfWidth,
				r[1] + halfHeight + Y_DELTAS[index] * halfHeight};
	}
}
