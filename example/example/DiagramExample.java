/*
 * Builds a demo window with four boxes that can be moved and resized, shown in a scrolling main
 * view and in a small outline view of the same diagram. Box holds a model rectangle. BoxDiagram
 * turns each Box into a BoxElement in build and offers export actions. BoxElement draws, hit-tests
 * and moves its Box by writing straight into the Box's bounds array, and BoxHandle places a resize
 * square at each of eight border points. main fills the boxes and calls build before creating the
 * controllers, then gives both controllers one executer and registers each as the other's listener
 * before the SWT event loop starts.
 */
package example;

import dorrinia.actions.Action;
import dorrinia.actions.ActionExecuter;
import dorrinia.diagrams.CodeSnippets;
import dorrinia.diagrams.Diagram;
import dorrinia.diagrams.DiagramController;
import dorrinia.diagrams.Displayable;
import dorrinia.diagrams.DisplayingContext;
import dorrinia.diagrams.EditingContext;
import dorrinia.diagrams.Element;
import dorrinia.diagrams.Handle;
import dorrinia.diagrams.displayable.MessageFeedback;
import dorrinia.geometry.Geometry;
import dorrinia.geometry.Transformation;
import dorrinia.graphics.DrawingKit;
import dorrinia.graphics.GC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A caller of the library: a few named boxes in a main view with toolbars and an outline.
 */
public class DiagramExample {

	/** The plain model: a name and a rectangle {x1, y1, x2, y2}. */
	static class Box {
		String name;
		/**
		 * This array is edited in place by BoxElement.move, so the element that wraps the Box sees
		 * each change without copying it.
		 */
		float[] bounds;

		Box(String name, float x, float y) {
			this.name = name;
			// Every box starts 120 by 60 with its top-left at (x, y), so Box("Alpha", 40, 40) gets
			// {40, 40, 160, 100}.
			this.bounds = new float[] { x, y, x + 120, y + 60 };
		}
	}

	static class BoxDiagram extends Diagram {
		/**
		 * Only build reads this list, so a box added here takes effect at the next build.
		 */
		List<Box> boxes = new ArrayList<>();

		public Object getModel() {
			return boxes;
		}

		public void build() {
			// Clearing first means build can run again after the list changes without leaving
			// duplicate elements.
			clearElements();
			for (Box box : boxes)
				addElement(new BoxElement(box));
			invalidateBounds();
		}

		// style 5: in the context menu (1) and the selection-dependent toolbar (4)
		public List<Action> getActions(EditingContext ec) {
			// Style 5 is bits 1 and 4. The Stub's execution model 1 sends run through an
			// ActionExecuter rather than calling it directly.
			return Arrays.asList(new Action.Stub("Export PNG", null, 5) {
				public void run() {
					CodeSnippets.exportToImageDialog(BoxDiagram.this, "diagram.png", 1, SWT.IMAGE_PNG);
				}
			}, new Action.Stub("Export SVG", null, 5) {
				public void run() {
					// With 96 units per inch, Exporters.exportToSVG uses a scale of 96 / 96 = 1.
					CodeSnippets.exportToSVGDialog(BoxDiagram.this, "diagram.svg", 96, "Boxes", "Example diagram");
				}
			});
		}
	}

	static class BoxElement extends Element.Stub {
		final Box box;

		BoxElement(Box box) {
			this.box = box;
		}

		public Object getModel() {
			return box;
		}

		public float[] getReferencePoint() {
			return new float[] { box.bounds[0], box.bounds[1] };
		}

		public void getBounds(float[] result, DisplayingContext dc) {
			// The result array must hold four floats. Alpha's {40, 40, 160, 100} comes out as {38,
			// 38, 162, 102}.
			Geometry.copyPoints(box.bounds, result);
			Geometry.expandRectangle(result, 2, 2);
		}

		public void display(GC gc, DisplayingContext dc) {
			DrawingKit.drawRectangle(gc, box.bounds, false);
			// Index 8 is the centre, (100, 70) for Alpha. Align 8 centres the text's own box on
			// that point.
			float[] centre = Geometry.getRectanglePoint(box.bounds, 8);
			DrawingKit.drawStringAligned(gc, box.name, centre[0], centre[1], 8);
		}

		// every type: click and lasso (0), hover (1 and 2)
		public void hitTesting(float[] mousePt, float[] selectionRect, int type, List<Element> result, EditingContext ec) {
			// Only the selection rectangle is tested. The test is inclusive, so touching edges
			// count as a hit.
			if (Geometry.rectangleIntersectsRectangle(box.bounds, selectionRect))
				result.add(this);
		}

		public void getSelectionFeedback(int type, List<Displayable> result, EditingContext ec) {
			if (type == EditingContext.TYPE_HOVER_ENTER)
				result.add(new MessageFeedback(this, box.name, 0, box.bounds[3] - box.bounds[1], true));
			else
				super.getSelectionFeedback(type, result, ec);
		}

		public List<Handle> getHandles(EditingContext ec) {
			List<Handle> handles = new ArrayList<>();
			// Indices 0 to 7 follow Geometry.getRectanglePoint: east middle, south-east, south,
			// south-west, west, north-west, north, north-east.
			for (int i = 0; i < 8; i++)
				handles.add(new BoxHandle(this, i));
			return handles;
		}

