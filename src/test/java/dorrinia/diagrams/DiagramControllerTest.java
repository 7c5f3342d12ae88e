/*
 * Each test builds a fresh DiagramFixture and drives its MAIN_VIEW controller by sending SWT
 * events to the canvas, toolbar, menu or scroll bar. It then checks the boxes' rectangles, the
 * fixture log, selection events, zoom and painted pixels. Points given to the helpers are diagram
 * units, and DiagramFixture.send maps them through the controller's current matrix, so they stay
 * right after a zoom. tearDown disposes the shell and icon after every test.
 */
package dorrinia.diagrams;

import static dorrinia.diagrams.DiagramFixture.drag;
import static dorrinia.diagrams.DiagramFixture.paint;
import static dorrinia.diagrams.DiagramFixture.pixel;
import static dorrinia.diagrams.DiagramFixture.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dorrinia.diagrams.displayable.FeedbackRectangle;
import dorrinia.diagrams.displayable.MessageFeedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The diagram-editing jobs through a real DiagramController, driven by SWT events.
 */
public class DiagramControllerTest {
	private DiagramFixture f;
	private DiagramController c;

	@Before
	public void setUp() {
		f = new DiagramFixture();
		c = f.controller;
	}

	@After
	public void tearDown() {
		f.dispose();
	}

	/**
	 * A down and an up at the same point count as a click, not a drag. stateMask carries SHIFT or
	 * CTRL.
	 */
	private void click(float x, float y, int stateMask) {
		send(f.canvas, SWT.MouseDown, c, x, y, stateMask);
		send(f.canvas, SWT.MouseUp, c, x, y, stateMask);
	}

	/**
	 * The event carries only keyCode, with no character or modifiers.
	 */
	private void key(int type, int keyCode) {
		Event e = new Event();
		e.keyCode = keyCode;
		f.canvas.notifyListeners(type, e);
	}

	/**
	 * Sets the selection directly and rebuilds its feedback, so handles exist without any mouse
	 * events.
	 */
	private void select(DiagramFixture.Box box) {
		c.setSelectedElements(Arrays.asList(box));
		c.updateSelectionFeedback();
	}

	/**
	 * The zoom toolbar must exist before item() can search it, since item() matches by tooltip
	 * text.
	 */
	private void createZoomToolbar() {
		c.getToolManager().createZoomToolbar(new CoolBar(f.shell, SWT.FLAT), Arrays.asList(
				c.getZoomInAction(), c.getZoomOutAction(), c.getFitToPageAction(),
				c.getAutoFitToPageAction()), SWT.HORIZONTAL);
	}

	private ToolItem item(String label) {
		for (ToolItem item : c.getToolManager().zoomToolBar.getItems())
			if (label.equals(item.getToolTipText()))
				return item;
		throw new AssertionError(label);
	}

	/** The zoom that fits the padded bounds of the three boxes, (4, 4)-(996, 796), in the canvas. */
	private float fitZoom() {
		// 992 and 792 are the padded bounds' width and height. For a 400 by 300 client area this
		// would be min(0.403, 0.379) = 0.379.
		return Math.min(f.canvas.getClientArea().width / 992f, f.canvas.getClientArea().height / 792f);
	}

	@Test
	public void paintDrawsTheElementsInTheDamagedAreaThenTheFeedback() {
		c.modifyZoom("200%");
		select(f.a);
		// At zoom 2 the damaged area reaches diagram x 120. It covers a (40 to 100) but not b (140
		// to 200), so only a is displayed.
		Image image = paint(f.canvas, 0, 0, 240, 300);
		assertEquals(1, f.a.displays);
		assertEquals(0, f.b.displays);
		// Pixel (150, 150) is diagram (75, 75), inside a.
		assertEquals(new RGB(255, 0, 0), pixel(image, 150, 150));
		// handle 0 of a, at (100, 70), over a's border
		assertEquals(new RGB(0, 0, 255), pixel(image, 200, 140));
		// Pixel (30, 30) is diagram (15, 15), outside every box.
		assertEquals(new RGB(255, 255, 255), pixel(image, 30, 30));
		image.dispose();
	}

