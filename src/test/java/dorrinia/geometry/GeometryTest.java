/*
 * Exercises the static helpers of Geometry and Transformation on plain float arrays. A rectangle
 * is {x1, y1, x2, y2} and points are packed as x, y pairs. Each assertion traces concrete numbers
 * through a helper: merging bounds, pushing a rectangle back inside an area, snapping points to a
 * grid, naming the nine anchor points of a rectangle, and mapping coordinates between diagram and
 * screen.
 */
package dorrinia.geometry;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeometryTest {

	@Test
	public void mergingIntoNullRectangle() {
		float[] bounds = new float[4];
		Geometry.setNullRectangle(bounds);
		// no elements: stays inverted, which the fit-to-page and scroll code skip
		assertTrue(bounds[0] >= bounds[2] && bounds[1] >= bounds[3]);
		// Even a rectangle a million units wide on each side does not meet the inverted null
		// rectangle, so empty bounds intersect nothing.
		assertFalse(Geometry.rectangleIntersectsRectangle(bounds, new float[] {-1e6f, -1e6f, 1e6f, 1e6f}));
		Geometry.rectangleMergeWithRectangle(bounds, new float[] {10, 20, 30, 40});
		assertArrayEquals(new float[] {10, 20, 30, 40}, bounds, 0);
		// The merge keeps the smaller start and the larger end on each axis: min(10, -5) = -5,
		// min(20, 25) = 20, max(30, 20) = 30 and max(40, 50) = 50.
		Geometry.rectangleMergeWithRectangle(bounds, new float[] {-5, 25, 20, 50});
		assertArrayEquals(new float[] {-5, 20, 30, 50}, bounds, 0);
	}

	@Test
	public void amountToTranslateWithinEachSide() {
		float[] area = {0, 0, 100, 100};
		// The result is {dx, dy} that moves the first rectangle back inside the area. It is zero
		// when the rectangle already fits, +5 when the left edge is at -5, and -10 when the right
		// edge is at 110, past 100.
		assertArrayEquals(new float[] {0, 0}, Geometry.amountToTranslateWithin(new float[] {10, 10, 20, 20}, area), 0);
		assertArrayEquals(new float[] {5, 0}, Geometry.amountToTranslateWithin(new float[] {-5, 10, 20, 20}, area), 0);
		assertArrayEquals(new float[] {-10, 0}, Geometry.amountToTranslateWithin(new float[] {50, 10, 110, 20}, area), 0);
		// The vertical axis follows the same rule: a top edge at -7 gives +7, and a bottom edge at
		// 103 gives -3.
		assertArrayEquals(new float[] {0, 7}, Geometry.amountToTranslateWithin(new float[] {10, -7, 20, 20}, area), 0);
		assertArrayEquals(new float[] {0, -3}, Geometry.amountToTranslateWithin(new float[] {10, 90, 20, 103}, area), 0);
	}

	@Test
	public void gridPointsRoundsToNearest() {
		float[] points = {9, 11, 31, -12};
		// The x values snap to multiples of 20 and the y values to multiples of 10. So 9 goes to
		// 0, 31 goes to 40 (9 away, against 11 away from 20), 11 goes to 10 and -12 goes to -10.
		Geometry.gridPoints(points, 20, 10);
		assertArrayEquals(new float[] {0, 10, 40, -10}, points, 0);
	}

	@Test
	public void rectanglePointsFollowCursorOrderAndKeyDirections() {
		float[] r = {0, 0, 40, 20};
		// 0 E, 1 SE, 2 S, 3 SW, 4 W, 5 NW, 6 N, 7 NE, 8 centre (y grows down the screen)
		float[][] expected = {{40, 10}, {40, 20}, {20, 20}, {0, 20}, {0, 10}, {0, 0}, {20, 0}, {40, 0}, {20, 10}};
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals("index " + i, expected[i], Geometry.getRectanglePoint(r, i), 0);
		// arrow keys: right 0, down 2, left 4, up 6
		int[][] steps = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
		for (int d = 0; d < 4; d++)
			assertArrayEquals(steps[d], new int[] {Geometry.xDelta(2 * d), Geometry.yDelta(2 * d)});
	}

	@Test
	public void inverseTransformUndoesNewTransformation() {
		float[] m = Transformation.newTransformation(2, 2, new float[] {100, 50}, new float[] {5, 0});
		assertFalse(Transformation.isIdentity(m));
		// diagram point (110, 60) lies at 2 * (10, 10) + (5, 0) on the screen
		assertEquals(25, Transformation.transformX(m, 110, 60), 0);
		assertEquals(20, Transformation.transformY(m, 110, 60), 0);
		float[] points = {25, 20, 5, 0};
		// The inverse works in place on x, y pairs, and the screen offset (5, 0) maps back to the
		// diagram origin (100, 50).
		Transformation.inverseTransform(m, points);
		assertArrayEquals(new float[] {110, 60, 100, 50}, points, 1e-4f);
		// A vector ignores the translation and is only divided by the scale: 3 / 2 = 1.5.
		assertEquals(1.5f, Transformation.vectorInverseTransformX(m, 3, 0), 1e-6f);
		assertTrue(Transformation.isIdentity(Transformation.newTransformation(1, 1, new float[2], new float[2])));
	}
}