		// without a handle the reference point goes to pt; a handle moves its sides of the box
		public void move(Handle handle, float[] pt, int step, EditingContext ec) {
			// Gridding a copy leaves the caller's pt unchanged.
			float[] p = Geometry.copyPoints(pt);
			ec.applyGrid(p);
			// The element is invalidated once here with its old bounds and once at the end with
			// its new ones.
			ec.invalidate(this);
			float[] b = box.bounds;
			if (handle == null)
				Geometry.translatePointsBy(b, p[0] - b[0], p[1] - b[1]);
			else {
				int i = handle.getIndex();
				// Each handle sets the sides it owns: east for 0, 1 and 7, west for 3 to 5, south
				// for 1 to 3, and north for 5 to 7. Dragging handle 1 to (200, 130) turns {40, 40,
				// 160, 100} into {40, 40, 200, 130}.
				if (i <= 1 || i == 7) b[2] = p[0];
				if (i >= 3 && i <= 5) b[0] = p[0];
				if (i >= 1 && i <= 3) b[3] = p[1];
				if (i >= 5) b[1] = p[1];
			}
			ec.getDiagram().invalidateBounds();
			ec.invalidate(this);
		}

		// the diagram's actions are offered only while nothing is selected
		public List<Action> getActions(EditingContext ec) {
			return new ArrayList<>();
		}

		public boolean toolTipRequest(float[] mousePt, EditingContext ec) {
			// For the initial Alpha box this reads "Alpha: 120 x 60".
			ec.showBalloon(box.name + ": " + Math.round(box.bounds[2] - box.bounds[0]) + " x " + Math.round(box.bounds[3] - box.bounds[1]));
			return true;
		}
	}

	/** A small square at one of the eight border points (Geometry.getRectanglePoint order). */
	static class BoxHandle extends Handle.Stub {
		BoxHandle(BoxElement element, int index) {
			this.element = element;
			this.type = MOVE_BOX;
			this.index = index;
			// The point is copied into x and y once, so the handle does not follow later edits to
			// the box.
			float[] point = Geometry.getRectanglePoint(element.box.bounds, index);
			this.x = point[0];
			this.y = point[1];
			this.screenWidth = 7;
			this.screenHeight = 7;
			this.toolTipText = "Resize " + element.box.name;
		}

		// feedback is drawn in control pixels
		public void display(GC gc, DisplayingContext dc) {
			// This maps the diagram point to control pixels, so the square keeps its size at any
			// zoom. With scale 2 and no offset, (160, 100) becomes (320, 200), and the square
			// covers x 317 to 323.
			float[] m = dc.getTransformationMatrix();
			gc.setBackground(dc.getResources().getSystemColor(SWT.COLOR_BLACK));
			gc.fillRectangle(Math.round(Transformation.transformX(m, x, y)) - 3, Math.round(Transformation.transformY(m, x, y)) - 3, 7, 7);
		}
	}

	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Diagram example");
		shell.setLayout(new GridLayout(2, false));
		CoolBar coolBar = new CoolBar(shell, SWT.FLAT);
		coolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		Canvas canvas = new Canvas(shell, SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Canvas outlineCanvas = new Canvas(shell, SWT.BORDER | SWT.DOUBLE_BUFFERED);
		GridData outlineData = new GridData(SWT.FILL, SWT.TOP, false, false);
		outlineData.widthHint = 200;
		outlineData.heightHint = 150;
		outlineCanvas.setLayoutData(outlineData);

		BoxDiagram diagram = new BoxDiagram();
		diagram.boxes.add(new Box("Alpha", 40, 40));
		diagram.boxes.add(new Box("Beta", 240, 120));
		diagram.boxes.add(new Box("Gamma", 80, 260));
		// This box lies far outside the first 900 by 600 window, so the main view has somewhere to
		// scroll.
		diagram.boxes.add(new Box("Far away", 1400, 1000));
		// build must run after the boxes are added, because elements exist only for boxes present
		// at build time.
		diagram.build();

		final DiagramController main = new DiagramController(diagram, DisplayingContext.MAIN_VIEW, 1, canvas);
		DiagramController outline = new DiagramController(diagram, DisplayingContext.OUTLINE_VIEW, 1, outlineCanvas);
		main.addPropertyChangeListener(outline);
		outline.addPropertyChangeListener(main);
		// after each change that went through the executer: scrollbars, and the outline by its event
		ActionExecuter executer = new ActionExecuter() {
			public void executeAction(Action action) {
				// The action runs first so that the indicators reflect its result.
				action.run();
				main.updateZoomScrollIndicators();
			}
		};
		// One executer is shared, so an action started from either view updates the main view's
		// scroll indicators.
		main.setActionExecuter(executer);
		outline.setActionExecuter(executer);
		main.setKeyboardMoving(true);

		main.getToolManager().createZoomToolbar(coolBar, Arrays.asList(main.getZoomInAction(), main.getZoomOutAction(),
				main.getFitToPageAction(), main.getAutoFitToPageAction(), main.getShowGridAction(), main.getSnapToGridAction()),
				SWT.HORIZONTAL);
		main.getToolManager().createSelectionDependentToolbar(coolBar, SWT.HORIZONTAL);

		shell.setSize(900, 600);
		shell.open();
		// This is the SWT loop: it dispatches events and sleeps when none are pending until the
		// shell closes, and only then disposes the display.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		display.dispose();
	}
}