	@Test
	public void clickShiftClickAndLassoSelect() {
		List<List<?>> events = new ArrayList<>();
		c.addPropertyChangeListener(ev -> {
			if (DiagramController.SELECTION_PROPERTY.equals(ev.getPropertyName()))
				events.add(new ArrayList<>((List<?>) ev.getNewValue()));
		});
		click(70, 70, 0);
		click(170, 70, SWT.SHIFT);
		assertSame(f.b, c.getPrimarySelection());
		// 16 is eight handles for each of the two selected boxes.
		assertEquals(16, c.getFeedbackObjects().size());
		// CTRL toggles a out of the selection, leaving b.
		click(70, 70, SWT.CTRL);
		click(300, 200, 0);
		// The lasso from x 20 to 150 reaches b, which starts at x 140, so it selects a and b.
		drag(c, f.canvas, new float[] {20, 20}, new float[] {150, 60}, 0);
		// A shift-lasso over a alone toggles a out of [a, b], as the expected events show.
		drag(c, f.canvas, new float[] {20, 20}, new float[] {60, 60}, SWT.SHIFT);
		// One event for each change of selection, each holding a copy of the new list.
		assertEquals(Arrays.asList(Arrays.asList(f.a), Arrays.asList(f.a, f.b), Arrays.asList(f.b),
				Arrays.asList(), Arrays.asList(f.a, f.b), Arrays.asList(f.b)), events);
		// Eight feedback objects remain, which are b's handles.
		assertEquals(8, c.getFeedbackObjects().size());
	}

	@Test
	public void draggingMovesAnElementAndAHandleTheLastStepThroughTheExecuter() {
		drag(c, f.canvas, new float[] {50, 50}, new float[] {95, 73}, 0);
		// a's reference point (40, 40) moved by (45, 23) is (85, 63). The 20-unit grid snaps it to
		// (80, 60).
		assertArrayEquals(new float[] {80, 60, 140, 120}, f.a.rect, 0);
		// the south-east handle now lies at (140, 120)
		drag(c, f.canvas, new float[] {140, 120}, new float[] {181, 158}, 0);
		// The handle dragged to (181, 158) snaps to (180, 160), the new south-east corner.
		assertArrayEquals(new float[] {80, 60, 180, 160}, f.a.rect, 0);
		f.diagramActions.add(f.action("Open", 1));
		Event e = new Event();
		e.x = 100;
		e.y = 100;
		// count 2 makes this a double click. The logs show that it calls click on the box, then
		// runs the style 1 diagram action through the executer. At zoom 1 screen (100, 100) is
		// diagram (100, 100), inside a's new bounds.
		e.count = 2;
		f.canvas.notifyListeners(SWT.MouseDown, e);
		f.canvas.notifyListeners(SWT.MouseUp, e);
		// Each drag logs step 1 on its first move and step 2 on the middle one. Its final step -1
		// runs inside the Move action handed to the executer.
		List<String> drag = Arrays.asList("move 1", "move 2", "action Move", "move -1");
		List<String> expected = new ArrayList<>(drag);
		expected.addAll(drag);
		expected.addAll(Arrays.asList("action Move", "click", "action Open", "run Open"));
		assertEquals(expected, f.log);
	}

	@Test
	public void anArrowKeyMovesTheSelectionOneGridCell() {
		select(f.a);
		c.setKeyboardMoving(true);
		key(SWT.KeyDown, SWT.ARROW_RIGHT);
		key(SWT.KeyUp, SWT.ARROW_RIGHT);
		// One grid cell is 20 units, so a's x runs from 40 to 60.
		assertArrayEquals(new float[] {60, 40, 120, 100}, f.a.rect, 0);
		assertEquals(Arrays.asList("move 1", "action Move", "move -1"), f.log);
		c.setKeyboardMoving(false);
		key(SWT.KeyDown, SWT.ARROW_DOWN);
		// With keyboard moving off the arrow does nothing, and y stays 40.
		assertEquals(40, f.a.rect[1], 0);
		c.setKeyboardMoving(true);
		key(SWT.KeyDown, SWT.ARROW_DOWN);
		assertEquals(60, f.a.rect[1], 0);
	}

	@Test
	public void zoomInOutFitToPageAndATypedPercentage() {
		createZoomToolbar();
		item("Zoom In").notifyListeners(SWT.Selection, new Event());
		assertEquals(1.25f, c.getZoom(), 1e-6);
		assertEquals("125%", c.getToolManager().zoomCombo.getText());
		item("Zoom Out").notifyListeners(SWT.Selection, new Event());
		assertEquals(1f, c.getZoom(), 1e-6);
		// Fit To Page, the first entry after the presets, runs through the executer
		c.getToolManager().zoomCombo.select(10);
		c.getToolManager().zoomCombo.notifyListeners(SWT.Selection, new Event());
		assertEquals(fitZoom(), c.getZoom(), 1e-6);
		// Fitting also scrolls the view to the padded bounds' left edge, x 4.
		assertEquals(4, c.getVisibleAreaBounds()[0], 1e-3);
		assertEquals(Arrays.asList("action Fit To Page"), f.log);
		c.getToolManager().zoomCombo.setText("150");
		Event enter = new Event();
		enter.character = SWT.CR;
		// A number typed without % and confirmed with Enter sets the zoom to that percentage.
		c.getToolManager().zoomCombo.notifyListeners(SWT.KeyDown, enter);
		assertEquals(1.5f, c.getZoom(), 1e-6);
	}

