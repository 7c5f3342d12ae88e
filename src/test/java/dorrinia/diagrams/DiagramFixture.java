/*
 * Builds the SWT scene shared by the diagram tests. It keeps one log that the boxes, the action
 * executer and the stub actions all append to, so tests can compare the order of moves, clicks and
 * actions. The static helpers map diagram points to screen events through a controller's current
 * matrix, synthesise drags, paint a control into an off-screen image and read pixels back. Box
 * elements offer hit testing, eight handles and grid-snapped moves on a mutable rect that tests
 * read directly. dispose must run after each test.
 */
package dorrinia.diagrams;

import dorrinia.actions.Action;
import dorrinia.diagrams.displayable.IconHandle;
import dorrinia.diagrams.displayable.MessageFeedback;
import dorrinia.geometry.Geometry;
import dorrinia.geometry.Transformation;
import dorrinia.graphics.DrawingKit;
import dorrinia.graphics.GC;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Shared fixture of the diagram tests: a Shell with a scrolling Canvas, a MAIN_VIEW controller on
 * a diagram of three red boxes (the last far away), and an action executer that logs and runs.
 */
class DiagramFixture {
	final Display display = Display.getDefault();
	final Shell shell = new Shell(display);
	final Canvas canvas = new Canvas(shell, SWT.H_SCROLL | SWT.V_SCROLL);
	/** What happened, in order: "move STEP", "click", "action LABEL". */
	final List<String> log = new ArrayList<>();
	final List<Action> diagramActions = new ArrayList<>();
	final TestDiagram diagram = new TestDiagram();
	/**
	 * far sets the diagram bounds to (40, 40)-(960, 760). The tests' padded bounds (4, 4)-(996,
	 * 796) are these bounds widened by 36 on each side.
	 */
	final Box a = new Box("a", 40, 40, 100, 100), b = new Box("b", 140, 40, 200, 100),
			far = new Box("far", 900, 700, 960, 760);
	final Image icon = new Image(display, 6, 6);
	final DiagramController controller;

	DiagramFixture() {
		// A fixed canvas size keeps the zoom, fit and scroll arithmetic in the tests predictable.
		canvas.setBounds(0, 0, 400, 300);
		shell.setSize(500, 400);
		diagram.build();
		// Every handle draws this icon, so painted handles show as blue pixels.
		org.eclipse.swt.graphics.GC g = new org.eclipse.swt.graphics.GC(icon);
		g.setBackground(display.getSystemColor(SWT.COLOR_BLUE));
		g.fillRectangle(0, 0, 6, 6);
		g.dispose();
		controller = controller(DisplayingContext.MAIN_VIEW, canvas);
	}

	DiagramController controller(int kind, Canvas control) {
		DiagramController c = new DiagramController(diagram, kind, 1, control);
		// The executer logs "action LABEL" before running the action, so the log shows the action
		// ahead of anything its run adds.
		c.setActionExecuter(action -> {
			log.add("action " + action.getLabel());
			action.run();
		});
		return c;
	}

	/** An action of the given style that logs "run LABEL". */
	Action action(String label, int style) {
		return new Action.Stub(label, null, style) {
			@Override
			public void run() {
				log.add("run " + label);
			}
		};
	}

	void dispose() {
		// Disposing the shell disposes the canvases and balloon shells under it, and the icon is
		// freed separately.
		shell.dispose();
		icon.dispose();
	}

	/** Sends a mouse event of type to control, at the screen point of diagram point (x, y). */
	static void send(Control control, int type, DiagramController c, float x, float y, int stateMask) {
		Event e = new Event();
		float[] m = c.getTransformationMatrix();
		// Rounds the mapped point to the nearest pixel. At zoom 2 with no scroll, diagram (70, 70)
		// becomes (140, 140). Every event is button 1 with count 1.
		e.x = Math.round(Transformation.transformX(m, x, y));
		e.y = Math.round(Transformation.transformY(m, x, y));
		e.button = 1;
		e.count = 1;
		e.stateMask = stateMask;
		control.notifyListeners(type, e);
	}

	/** Mouse down at from, two moves to to, mouse up, with the keys of stateMask held. */
	static void drag(DiagramController c, Control control, float[] from, float[] to, int stateMask) {
		send(control, SWT.MouseDown, c, from[0], from[1], stateMask);
		// The moves and the up carry BUTTON1, as during a real drag.
		int held = stateMask | SWT.BUTTON1;
		// The move to the midpoint gives each drag a middle step, which the boxes log as step 2.
		send(control, SWT.MouseMove, c, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2, held);
		send(control, SWT.MouseMove, c, to[0], to[1], held);
		send(control, SWT.MouseUp, c, to[0], to[1], held);
	}

