/*
 * Paints each feedback displayable alone and checks its bounds, a sample pixel, and that every
 * non-white pixel lies inside the bounds it reports. setUp empties the diagram and fixes the view
 * at scale 2 from (10, 10). A pixel (x, y) therefore covers diagram (x/2 + 10, y/2 + 10) to half a
 * unit further.
 */
package dorrinia.diagrams;

import static dorrinia.diagrams.DiagramFixture.paint;
import static dorrinia.diagrams.DiagramFixture.pixel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorrinia.diagrams.displayable.FeedbackLine;
import dorrinia.diagrams.displayable.FeedbackRectangle;
import dorrinia.diagrams.displayable.IconHandle;
import dorrinia.diagrams.displayable.MessageFeedback;
import dorrinia.geometry.Geometry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The feedback displayables, painted by a controller that shows the diagram at scale 2 from
 * (10, 10): screen = 2 * (diagram - 10).
 */
public class FeedbackDisplayablesTest {
	private static final RGB BLUE = new RGB(0, 0, 255), WHITE = new RGB(255, 255, 255);
	private DiagramFixture f;
	private DiagramController c;

	@Before
	public void setUp() {
		f = new DiagramFixture();
		c = f.controller;
		// With the boxes gone, any non-white pixel belongs to the feedback under test.
		f.diagram.clearElements();
		c.setScaleWindowAndMediumOrigin(2, new float[] {10, 10}, new float[] {0, 0});
	}

	@After
	public void tearDown() {
		f.dispose();
	}

	/**
	 * Paints d alone as a feedback object and checks that what it drew lies within its bounds;
	 * returns the image.
	 */
	private Image paintAlone(Displayable d) {
		// Clearing first drops any feedback the controller already holds.
		c.getFeedbackObjects().clear();
		c.getFeedbackObjects().add(d);
		Image image = paint(f.canvas, 0, 0, 400, 300);
		float[] bounds = new float[4];
		d.getBounds(bounds, c);
		float[] drawn = new float[4];
		Geometry.setNullRectangle(drawn);
		ImageData data = image.getImageData();
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				if (!WHITE.equals(data.palette.getRGB(data.getPixel(x, y))))
					Geometry.rectangleMergeWithRectangle(drawn,
							new float[] {x / 2f + 10, y / 2f + 10, (x + 1) / 2f + 10, (y + 1) / 2f + 10});
		// Fails if nothing was drawn.
		assertTrue(drawn[0] < drawn[2]);
		assertTrue(Geometry.rectangleContainsRectangle(bounds, drawn));
		return image;
	}

	@Test
	public void feedbackLine() {
		FeedbackLine line = new FeedbackLine(new float[] {60, 40});
		line.color = f.display.getSystemColor(SWT.COLOR_BLUE);
		line.lineWidth = 3;
		// Step 1 starts the move and sets the target point. The reported bounds widen the segment
		// by 10 units on every side.
		line.manageMoveOfTargetPoint(new float[] {110, 40}, 1, c);
		float[] bounds = new float[4];
		line.getBounds(bounds, c);
		assertArrayEquals(new float[] {50, 30, 120, 50}, bounds, 0);
		// Pixel (150, 60) is diagram (85, 40), the middle of the line.
		assertEquals(BLUE, pixel(paintAlone(line), 150, 60));
		// Step -1 ends the move and removes the line from the feedback.
		line.manageMoveOfTargetPoint(new float[] {110, 40}, -1, c);
		assertTrue(c.getFeedbackObjects().isEmpty());
	}

	@Test
	public void feedbackRectangle() {
		FeedbackRectangle rectangle = new FeedbackRectangle();
		rectangle.color = f.display.getSystemColor(SWT.COLOR_BLUE);
		rectangle.setRectangle(new float[] {110, 90, 60, 40});
		// Corners given in any order are normalised to min then max.
		assertArrayEquals(new float[] {60, 40, 110, 90}, rectangle.getRectangle(), 0);
		Image image = paintAlone(rectangle);
		// Pixel (100, 110) is diagram (60, 65) on the left edge, while (150, 110) is (85, 65)
		// inside. So only the outline is drawn.
		assertEquals(BLUE, pixel(image, 100, 110));
		assertEquals(WHITE, pixel(image, 150, 110));
	}

	@Test
	public void iconHandle() {
		IconHandle handle = new IconHandle(f.a, Handle.MOVE_BOX, 0, 60, 40, 8, 4, f.icon, "tip");
		// 6 by 6 pixels, centred 8 and 4 pixels from (60, 40): 3 by 3 units round (64, 42)
		float[] bounds = new float[4];
		handle.getBounds(bounds, c);
		assertArrayEquals(new float[] {62.5f, 40.5f, 65.5f, 43.5f}, bounds, 1e-4f);
		assertArrayEquals(new float[] {64, 42}, handle.getPoint(c), 1e-4f);
		// Pixel (108, 64) is diagram (64, 42), the icon's centre.
		assertEquals(BLUE, pixel(paintAlone(handle), 108, 64));
	}

	@Test
	public void messageFeedback() {
		MessageFeedback message = new MessageFeedback(f.a, "hello", 5, 5, true);
		// relative to a's reference point (40, 40): the box starts 15 pixels from (45, 45)
		Image image = paintAlone(message);
		assertEquals(f.display.getSystemColor(SWT.COLOR_INFO_BACKGROUND).getRGB(),
				pixel(image, 87, 88));
	}
}