	@Test
	public void scrollbarsFollowTheZoomAndMoveTheView() {
		c.modifyZoom("200%");
		ScrollBar h = f.canvas.getHorizontalBar();
		// At zoom 2 the thumb is half the client width, which is the visible width in diagram
		// units.
		assertEquals(Math.round(f.canvas.getClientArea().width / 2f), h.getThumb());
		// The bar's maximum is the padded right edge, 996.
		assertEquals(996, h.getMaximum());
		h.setSelection(300);
		h.notifyListeners(SWT.Selection, new Event());
		assertEquals(300, c.getVisibleAreaBounds()[0], 1e-3);
		// A selection of 300 shows the view from x 300, and the bar then reads 296.
		assertEquals(296, h.getSelection());
		// Shift+wheel down scrolls one increment right, from where the view is
		Event wheel = new Event();
		wheel.stateMask = SWT.SHIFT;
		// A negative count with SHIFT scrolls right by one increment.
		wheel.count = -3;
		f.canvas.notifyListeners(SWT.MouseWheel, wheel);
		assertEquals(300 + h.getIncrement(), c.getVisibleAreaBounds()[0], 1e-3);
	}

	@Test
	public void theOutlineShowsTheMainViewAndDraggingItScrollsTheMainView() {
		Canvas outlineCanvas = new Canvas(f.shell, SWT.NONE);
		outlineCanvas.setBounds(0, 300, 200, 160);
		DiagramController outline = f.controller(DisplayingContext.OUTLINE_VIEW, outlineCanvas);
		c.addPropertyChangeListener(outline);
		// Listening in both directions keeps each view following the other.
		outline.addPropertyChangeListener(c);
		paint(outlineCanvas, 0, 0, 200, 160).dispose();
		c.modifyZoom("200%");
		FeedbackRectangle window = outline.getFeedbackObject(FeedbackRectangle.class);
		// The outline's feedback rectangle equals the main view's visible bounds.
		assertArrayEquals(c.getVisibleAreaBounds(), window.getRectangle(), 1e-3f);
		float[] r = window.getRectangle();
		drag(outline, outlineCanvas, new float[] {(r[0] + r[2]) / 2, (r[1] + r[3]) / 2},
				new float[] {500, 400}, 0);
		float[] visible = c.getVisibleAreaBounds();
		assertArrayEquals(visible, window.getRectangle(), 1e-3f);
		// Dragging the window's centre to (500, 400) centres the main view there, within 3 units
		// of rounding.
		assertEquals(500, (visible[0] + visible[2]) / 2, 3);
		assertEquals(400, (visible[1] + visible[3]) / 2, 3);
	}

	@Test
	public void hoverFeedbackAndTheCursorOverAHandle() {
		send(f.canvas, SWT.MouseMove, c, 70, 70, 0);
		// Moving over a adds its hover message, and moving off it removes the message.
		assertNotNull(c.getFeedbackObject(MessageFeedback.class));
		send(f.canvas, SWT.MouseMove, c, 300, 200, 0);
		assertNull(c.getFeedbackObject(MessageFeedback.class));
		select(f.a);
		// (100, 100) is a's handle at the bottom-right corner, which sets the diagonal resize
		// cursor.
		send(f.canvas, SWT.MouseMove, c, 100, 100, 0);
		assertSame(f.display.getSystemCursor(SWT.CURSOR_SIZENWSE), f.canvas.getCursor());
	}

	@Test
	public void aToolTipRequestFindsTheHandlesText() {
		select(f.a);
		// (40, 70) is the middle of a's left side, where the handle with tooltip "a4" lies.
		// Hovering there opens one balloon shell holding a Label.
		send(f.canvas, SWT.MouseHover, c, 40, 70, 0);
		Shell[] balloons = f.shell.getShells();
		assertEquals(1, balloons.length);
		assertEquals("a4", ((Label) balloons[0].getChildren()[0]).getText());
	}

	@Test
	public void fitToPageIsDisabledInTheToolbarUnderAutoFit() {
		createZoomToolbar();
		assertTrue(item("Fit To Page").getEnabled());
		item("AutoFit").notifyListeners(SWT.Selection, new Event());
		assertTrue(item("AutoFit").getSelection());
		// AutoFit zooms to fit at once and disables Fit To Page while it is on.
		assertFalse(item("Fit To Page").getEnabled());
		assertEquals(fitZoom(), c.getZoom(), 1e-6);
	}

	@Test
	public void theContextMenuListsOnlyStyleOneActions() {
		f.diagramActions.add(f.action("Export", 1));
		f.diagramActions.add(f.action("Tool", 4));
		Menu menu = f.canvas.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem[] items = menu.getItems();
		// Only the style 1 action reaches the menu, and selecting it runs through the executer.
		assertEquals(1, items.length);
		assertEquals("Export", items[0].getText());
		items[0].notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("action Export", "run Export"), f.log);
	}
}