	/** Paints control into a new image through its paint listeners, clipped to the given area. */
	static Image paint(Control control, int x, int y, int width, int height) {
		// The image is always 400 by 300. The clip limits what is drawn, and the event's area
		// tells listeners what is damaged.
		Image image = new Image(control.getDisplay(), 400, 300);
		org.eclipse.swt.graphics.GC g = new org.eclipse.swt.graphics.GC(image);
		g.setClipping(x, y, width, height);
		Event e = new Event();
		e.gc = g;
		e.x = x; e.y = y; e.width = width; e.height = height;
		control.notifyListeners(SWT.Paint, e);
		// The GC is released before the image is handed back for reading.
		g.dispose();
		return image;
	}

	static RGB pixel(Image image, int x, int y) {
		ImageData data = image.getImageData();
		// Pixel values go through the palette, so direct and indexed image data both give an RGB.
		return data.palette.getRGB(data.getPixel(x, y));
	}

	class TestDiagram extends Diagram {
		@Override
		public Object getModel() {
			return "test";
		}

		@Override
		public void build() {
			addElement(a);
			addElement(b);
			addElement(far);
		}

		@Override
		public List<Action> getActions(EditingContext ec) {
			// Returns the live list, so actions added by a test after setup still appear.
			return diagramActions;
		}
	}

	/**
	 * A red box: the mouse moves it by its top-left corner, handle 1 (south-east) resizes it, both
	 * snapped to the grid. Its hover feedback is a MessageFeedback with its name.
	 */
	class Box extends Element.Stub {
		final String name;
		final float[] rect;
		/**
		 * Counts display calls, so tests can tell which boxes a paint reached.
		 */
		int displays;

		Box(String name, float x1, float y1, float x2, float y2) {
			this.name = name;
			this.rect = new float[] {x1, y1, x2, y2};
		}

		@Override
		public Object getModel() {
			return name;
		}

		@Override
		public float[] getReferencePoint() {
			// The top-left corner is the point that move places at the snapped position.
			return new float[] {rect[0], rect[1]};
		}

		@Override
		public void getBounds(float[] result, DisplayingContext dc) {
			Geometry.copyPoints(rect, result);
		}

		@Override
		public void display(GC gc, DisplayingContext dc) {
			displays++;
			gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
			DrawingKit.drawRectangle(gc, rect, false);
		}

		@Override
		public void hitTesting(float[] pt, float[] selection, int type, List<Element> result,
				EditingContext ec) {
			// A non-null pt is a point hit that needs containment. A null pt is a lasso, which
			// needs intersection with selection.
			if (pt != null ? Geometry.rectangleContainsPoint(rect, pt)
					: Geometry.rectangleIntersectsRectangle(rect, selection))
				result.add(this);
		}

		@Override
		public void getSelectionFeedback(int type, List<Displayable> result, EditingContext ec) {
			// The message feedback is added only on hover enter, ahead of whatever the superclass
			// adds.
			if (type == EditingContext.TYPE_HOVER_ENTER)
				result.add(new MessageFeedback(this, name, 0, -40, true));
			super.getSelectionFeedback(type, result, ec);
		}

		@Override
		public List<Handle> getHandles(EditingContext ec) {
			List<Handle> handles = new ArrayList<>();
			// Handle i sits at Geometry.getRectanglePoint(rect, i). Its tooltip is the name plus
			// i, such as "a4".
			for (int i = 0; i < 8; i++) {
				float[] p = Geometry.getRectanglePoint(rect, i);
				handles.add(new IconHandle(this, Handle.MOVE_BOX, i, p[0], p[1], 0, 0, icon, name + i));
			}
			return handles;
		}

		@Override
		public void click(Handle handle, float[] mousePt, EditingContext ec) {
			log.add("click");
		}

		@Override
		public void move(Handle handle, float[] pt, int step, EditingContext ec) {
			log.add("move " + step);
			// Snapping works on a copy, so the caller's point is not changed.
			float[] p = pt.clone();
			ec.applyGrid(p);
			// A null handle moves the whole box so its top-left lands on the snapped point. Handle
			// 1 moves only the bottom-right corner, and other handles log but change nothing. For
			// example, pt (85, 63) snaps to (80, 60) and shifts a by (40, 20).
			if (handle == null)
				Geometry.translatePointsBy(rect, p[0] - rect[0], p[1] - rect[1]);
			else if (handle.getIndex() == 1) {
				rect[2] = p[0];
				rect[3] = p[1];
			}
			// Tells the diagram that its bounds changed after the move.
			ec.getDiagram().invalidateBounds();
		}
	}
}
