/*
 * Connects a Diagram to an SWT Control and turns mouse, wheel, key, scroll and resize events into
 * zooming, scrolling, selection, hover feedback, lasso selection and dragging of elements or
 * handles. Mouse and tooltip positions are converted from control pixels to diagram coordinates
 * with transformationMatrix, which must be rebuilt through updateTransformationMatrix, usually via
 * zoomOrScrollChanged, whenever zoom, scale, windowOrigin or mediumOrigin change. Redraw requests
 * go through invalidateRectangle, which accumulates a damaged area that the paint listener empties
 * after painting the elements and then the feedbackObjects list. A drag advances movingStepIndex
 * from 0 on mouse down, through 1, 2, ... on moves, to -1 on release, and the final step runs
 * through the ActionExecuter. A controller of kind OUTLINE_VIEW exchanges PropertyChangeEvents
 * with a MAIN_VIEW controller to show and move that view's visible area.
 */
package dorrinia.diagrams;

import dorrinia.SwtResources;
import dorrinia.ToolTipHandler;
import dorrinia.actions.Action;
import dorrinia.actions.ActionExecuter;
import dorrinia.diagrams.displayable.FeedbackRectangle;
import dorrinia.geometry.Geometry;
import dorrinia.geometry.Transformation;
import dorrinia.graphics.DrawingKit;
import dorrinia.graphics.GC;
import dorrinia.graphics.SWTGC;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Activates one {@link Diagram} inside a {@link Control} through the tools
 * of its {@link ToolManager}.
 */
public class DiagramController implements EditingContext, PropertyChangeListener
{
	/**
	 * Field initializers run before this body in textual order, so an override of
	 * createToolManager runs while diagram, scale, destinationKind, propertyChangeSupport and
	 * every field declared after toolManager still hold Java defaults. The matrix is built before
	 * initControl so the listeners attached there can convert coordinates at once. A null control
	 * leaves the controller without listeners until initControl is called.
	 */
	public DiagramController(Diagram diagram, int destinationKind, float scale,
			Control control) {
		this.diagram = diagram;
		this.destinationKind = destinationKind;
		this.scale = scale;
		// SwtResources are shared per resources class; this acquisition is balanced by
		// releaseSharedInstance in dispose, which runs when the control is disposed.
		this.swtResources = SwtResources.getSharedInstance(
				diagram.getSwtResourcesClass());
		this.updateTransformationMatrix();
		this.initControl(control);  // can be null
	}
	
	protected Diagram diagram;
	protected Control control;
	protected SwtResources swtResources;
	
	/**
	 * Flag for debugging. 
	 * If true, every {@link Element#getBounds(float[], EditingContext)} of the
	 * selected elements is displayed as a rectangle. 
	 */
	public static boolean DEBUG_ELEMENT_BOUNDS = false;

	/**
	 * Flag for debugging. 
	 * If true, every {@link Displayable#getBounds(float[], EditingContext)} for
	 * elements of {@link #getFeedbackObjects()} is displayed as a rectangle. 
	 */
	public static boolean DEBUG_FEEDBACK_BOUNDS = false;

	@Override
	public Diagram getDiagram() {
		return diagram;
	}
	
	@Override
	public Control getControl() {
		return control;
	}
	
	/**
	 * To be called when no control is supplied in the constructor.
	 */
	public void initControl(Control control) {
		// Each call with a non-null control attaches a new set of listeners to it; a null control
		// only clears the field.
		this.control = control;
		if (control != null) {
			addPaintListener();
			// specific listeners
			this.addMouseListener();
			this.addMouseMoveListener();
			addToolTipListeners();
			addMiscListeners();
			// Scroll bar listeners exist only for Scrollable controls; for other controls
			// updateScrollBars does nothing.
			if (control instanceof Scrollable)
				addScrollListeners((Scrollable)control);
			addZoomWheelListener();
			// context menu
			if (destinationKind == MAIN_VIEW) {
				// Only the main view gets a context menu, filled by the ToolManager.
				Menu menu = new Menu(control);
				toolManager.addMenuListener(menu, 1);
				control.setMenu(menu);
			}
		}
	}

	@Override
	public SwtResources getResources() {
		return swtResources;
	}

	/**
	 * Can be overridden to return a {@link ToolManager} subclass.
	 */
	protected ToolManager createToolManager() {
		// Called from a field initializer before the constructor body, so an override must not
		// rely on constructor arguments.
		return new ToolManager(this);
	}

	public ToolManager getToolManager() {
		return toolManager;
	}

	// Toolmanager (does not depends of the control, so it can be created now)
	protected ToolManager toolManager = createToolManager();
	/**
	 * True between mouse down and mouse up; while true, mouse moves drive a drag and arrow keys
	 * are ignored.
	 */
	protected boolean mouseMove = false;
	
	/**
	 * Property change support for listeners of this controller.
	 */
	protected PropertyChangeSupport propertyChangeSupport =
			new PropertyChangeSupport(this);
    
	/**
	 * The property that fires when the {@link #getSelectedElements()} change.
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 */
	public final static String SELECTION_PROPERTY = "selection";

	/**
	 * The property that fires when {@link #zoom} or {@link #windowOrigin} change.
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 */
	public final static String ZOOM_SCROLL_PROPERTY = "zoomOrScroll";

	/**
	 * The property that fires when the outline window
	 * {@link FeedbackRectangle} has been moved. 
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 */
	public final static String OUTLINE_WINDOW_PROPERTY = "outlineWindow";

	/**
	 * Procedure for adding to {@link #propertyChangeSupport}.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Procedure for removing from {@link #propertyChangeSupport}.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	// ---------------------------------------------------------------------------------------------
	// Display (painting)
	
	protected int destinationKind = MAIN_VIEW;
	/**
	 * Constant factor multiplied with zoom to form the matrix scale; zoom 2 with scale 0.5 gives
	 * an overall factor of 1.
	 */
	protected float scale;
	/**
	 * Passed with windowOrigin to Transformation.newTransformation; only
	 * setScaleWindowAndMediumOrigin changes it.
	 */
	protected float[] mediumOrigin = {0.0f, 0.0f};
	/**
	 * Counts paint events so the first paint can refresh the zoom toolbar, scroll bars and
	 * listeners once.
	 */
	protected int paintCounter = 0; 
	/**
	 * Displayables drawn over the elements in list order; managed selection, hover and permanent
	 * feedback is added and removed here by updateManagedFeedback, while objects such as the
	 * outline FeedbackRectangle are added directly.
	 */
	protected List<Displayable> feedbackObjects = new ArrayList<>();
	
	@Override
	public int getDestinationKind() {
		return destinationKind;
	}
	
	/**
	 * Adds a {@link PaintListener} that paints feedback objects and call
	 * for {@link #diagram} to be displayed.
	 */
	protected void addPaintListener() {
		control.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent ev) {
				paintCounter++;
				// On the first paint the zoom toolbar, scroll bars and ZOOM_SCROLL listeners are
				// refreshed.
				if (paintCounter == 1)
					updateZoomScrollIndicators();
				// An outline view shows the whole diagram, so it refits zoom and origin on each
				// paint and then rebuilds the matrix before anything uses it.
				if (destinationKind == OUTLINE_VIEW) {
					setFitToPageZoom(); // does not call updateTransformationMatrix()
					updateTransformationMatrix();
				}
				//
				GC gc = new SWTGC(ev.gc);
				initializeGcTransform(gc);
				//
				EditingContext context = DiagramController.this; 
				diagram.initializeGc(gc, context);
				diagram.displayBackground(gc, context);
				//
				if (DEBUG_ELEMENT_BOUNDS) {
					for (Element element : selectedElementList) { 
						element.getBounds(DrawingKit.workRectangle2, context);
						gc.setForeground(getResources().getSystemColor(SWT.COLOR_RED));
						gc.setBackground(getResources().getSystemColor(SWT.COLOR_YELLOW));
						DrawingKit.drawRectangle(gc, DrawingKit.workRectangle2, false);
					}
					diagram.resetGc(gc, context);
				}
				if (DEBUG_FEEDBACK_BOUNDS) {
					for (Displayable feedback : feedbackObjects) { 
						feedback.getBounds(DrawingKit.workRectangle2, context);
						gc.setForeground(getResources().getSystemColor(SWT.COLOR_RED));
						gc.setBackground(getResources().getSystemColor(SWT.COLOR_YELLOW));
						DrawingKit.drawRectangle(gc, DrawingKit.workRectangle2, false);
					}
					diagram.resetGc(gc, context);
				}
				//
				diagram.displayElements(gc, context);
				//
				gc.setTransform(null);
				// Feedback objects are drawn after the GC transform has been cleared, and resetGc
				// runs before each one so settings left by the previous object do not carry over
				// to the next.
				for (Displayable feedbackObject : feedbackObjects) {
					diagram.resetGc(gc, context);
					feedbackObject.display(gc, context);
				}
				// Painting has covered the accumulated damage, so the merged rectangle is emptied;
				// otherwise later invalidateRectangle calls inside the old area would be skipped
				// as already covered.
				Geometry.setNullRectangle(mergedDamagedRectangle);
			}
		});
	}
	
	// ---------------------------------------------------------------------------------------------
	// GC for displays and Editing context

	/**
	 * Outside an effective paint, returns a {@link GC} to get the
	 * appropriate {@link DrawingKit} but don't use it for display because
	 * we don't know the time when the returned {@link GC} will be destroyed.
	 * MUST NOT BE DESTROYED!
	 */
	protected GC serviceGc;
	
	@Override
	public GC getServiceGc() {
		// Created once and cached, on the current Display when there is no control. resetGc runs
		// on every call so each caller gets the diagram's default settings whatever the previous
		// caller changed.
		if (serviceGc == null) {
			serviceGc = control != null ?
					new SWTGC(control) : new SWTGC(Display.getCurrent());
			initializeGcTransform(serviceGc);
			diagram.initializeGc(serviceGc, this);
		}
		diagram.resetGc(serviceGc, this);
		return serviceGc;
	}
	
	// ---------------------------------------------------------------------------------------------
	// Zoom

	/*
	 * Two concepts are used to describe the portion of the diagram visible
	 * with the control:
	 * 1) {@link #windowOrigin} and zoom
	 * 2) the four numbers returned by {@link #getVisibleAreaBounds()}
	 */
	protected float zoom = 1.0f;
	/**
	 * When true, each resize refits the diagram; zooming in or out by hand turns it off.
	 */
	protected boolean autoFitToPage = false;
	
	/**
	 * Changed directly by scrolling, panning, wheel zoom and the fit methods;
	 * updateTransformationMatrix must follow each change before coordinates are converted again.
	 */
	protected float[] windowOrigin = {0.0f, 0.0f};  // -offset
	protected float[] transformationMatrix;

	@Override
	public float getZoom() {
		return zoom;
	}

	@Override
	public float[] getTransformationMatrix() {
		return transformationMatrix;
	}

	/**
	 * Updates also {@link #transformationMatrix}.
	 * No consequences on zoom and scrollbars.
	 */
	public void setScaleWindowAndMediumOrigin(float scale, float[] windowOrigin,
			float[] mediumOrigin) {
		this.scale = scale;
		this.windowOrigin[0] = windowOrigin[0];
		this.windowOrigin[1] = windowOrigin[1];
		this.mediumOrigin[0] = mediumOrigin[0];
		this.mediumOrigin[1] = mediumOrigin[1];
		updateTransformationMatrix();
	}

	/**
	 * To be called after a change of
	 * {@link #zoom} and/or {@link #scale}
	 * and/or {@link #windowOrigin} and/or {@link #mediumOrigin}.
	 */
	protected void updateTransformationMatrix() {
		// One overall factor, zoom times scale, is used for both axes: zoom 1.25 with scale 2
		// gives 2.5.
		float transformationScale = zoom * scale;
		transformationMatrix = Transformation.newTransformation(
				transformationScale, transformationScale, windowOrigin, mediumOrigin);
	}
	
	public void initializeGcTransform(GC gc) {
		// An identity matrix clears the GC transform instead of installing one; otherwise the SWT
		// Transform is disposed right after it is set, so no native handle is kept for each call.
		if (Transformation.isIdentity(transformationMatrix))
			gc.setTransform(null);
		else {
			Transform transform = new Transform(gc.getDevice(), transformationMatrix);
			gc.setTransform(transform);
			transform.dispose();
		}
	}

	public void zoomOrScrollChanged() {
		// The matrix is rebuilt first because the repaint and updateScrollBars, through
		// getVisibleAreaBounds, depend on it.
		updateTransformationMatrix();
		invalidateRectangle(null);
		updateZoomScrollIndicators();
	}
	
	public void updateZoomScrollIndicators() {
		if (control.isDisposed())
			return;
		toolManager.updateZoomToolbar();
		updateScrollBars();
		// Old and new values are both null, so PropertyChangeSupport always delivers the event;
		// listeners such as an outline controller read the new state from the source controller.
		propertyChangeSupport.firePropertyChange(ZOOM_SCROLL_PROPERTY, null, null);
	}
	
	public void modifyZoom(String zoomText) {
		// Unparsable or too small text leaves zoom unchanged, but the full refresh still happens.
		zoom = stringToZoom(zoomText);
		zoomOrScrollChanged();
	}
	
	// zoom is a multiplier:  0.1, 0.5, 1.0 (=100%), 2.0 (=200%)
	public String zoomToString(float zoom) {
		// Above 20 percent no decimals are shown, and one decimal otherwise: zoom 1.5 gives 150%,
		// zoom 0.125 gives 12.5%, using the default locale's digits and separator.
		float percent = zoom * 100.0f;
		String format = percent > 20.0f ? "%.0f%%" : "%.1f%%";
		return String.format(Locale.getDefault(), format, percent); 
	}

	public float stringToZoom(String string) {
		// NumberFormat.parse reads the leading number and ignores trailing text, so 150% parses as
		// 150 and gives zoom 1.5. Text with no leading number, NaN, or a value under 0.001
		// percent, including negatives, returns the current zoom.
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
		try {
			Number number = format.parse(string);
			float percent = number.floatValue();
			if (!Float.isNaN(percent) && percent >= 0.001)
				return percent / 100.0f;
		} catch (ParseException e) {}
		return zoom;  // no change
	}
	
	public void increaseZoom() {
		// Each step multiplies by 1.25 and decreaseZoom divides by it, so 1.0 becomes 1.25, then
		// 1.5625. Neither method rebuilds the matrix; callers follow with zoomOrScrollChanged.
		zoom *= 1.25f;
		autoFitToPage = false;
	}

	public void decreaseZoom() {
		zoom /= 1.25f;
		autoFitToPage = false;
	}
	
	public void setFitToPageZoom() {
		// Changes only zoom and windowOrigin; the caller must rebuild the matrix, as the paint
		// listener and the fit actions do.
		adjustZoomAndScrollsToRectangle(diagram.getElementsBounds(this));
	}
	
	public void adjustZoomAndScrollsToRectangle(float[] rectangle) {
		// An empty or inverted rectangle, with left >= right or top >= bottom, leaves zoom and
		// origin unchanged.
		if (rectangle[0] >= rectangle[2] || rectangle[1] >= rectangle[3])
			return;
		// Padding is applied to a copy, so the array passed in stays unchanged.
		rectangle = Geometry.copyPoints(rectangle);
		addPaddingToRectangle(rectangle);
		float[] visibleBounds = getVisibleAreaBounds();
		// The visible area is measured in diagram units at the current zoom, so scaling zoom by
		// visible over needed size fits the rectangle: at zoom 1, a view 800 wide and a padded
		// rectangle 1600 wide give zoomx 0.5. The smaller factor makes both axes fit, and a NaN or
		// near-zero factor keeps the current zoom for that axis.
		float zoomx = zoom * (visibleBounds[2] - visibleBounds[0]) /
				(rectangle[2] - rectangle[0]);
		float zoomy = zoom * (visibleBounds[3] - visibleBounds[1]) /
				(rectangle[3] - rectangle[1]);
		if (Float.isNaN(zoomx) || zoomx < 0.001)
			zoomx = zoom;
		if (Float.isNaN(zoomy) || zoomy < 0.001)
			zoomy = zoom;
		zoom = Math.min(zoomx, zoomy);
		// The padded rectangle's top-left corner becomes windowOrigin.
		windowOrigin[0] = rectangle[0];
		windowOrigin[1] = rectangle[1];
	}
	
	public void resetScrollToOrigin() {
		windowOrigin[0] = 0.0f;
		windowOrigin[1] = 0.0f;
		zoomOrScrollChanged();
	}

	public void revealElement(Element element) {
		float[] rectangle = new float[4];
		// Bounds are in diagram coordinates; only the scroll position may change, zoom is kept,
		// and the caller must rebuild the matrix afterwards.
		element.getBounds(rectangle, this);
		adjustScrollsToRectangle(rectangle);
	}
	
	public void adjustScrollsToRectangle(float[] rectangle) {
		if (rectangle[0] >= rectangle[2] || rectangle[1] >= rectangle[3])
			return;
		float[] visibleArea = getVisibleAreaBounds();
		// Nothing moves if the rectangle is already fully visible.
		if (Geometry.rectangleContainsRectangle(visibleArea, rectangle))
			return;
		float[] delta = Geometry.amountToTranslateWithin(rectangle, visibleArea);
		// The shift is enlarged by a third of the visible width or height in the direction of
		// delta: with a visible width of 900 and delta[0] of 50, windowOrigin[0] decreases by 350.
		// An axis is adjusted only when its delta is non-zero, and the caller must rebuild the
		// matrix.
		float widthThird = (visibleArea[2] - visibleArea[0]) / 3.0f;
		float heightThird = (visibleArea[3] - visibleArea[1]) / 3.0f;
		if (delta[0] != 0.0f)
			windowOrigin[0] -= (delta[0] + (delta[0] >= 0.0f ? widthThird : -widthThird));
		if (delta[1] != 0.0f)
			windowOrigin[1] -= (delta[1] + (delta[1] >= 0.0f ? heightThird : -heightThird));
	}
	
	public void addPaddingToRectangle(float[] rectangle) {
		// The margin is 5% of the smaller side and is used for both axes: a 200 by 100 rectangle
		// gets a margin of 5. A zero or negative side leaves the rectangle unchanged.
		float dimension = Math.min(rectangle[2] - rectangle[0],
				rectangle[3] - rectangle[1]);
		if (dimension <= 0.0f)
			return;
		float margin = dimension * 0.05f;
		Geometry.expandRectangle(rectangle, margin, margin);
	}
	
	/**
	 * Answers the bounds of the portion of the diagram visible in the current
	 * situation of the {@link ScrollBar}s.
	 */
	@Override
	public float[] getVisibleAreaBounds() {
		if (control != null) {
			// The control area in pixels is mapped back through the inverse matrix into diagram
			// coordinates; without a control, the elements' bounds are used instead.
			float[] visibleBounds = getControlBounds();
			Transformation.inverseTransform(transformationMatrix, visibleBounds);
			return visibleBounds;
		}	else
			return getDiagram().getElementsBounds(this);
	}

	protected float[] getControlBounds() {
		// The client area of a Scrollable excludes its scroll bars; the result is converted to the
		// [x1, y1, x2, y2] form used throughout.
		Rectangle r = control instanceof Scrollable ?
				((Scrollable)control).getClientArea() : control.getBounds();
		return new float[] {r.x, r.y, r.x + r.width, r.y + r.height};
	}
	
	public Action getZoomInAction() {
			// Each call builds a new Action; this zoom keeps windowOrigin, unlike the Ctrl+wheel
			// zoom, which keeps the point under the cursor in place.
			return new Action.Stub("Zoom In",
					swtResources.getImage("full/etool16/zoomplus.gif"),
					4) {
				@Override
				public void run() {
					increaseZoom();
					zoomOrScrollChanged();
				}
				@Override
				public int getExecutionModel() {
					return 0;
				}
			};
		}

		public Action getZoomOutAction() {
			return new Action.Stub("Zoom Out",
					swtResources.getImage("full/etool16/zoomminus.gif"),
					4) {
				@Override
				public void run() {
					decreaseZoom();
					zoomOrScrollChanged();
				}
				@Override
				public int getExecutionModel() {
					return 0;
				}
			};
		}

		public Action getFitToPageAction() {
			return new Action.Stub("Fit To Page",
			swtResources.getImage("full/etool16/fit_to_page.gif"),
			7) {
				@Override
				public int getVisibility() {
					return isAutoFitToPage() ? 3 : 1;
				}
				@Override
				public void run() {
					setFitToPageZoom();
					zoomOrScrollChanged();
				}
				@Override
				public int getExecutionModel() {
					return 0;
				}
			};
		}

		public Action getAutoFitToPageAction() {
		return new Action.Stub("AutoFit",
				swtResources.getImage("full/etool16/locked_fit_to_page.gif"),
				36) {
			@Override
			public void run() {
				// Turning auto fit on fits at once, and turning it off keeps the current view;
				// while it is on, controlResized refits after every resize.
				autoFitToPage = !autoFitToPage;
				if (autoFitToPage) {
					setFitToPageZoom();
					zoomOrScrollChanged();
				}
			}
			@Override
			public int getExecutionModel() {
				return 0;
			}
			@Override
			public boolean getBooleanState() {
				return autoFitToPage;
			}
		};
	}
	
	/**
	 * Keeps an outline controller and a main controller synchronized.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		// when the zoom or scrolling of the detailed diagram change
		if (ZOOM_SCROLL_PROPERTY.equals(ev.getPropertyName()) &&
				destinationKind == OUTLINE_VIEW) {
			// The event source must be a DiagramController. The outline draws that view's visible
			// area as a FeedbackRectangle, created on the first event and reused afterwards.
			DiagramController mainDiagramController =
					(DiagramController) ev.getSource();
			float[] visibleBounds = mainDiagramController.getVisibleAreaBounds();
			FeedbackRectangle feedbackRectangle =
					getFeedbackObject(FeedbackRectangle.class);
			if (feedbackRectangle == null) {
				feedbackRectangle = new FeedbackRectangle();
				feedbackObjects.add(feedbackRectangle);
			}
			feedbackRectangle.setRectangle(visibleBounds);
			invalidateRectangle(null);
		}
		// when the user move the outline window
		if (OUTLINE_WINDOW_PROPERTY.equals(ev.getPropertyName()) &&
				destinationKind == MAIN_VIEW) {
			// The new value is the moved outline rectangle in diagram coordinates; its top-left
			// corner becomes this view's origin and zoom is unchanged.
			float[] rect = (float []) ev.getNewValue();
			windowOrigin[0] = rect[0];
			windowOrigin[1] = rect[1];
			zoomOrScrollChanged();
		}
	}

	// Centers the outline window on point; at the last step (-1) the new
	// rectangle is announced through OUTLINE_WINDOW_PROPERTY.
	protected void moveOutlineWindow(float[] point, int stepIndex) {
		FeedbackRectangle feedbackRectangle =
				getFeedbackObject(FeedbackRectangle.class);
		// Requires a FeedbackRectangle, which propertyChange creates on the main view's first zoom
		// or scroll event. The window is translated so its centre lands on point: rectangle [0, 0,
		// 100, 50] and point (200, 100) give a shift of (150, 75), producing [150, 75, 250, 125].
		float[] oldRect = feedbackRectangle.getRectangle();
		if (stepIndex == 1)
			initialOutlineWindowRectangle = oldRect;
		float[] newRect = Geometry.copyPoints(oldRect);
		Geometry.translatePointsBy(newRect,
				point[0] - (oldRect[0] + oldRect[2]) / 2.0f,
				point[1] - (oldRect[1] + oldRect[3]) / 2.0f);
		// Both areas are invalidated so the rectangle is erased where it was and drawn where it
		// now is.
		invalidateRectangle(oldRect);
		feedbackRectangle.setRectangle(newRect);
		invalidateRectangle(newRect);
		// PropertyChangeSupport compares the arrays with equals, which for arrays is identity, so
		// the final event fires even if the rectangle did not move.
		if (stepIndex == -1)
			propertyChangeSupport.firePropertyChange(
					OUTLINE_WINDOW_PROPERTY,
					initialOutlineWindowRectangle,
					newRect);
	}
	
	protected float[] initialOutlineWindowRectangle;

	/**
	 * {@link #getDiagram()} bounds enlarged with {@link #addPaddingToRectangle(float[])}
	 * such that the last element in the diagram is never at the screen's border.
	 * The resulting bounds are then merged with {@link #getVisibleAreaBounds()}.
	 */
	protected float[] getTotalBoundsForScrolling() {
		// Padded element bounds are merged with the visible area, so the scroll range includes
		// what is on screen even when the view is scrolled past the elements.
		float[] rectangle = Geometry.copyPoints(diagram.getElementsBounds(this));
		addPaddingToRectangle(rectangle);
		Geometry.rectangleMergeWithRectangle(rectangle, getVisibleAreaBounds());
		return rectangle;
	}
	
	protected void addScrollListeners(final Scrollable control) {
		final ScrollBar hBar = control.getHorizontalBar();
		// horizontal scroll
		if (hBar != null)
			hBar.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent ev) {
					float[] totalBounds = getTotalBoundsForScrolling();
					// Scroll bar values are offsets in diagram units from the left edge of the
					// total bounds, as set by updateScrollBars: selection 150 with total bounds
					// starting at -50 puts windowOrigin[0] at 100.
					windowOrigin[0] = totalBounds[0] + hBar.getSelection();
					zoomOrScrollChanged();
				}
			});
		// vertical scroll
		final ScrollBar vBar = control.getVerticalBar();
		if (vBar != null)
			vBar.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent ev) {
					float[] totalBounds = getTotalBoundsForScrolling();
					windowOrigin[1] = totalBounds[1] + vBar.getSelection();
					zoomOrScrollChanged();
				}
			});
		// horizontal scroll with shift + mouse wheel
		if (hBar != null)
			control.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseScrolled(MouseEvent ev) {
					if (((ev.stateMask & SWT.SHIFT) != 0)) {
						// Shift+wheel scrolls horizontally by one bar increment, and a positive
						// count (wheel up) moves left; without Shift this listener does nothing.
						boolean wheelUp = ev.count > 0;
						windowOrigin[0] = getTotalBoundsForScrolling()[0] + Math.round(hBar.getSelection() +
								(wheelUp ? -hBar.getIncrement() : hBar.getIncrement()));
						zoomOrScrollChanged();
					}
				}});
	}
	
	public void updateScrollBars() {
		// scrollbars
		if (control instanceof Scrollable) {
			Scrollable scrollable = (Scrollable)control;
			// Bar values are rounded diagram units, not pixels: maximum is the total width, thumb
			// and page step are the visible width, the line step is a tenth of the thumb by
			// integer division (thumb 35 gives 3), and selection is the offset of the visible left
			// edge from the total left edge.
			float[] totalBounds = getTotalBoundsForScrolling();
			float[] visibleBounds = getVisibleAreaBounds();
			//
			ScrollBar hBar = scrollable.getHorizontalBar();
			if (hBar != null) {
				hBar.setMinimum(0);
				hBar.setMaximum(Math.round((totalBounds[2] - totalBounds[0])));
				hBar.setThumb(Math.round((visibleBounds[2] - visibleBounds[0])));
				hBar.setPageIncrement(hBar.getThumb());
				hBar.setIncrement(hBar.getThumb() / 10);
				hBar.setSelection(Math.round(visibleBounds[0] - totalBounds[0]));
			}
			//
			ScrollBar vBar = scrollable.getVerticalBar();
			if (vBar != null) {
				vBar.setMinimum(0);
				vBar.setMaximum(Math.round((totalBounds[3] - totalBounds[1])));
				vBar.setThumb(Math.round((visibleBounds[3] - visibleBounds[1])));
				vBar.setPageIncrement(vBar.getThumb());
				vBar.setIncrement(vBar.getThumb() / 10);
				vBar.setSelection(Math.round(visibleBounds[1] - totalBounds[1]));
			}
		}
	}
	
	protected void addZoomWheelListener() {
		// Only the main view zooms with Ctrl+wheel.
		if (destinationKind != MAIN_VIEW)
			return;
		control.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseScrolled(MouseEvent ev) {
				if (((ev.stateMask & SWT.CTRL) != 0)) {
					float oldZoom = zoom;
					// invPoint: initial point under the mouse cursor expressed
					// in diagram coordinates
					float[] invPoint = {ev.x, ev.y};
					Transformation.inverseTransform(transformationMatrix, invPoint);
					boolean wheelUp = ev.count > 0;
					if (wheelUp)
						increaseZoom();
					else 
						decreaseZoom();
					// The distance from the cursor point to windowOrigin is scaled by oldZoom /
					// zoom so the same diagram point stays under the cursor: cursor point 100,
					// origin 0, and zoom going from 1 to 1.25 give origin 100 - 100 × 0.8 = 20.
					windowOrigin[0] = invPoint[0] + (windowOrigin[0] - invPoint[0])
							* oldZoom / zoom;
					windowOrigin[1] = invPoint[1] + (windowOrigin[1] - invPoint[1])
							* oldZoom / zoom;
					zoomOrScrollChanged();
				}
			}
		});
	}
	
	// ---------------------------------------------------------------------------------------------
	// Permanent feedback objects:  elements (rectangles) supplied by elements

	private static class Managed {
		int type;  // 0:selection, 1:hover, 3:permanent
		Displayable object;
		Managed(int type, Displayable object) {
			this.type = type;
			this.object = object;
		}
		@Override
		public boolean equals(Object obj) {
			// Equality needs the same type and the identical Displayable object, so one object can
			// be recorded once per feedback type; hashCode stays consistent because equal entries
			// share both parts.
			if (obj instanceof Managed) {
				Managed other = (Managed) obj;
				if (other.type == this.type && other.object == this.object)
					return true;
				else
					return false;
			} else
				return false;
		}
		@Override
		public int hashCode() {
			return type + object.hashCode();
		}
		@Override
		public String toString() {
			return new StringBuilder().append("[").append(type).append(", ")
					.append(object).append("]").toString();
		}
	}
	
	/**
	 * Records which entries of feedbackObjects belong to each feedback type, so
	 * updateManagedFeedback removes exactly those before adding new ones.
	 */
	private final List<Managed> managedFeedbackObjects = new ArrayList<>();
	
	private void clearManaged(int type) {
		// Iterator.remove deletes entries during the scan without a
		// ConcurrentModificationException.
		Iterator<Managed> i = managedFeedbackObjects.iterator();
		while (i.hasNext()) {
			Managed managed = i.next();
			if (managed.type == type)
				i.remove();
		}
	}
	
	private List<Displayable> getManaged(int type) {
		// Returns a new list in insertion order, so callers may change feedbackObjects while
		// iterating over it.
		List<Displayable> result = new ArrayList<>();
		for (Managed managed : managedFeedbackObjects)
			if (managed.type == type)
				result.add(managed.object);
		return result;
	}
	
	// add also missing, without duplications
	private void setManaged(List<Displayable> newObjects, int type) {
		// Duplicates are found by identity among earlier entries of newObjects, so [a, b, a]
		// records a and b; the scan is quadratic in the list size.
		clearManaged(type);
		Displayable currentElement;
		for (int i=0, size=newObjects.size(); i<size; i++) {
			currentElement = newObjects.get(i);
			boolean alreadyDone = false;
			for (int j=0; j<i; j++) {
				if (currentElement == newObjects.get(j))
					alreadyDone = true;
			}
			if (!alreadyDone) {
				managedFeedbackObjects.add(new Managed(type, currentElement));
			}
		}
	}
	
	private void updateManagedFeedback(int type, List<Element> elements) {
		// Old feedback of this type is taken out of feedbackObjects before the elements are asked
		// again, so repeated updates replace it rather than pile it up. Callers invalidate before
		// and after this call so both the old and the new feedback areas are repainted.
		feedbackObjects.removeAll(getManaged(type));  // for update
		clearManaged(type);
		// Local list that each element fills through getSelectionFeedback with its feedback of the
		// requested type; it shadows the field of the same name.
		List<Displayable> managedFeedbackObjects = new ArrayList<>();
		for (Element element : elements)
			element.getSelectionFeedback(type, managedFeedbackObjects, this);
		setManaged(managedFeedbackObjects, type);
		feedbackObjects.addAll(managedFeedbackObjects);
	}

	private void invalidateManagedFeedback(int type) {
		for (Displayable feedbackObject : getManaged(type)) {
			invalidate(feedbackObject);
		}
	}
	
	public void updateAllPermanentFeedback() {
		// Asks every element of the diagram for permanent feedback; updatePermanentFeedback does
		// the same for a given subset.
		updateManagedFeedback(TYPE_PERMANENT, getDiagram().getElements());
	}
	
	public void updatePermanentFeedback(List<Element> elements) {
		updateManagedFeedback(TYPE_PERMANENT, elements);
	}
	
	public void invalidatePermanentFeedback() {
		invalidateManagedFeedback(TYPE_PERMANENT);
	}
	
	// ---------------------------------------------------------------------------------------------
	// Hover elements

	// Elements under the mouse cursor (for hover feedback)
	private final List<Element> hoveredElements = new ArrayList<>();
	
	private void findHoveredElementsUnder(float[] point) {
		// workElementList is shared scratch space, also used by findElementUnder and the tooltip
		// handler, and is cleared before use.
		workElementList.clear();
		float[] detectionRectangle = detectionRectangle(point);
		// Elements already hovered are tested with TYPE_HOVER_EXIT, so each decides by its exit
		// rule whether it stays hovered. The others are tested top-most first, from the end of the
		// element list, with TYPE_HOVER_ENTER.
		for (Element element : hoveredElements) {
			element.hitTesting(point, detectionRectangle, TYPE_HOVER_EXIT, workElementList, this);
		}
		for (int i=diagram.getElements().size()-1; i>=0; i--) {
			Element element = diagram.getElements().get(i);
			if (!hoveredElements.contains(element))
				element.hitTesting(point, detectionRectangle, TYPE_HOVER_ENTER, workElementList, this);
		}
		hoveredElements.clear();
		// Two or more hits pass through a HashSet to drop duplicates, which loses their order;
		// zero or one hit is copied as is.
		hoveredElements.addAll(workElementList.size() < 2 ?
				workElementList : new HashSet<>(workElementList));
	}
	
	// ---------------------------------------------------------------------------------------------
	// Selection
	
	// both useful (HashSet faster but does not preserve order)
	protected List<Element> selectedElementList = new ArrayList<>();
	/**
	 * Kept in step with selectedElementList by each selection method here, giving isSelected a
	 * constant-time lookup.
	 */
	protected Set<Element> selectedElementSet = new HashSet<>();
	protected List<Element> workElementList = new ArrayList<Element>(); // reused every time, not thread safe
	/**
	 * Last mouse-down position in diagram coordinates; it is also the anchor for the lasso, drag
	 * offsets and keyboard moves.
	 */
	protected float[] clickedPoint = {0, 0};
	
	@Override
	public List<Element> getSelectedElements() {
		return selectedElementList;
	}
	
	/**
	 * In general, after calling this method, one should also call 
	 * {@link #updateSelectionFeedback()}.
	 */
	@Override
	public void setSelectedElements(Collection<Element> selectedElements) {
		List<Element> oldSelectedElementList = selectedElementList;
		// The given collection is copied, so later changes to it do not touch the selection.
		// PropertyChangeSupport compares the old and new lists with equals, so selecting the same
		// elements in the same order fires no event.
		selectedElementList = new ArrayList<>(selectedElements);
		selectedElementSet = new HashSet<>(selectedElements);
		toolManager.refreshSelectionDependentToolBars();
		propertyChangeSupport.firePropertyChange(
				SELECTION_PROPERTY,
				oldSelectedElementList,
				selectedElementList);
	}
	
	@Override
	public boolean isSelected(Element element) {
		return selectedElementSet.contains(element);
	}
	
	@Override
	public Element getPrimarySelection() {
		// The primary selection is the last element of the list; an empty selection gives null.
		return selectedElementList.isEmpty() ? null :
				selectedElementList.get(selectedElementList.size() - 1);
	}
	
	// ---------------------------------------------------------------------------------------------
	// Moving of elements and handles
	
	protected void addMouseListener() {
		control.addMouseListener(new MouseAdapter() {
			private Handle clickedHandle;
			private Element clickedElement;
			
			@Override
			public void mouseDown(MouseEvent ev) {
				// Both targets are cleared on every press, so mouseUp never reuses an earlier
				// click target.
				clickedHandle = null;
				clickedElement = null;
				lastEventStateMask = ev.stateMask;
				lastMouseDownStateMask = ev.stateMask;
				lastMouseDownButton = ev.button;
				// click point
				clickedPoint[0] = ev.x;
				clickedPoint[1] = ev.y;
				// The clicked point is converted to diagram coordinates once and then reused by
				// hit tests, move offsets, the lasso and the click actions.
				Transformation.inverseTransform(transformationMatrix, clickedPoint);
				// initialization of move
				mouseMove = true;
				// Move state is reset on every press. Step index 0 means pressed but not yet
				// dragged, and the first mouse move raises it to 1; non-main views stop after this
				// reset, so a drag in an outline view moves its window.
				movingElements.clear();
				movingElementOffsets.clear();
				movingElementHandles.clear();
				movingStepIndex = 0;
				touchedElements.clear();
				if (destinationKind != MAIN_VIEW)
					return;
				// Shift or Ctrl toggles the clicked element in the selection instead of replacing
				// the selection.
				boolean shiftDown = (ev.stateMask & SWT.SHIFT) != 0 ||
						(ev.stateMask & SWT.CTRL) != 0;
				// handle?
				clickedHandle = searchHandleUnder(clickedPoint);
				// A handle under the cursor takes precedence over elements and leaves the
				// selection unchanged.
				if (clickedHandle != null) {
					prepareMoveHandle(clickedHandle);
					return;
				}
				// element?
				clickedElement = findElementUnder(clickedPoint);
				// single-shot update instead of multiple-shot updates at
				// the next mouse move after mouse down (performance):
				// invalidation of the selected elements (they maybe will
				// be no more selected)
				for (Element e : selectedElementList) {
					invalidate(e);
				}
				// maintain, extend, restart, or reverse selection
				if (shiftDown)
					updateSelectionShifted(clickedElement);
				else
					updateSelectionUnshifted(clickedElement);
				// single-shot invalidation of the elements with updated selection
				for (Element e : selectedElementList) {
					invalidate(e);
				}
				// Only elements collected by prepareMoveElement follow a drag; with none, a drag
				// draws a lasso. Shift-clicking a selected element deselects it, so the drag
				// becomes a lasso unless the diagram lets other selected elements move with it.
				if (clickedElement != null)
					prepareMoveElement(clickedElement);
				// Invalidate, update, invalidate: the first call repaints where the old selection
				// feedback was, and the last where the new feedback is.
				invalidateSelectionFeedback();
				updateSelectionFeedback();
				invalidateSelectionFeedback();
			}
			@Override
			public void mouseUp(MouseEvent ev) {
				lastEventStateMask = ev.stateMask;
				// A positive step index means at least one drag step happened, so the drag is
				// finished with step -1 instead of being handled as a click.
				if (movingStepIndex > 0) {
					movingStepIndex = -1;
					moving();
				} else {
					if (clickedHandle != null) {
						// A click without a drag runs through the ActionExecuter as an action
						// named Move, so one must have been set; a clicked handle takes precedence
						// over a clicked element.
						getActionExecuter().executeAction(new Action.Stub("Move") {
							@Override
							public void run() {
								clickedHandle.click(clickedPoint, DiagramController.this);
							}
						});
					} else if (clickedElement != null) {
						getActionExecuter().executeAction(new Action.Stub("Move") {
							@Override
							public void run() {
								clickedElement.click(null, clickedPoint, DiagramController.this);
							}
						});
					}
					// A double click also runs the tool manager's default action after the click
					// action.
					if (ev.count >= 2)
						toolManager.executeDefaultAction();
				}
				movingStepIndex = -1;
				mouseMove = false;
				control.setCursor(null);
			}
		});		
	}

	/**
	 * Ends the move state without a final step, so moving elements receive no -1 step.
	 */
	@Deprecated
	public void suspendMove() {
		movingStepIndex = -1;
		mouseMove = false;
	}

	@Deprecated
	public void resumeMove() {
		// Sets step 1 and mouseMove, so the next mouse move continues the move as step 2.
		movingStepIndex = 1;
		mouseMove = true;
	}

	/**
	 * Dispatches events until the mouse button goes down (if mouseDown)
	 * or up (otherwise).
	 */
	public int waitMouseClick(boolean mouseDown) {
		// Runs a nested event loop on the current Display until the chosen button event reaches
		// this control; mouse capture keeps those events coming to the control while the pointer
		// is outside it. The result is always 0.
		Display display = Display.getCurrent();
		boolean[] wait = {true};
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent ev) {
				if (mouseDown)
					wait[0] = false;
			}
			@Override
			public void mouseUp(MouseEvent ev) {
				if (!mouseDown)
					wait[0] = false;
			}
		};
		control.addMouseListener(mouseAdapter);
		control.setCapture(true);
		while (wait[0])
			if (!display.readAndDispatch())
				display.sleep();
		control.setCapture(false);
		control.removeMouseListener(mouseAdapter);
		return 0;
	}
	
	// ---------------------------------------------------------------------------------------------
	// Hovering, finding of elements for hovering and selection 
	
	@SuppressWarnings("unchecked")
	public <T> T findElementUnder(float[] detectionPoint,
			float[] detectionRectangle, int type, Class<T> elementClass) {
		// Elements are scanned from the end of the list, top-most first, and hitTesting may report
		// several hits for one element. The last reported hit that is an instance of elementClass
		// wins, and the first element with such a hit ends the search.
		for (int i=diagram.getElements().size()-1; i>=0; i--) {
			Element element = diagram.getElements().get(i);
			workElementList.clear();
			element.hitTesting(
					detectionPoint, detectionRectangle, type, workElementList, this);
			// found element
			for (int j=workElementList.size()-1; j>=0; j--) {
				Element each = workElementList.get(j);
				if (elementClass.isInstance(each))
					return (T) each;
			}
		}
		return null;
	}

	@Override
	public Element findElementUnder(float[] detectionPoint) {
		return findElementUnder(detectionPoint, TYPE_CLICK);
	}

	private Element findElementUnder(float[] detectionPoint, int type) {
		return findElementUnder(detectionPoint, detectionRectangle(detectionPoint),
				type, Element.class);
	}
	
	@Override
	public <T> T findElementUnder(float[] detectionPoint, Class<T> elementClass) {
		return findElementUnder(detectionPoint, 
				detectionRectangle(detectionPoint), TYPE_CLICK, elementClass);
	}

	protected float[] detectionRectangle(float[] detectionPoint) {
		// A tolerance of 3 pixels on each side is converted into diagram units by the inverse
		// matrix, so it stays 3 pixels on screen at any zoom; at a pure scale of 2 it becomes 1.5
		// units.
		float pixels = 3.0f;
		float w = Transformation.vectorInverseTransformX(transformationMatrix, pixels, 0.0f);
		float h = Transformation.vectorInverseTransformY(transformationMatrix, 0.0f, pixels);
		float[] detectionRectangle = {
				detectionPoint[0] - w, detectionPoint[1] - h,
				detectionPoint[0] + w, detectionPoint[1] + h
		};
		return detectionRectangle;
	}
	
	public Displayable searchFeedbackObjectUnder(float[] point) {
		// Returns the first feedback object in list order whose bounds contain the point exactly,
		// with no pixel tolerance; handleBounds is reused for each object.
		float[] handleBounds = new float[4]; 
		for (Displayable feedbackObject : feedbackObjects) {
			feedbackObject.getBounds(handleBounds, this);
			if (Geometry.rectangleContainsPoint(handleBounds, point[0], point[1]))
				return feedbackObject;
		}
		return null;
	}
	
	public Handle searchHandleUnder(float[] point) {
		// Unlike searchFeedbackObjectUnder, each Handle applies its own hit test, and other
		// feedback objects are skipped.
		for (Displayable feedbackObject : feedbackObjects) {
			if (feedbackObject instanceof Handle) {
				Handle handle = (Handle)feedbackObject;
				if (handle.hitTesting(point, this)) {
					return handle;
				}
			}
		}
		return null;
	}
	
	// ---------------------------------------------------------------------------------------------
	// Selection

	protected void updateSelectionUnshifted(Element clickedElement) {
		// Clicking an element that is already selected keeps the whole selection so a
		// multi-selection can be dragged; only its order changes, and no event fires. Any other
		// click replaces the selection with the clicked element, or empties it on a click in free
		// space.
		if (clickedElement != null && isSelected(clickedElement)) {
			// move the clicked element to the end so that it becomes primary
			if (clickedElement != getPrimarySelection()) {
				selectedElementList.remove(clickedElement);
				selectedElementList.add(clickedElement);
			}
		} else {
			List<Element> oldSelectedElementList = selectedElementList;
			// A new list object is used so the old one can serve as the event's old value; the set
			// is cleared in place.
			selectedElementList = new ArrayList<Element>();
			selectedElementSet.clear();
			if (clickedElement != null) {
				selectedElementList.add(clickedElement);
				selectedElementSet.add(clickedElement);
			}
			toolManager.refreshSelectionDependentToolBars();
			propertyChangeSupport.firePropertyChange(
					SELECTION_PROPERTY,
					oldSelectedElementList,
					selectedElementList);
		}
	}
	
	protected void updateSelectionShifted(Element clickedElement) {
		if (clickedElement == null)
			return;
		// The old list is copied because the current list is changed in place and then passed as
		// the new value.
		List<Element> oldSelectedElementList = new ArrayList<Element>(
				selectedElementList);
		if (isSelected(clickedElement)) {
			selectedElementList.remove(clickedElement);
			selectedElementSet.remove(clickedElement);
		} else {
			selectedElementList.add(clickedElement);
			selectedElementSet.add(clickedElement);
		}
		toolManager.refreshSelectionDependentToolBars();
		propertyChangeSupport.firePropertyChange(
				SELECTION_PROPERTY,
				oldSelectedElementList,
				selectedElementList);
	}

	public void updateSelectionFeedback() {
		updateManagedFeedback(TYPE_CLICK, getSelectedElements());
	}
	
	public void invalidateSelectionFeedback() {
		invalidateManagedFeedback(TYPE_CLICK);
	}

	@Override
	public void manageLassoSelection(int step) {
		FeedbackRectangle lasso;
		// Step 1 creates the lasso, anchored at the mouse-down point, with a dashed dark line.
		// Later steps look it up as the first FeedbackRectangle in feedbackObjects, so no other
		// FeedbackRectangle may come before it.
		if (step == 1) {
			lasso = new FeedbackRectangle();
			lasso.color = swtResources.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
			lasso.lineDash = new int[] {4, 6};
			lasso.setPoint1(clickedPoint);
		} else
			lasso = getFeedbackObject(FeedbackRectangle.class);
		// The second corner follows the current mouse point through manageMoveOfPoint2.
		lasso.manageMoveOfPoint2(movePoint, step, this);
		if (step == -1) { 
			// found elements hit by the lasso
			List<Element> selectedElements = new ArrayList<>();
			for (Element element : diagram.getElements()) {
				// Hit testing with a null point and the lasso rectangle collects the elements the
				// lasso selects.
				element.hitTesting(null, lasso.getRectangle(), TYPE_CLICK, selectedElements, this);
			}
			// xor lasso with previous selection if shift is down
			if ((lastMouseDownStateMask & SWT.SHIFT) != 0) {
				for (Element element : selectedElementList) {
					if (selectedElements.contains(element))
						selectedElements.remove(element);
					else
						selectedElements.add(element);
				}
			}
			// setSelectedElements only records the selection, so the feedback is updated and the
			// whole control is redrawn here.
			setSelectedElements(selectedElements);
			updateSelectionFeedback();
			invalidate(null);
		}
	}
	
	@Override
	public List<Displayable> getFeedbackObjects() {
		return feedbackObjects; 
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getFeedbackObject(Class<T> feedbackObjectClass) {
		// Returns the first instance in list order, or null.
		for (Displayable object : feedbackObjects)
			if (feedbackObjectClass.isInstance(object))
				return (T)object;
		return null;
	}
	
	public void verifyAndUpdateSelection() {
		// verify selection
		List<Element> newSelectedElementList = new ArrayList<Element>(); 
		for (Element selectedElement : selectedElementList) {
			// Each selected element is replaced by the diagram's equivalent element, and elements
			// without one are dropped.
			Element newSelectedElement = diagram.findEquivalentElement(selectedElement);
			if (newSelectedElement != null)
				newSelectedElementList.add(newSelectedElement);
		}
		// update selection
		List<Element> oldSelectedElementList = selectedElementList;
		selectedElementList = newSelectedElementList;
		selectedElementSet.clear();
		selectedElementSet.addAll(selectedElementList);
		// The event fires only when elements were dropped, so replacing all elements by
		// equivalents fires none; tool bars and selection feedback are not refreshed here.
		if (oldSelectedElementList.size() != selectedElementList.size())
			propertyChangeSupport.firePropertyChange(
					SELECTION_PROPERTY,
					oldSelectedElementList,
					selectedElementList);
	}
	
	// ---------------------------------------------------------------------------------------------
	// Moving of elements and handles (draw)

	protected List<Element> movingElements = new ArrayList<Element>();
	/**
	 * Parallel to movingElements: index i holds the offset from the clicked point to that
	 * element's reference point or handle point, and movingElementHandles holds the dragged
	 * Handle, or null when the whole element moves.
	 */
	protected List<float[]> movingElementOffsets = new ArrayList<float[]>();
	protected List<Handle> movingElementHandles = new ArrayList<Handle>();
	/**
	 * -1 when no move is running, 0 right after mouse down, then 1, 2, ... for each drag step; the
	 * last step is sent again as -1.
	 */
	protected int movingStepIndex = -1;
	protected float[] movePoint = {0, 0};
	
	/**
	 * Grid spacing in diagram units; snapping is on by default and the grid is hidden.
	 */
	protected float[] grid = {20, 20};
	protected boolean gridEnabled = true;
	protected boolean gridVisible = false;
	
	@Override
	public float[] getMousePoint() {
		return movePoint;
	}

	@Override
	public float[] getClickedMousePoint() {
		return clickedPoint;
	}

	@Override
	public float[] getGrid() {
		return grid;
	}

	@Override
	public boolean isGridEnabled() {
		return gridEnabled;
	}

	@Override
	public boolean isGridVisible() {
		return gridVisible;
	}
	
	public void setGrid(float[] grid) {
		this.grid = grid;
	}

	public void setGridEnabled(boolean gridEnabled) {
		this.gridEnabled = gridEnabled;
	}

	public void setGridVisible(boolean gridVisible) {
		this.gridVisible = gridVisible;
	}

	public boolean isAutoFitToPage() {
		return autoFitToPage;
	}

	public void setAutoFitToPage(boolean autoFitToPage) {
		this.autoFitToPage = autoFitToPage;
	}

	@Override
	public void applyGrid(float[] points) {
		if (gridEnabled)
			Geometry.gridPoints(points, grid[0], grid[1]);		
	}

	@Override
	public void applyHalfGrid(float[] points) {
		// Half grid: a 20 by 20 grid snaps to multiples of 10.
		if (gridEnabled)
			Geometry.gridPoints(points, grid[0]/2, grid[1]/2);
	}
	
	protected void addMouseMoveListener() {
		control.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent ev) {
				lastEventStateMask = ev.stateMask;
				// Moves with Ctrl held neither drag nor update hover.
				if ((ev.stateMask & SWT.CTRL) != 0)
					return;
				if (transformationMatrix == null)
					return;
				// The pointer is converted to diagram coordinates and stored in movePoint as a
				// copy, so it does not share the array with point.
				float[] point = {ev.x, ev.y};
				Transformation.inverseTransform(transformationMatrix, point);
				// on the canvas
				movePoint = point.clone();
				// move elements
				if (mouseMove && movingStepIndex >= 0) {
					// With the middle button held, the drag pans instead of moving elements:
					// windowOrigin shifts back by the distance the pointer moved from the clicked
					// point, in diagram coordinates.
					if ((ev.stateMask & SWT.BUTTON2) != 0) {
						// scroll while dragging with the middle button
						control.setCursor(swtResources.getSystemCursor(SWT.CURSOR_HAND));
						windowOrigin[0] -= movePoint[0] - clickedPoint[0];
						windowOrigin[1] -= movePoint[1] - clickedPoint[1];
						zoomOrScrollChanged();
					} else {
						// Each drag event is one more step of the current element move, lasso or
						// outline drag.
						movingStepIndex ++;
						moving();
					}
					return;
				}
				if (destinationKind != MAIN_VIEW)
					return;
				// find a hover element
				findHoveredElementsUnder(point);
				// Hover feedback is refreshed in the same invalidate, update, invalidate order as
				// selection feedback.
				invalidateManagedFeedback(TYPE_HOVER_ENTER);
				updateManagedFeedback(TYPE_HOVER_ENTER, hoveredElements);
				invalidateManagedFeedback(TYPE_HOVER_ENTER);
				// possibly shape tip change
				Displayable feedbackObject = searchFeedbackObjectUnder(point);
				// The cursor shape comes from the diagram for the feedback object under the
				// pointer and returns to the default elsewhere.
				control.setCursor(feedbackObject != null ?
						diagram.getDisplayableCursor(feedbackObject, point, DiagramController.this) :
						null); 
			}
		});
	}
	
	/**
	 * Scratch point reused for each moving element so no array is allocated per step.
	 */
	private float[] workPoint1 = new float[2];

	private void moving() {
		// An outline view moves its window. In the main view, a press with no moving elements
		// means a lasso; otherwise the collected elements and handles move, with the final step
		// wrapped in an action.
		if (destinationKind == OUTLINE_VIEW) {
			moveOutlineWindow(movePoint, movingStepIndex);
			return;
		}
		if (movingElements.isEmpty())
			manageLassoSelection(movingStepIndex);
		else
			movingSelectedElements(movingStepIndex == -1);
	}
	
	protected void movingSelectedElements(boolean execInAction) {
		if (!execInAction) {
			// The first step clears hover feedback so no hover is shown while dragging.
			if (movingStepIndex == 1) {
				// update hover elements if this is the first move step 
				invalidateManagedFeedback(TYPE_HOVER_ENTER);
				hoveredElements.clear();
				updateManagedFeedback(TYPE_HOVER_ENTER, hoveredElements);
			}
			invalidateSelectionFeedback();
			invalidateManagedFeedback(TYPE_PERMANENT);
			int i=0;
			for (Element element : movingElements) {
				float[] offset = movingElementOffsets.get(i);
				Handle handle = movingElementHandles.get(i);
				// Each target keeps its original distance to the pointer: reference point (100,
				// 40) clicked at (110, 50) gives offset (-10, -10), so a pointer at (200, 90)
				// moves it to (190, 80).
				workPoint1[0] = movePoint[0] + offset[0];
				workPoint1[1] = movePoint[1] + offset[1];
				if (handle != null)
					handle.move(workPoint1, movingStepIndex, this);
				else
					element.move(null, workPoint1, movingStepIndex, this);
				i++;
			}
			// diagram.move receives the same step index after every element or handle has moved.
			diagram.move(movingStepIndex, this);
			updateSelectionFeedback();
			invalidateSelectionFeedback();
		} else
			getActionExecuter().executeAction(new Action.Stub("Move") {
				@Override
				public void run() {
					movingSelectedElements(false);
				}
			});
	}

	// ---------------------------------------------------------------------------------------------
	// Conveniences
	
	@Override
	public void invalidateRectangle(float[] damagedRectangle) {
		// A null rectangle marks everything as damaged and redraws the whole control.
		if (damagedRectangle == null) {
			Geometry.setLargestRectangle(mergedDamagedRectangle);
			if (!control.isDisposed())
				control.redraw();  // full invalidation of the canvas
		} else {
			if (damagedRectangle[0] >= damagedRectangle[2] ||
					damagedRectangle[1] >= damagedRectangle[3]) {
				// empty or malformed rectangle: nothing to redraw
				return;
			}
			// The damaged area accumulates until the next paint clears it; a rectangle with both
			// corners inside it is already covered and adds no redraw.
			if (Geometry.rectangleContainsPoint(mergedDamagedRectangle,
					damagedRectangle[0], damagedRectangle[1])
					&& Geometry.rectangleContainsPoint(mergedDamagedRectangle,
					damagedRectangle[2], damagedRectangle[3]))
				return;
			//
			Geometry.rectangleMergeWithRectangle(mergedDamagedRectangle, damagedRectangle);
			// The merged area, not only the new rectangle, is converted to pixels and redrawn with
			// one extra pixel on each side: pixels from (10, 10) to (20, 20) give redraw(9, 9, 12,
			// 12).
			float x1 = Transformation.transformX(transformationMatrix,
					mergedDamagedRectangle[0], mergedDamagedRectangle[1]);
			float y1 = Transformation.transformY(transformationMatrix,
					mergedDamagedRectangle[0], mergedDamagedRectangle[1]);
			float x2 = Transformation.transformX(transformationMatrix,
					mergedDamagedRectangle[2], mergedDamagedRectangle[3]);
			float y2 = Transformation.transformY(transformationMatrix,
					mergedDamagedRectangle[2], mergedDamagedRectangle[3]);
			control.redraw(Math.round(x1) - 1, Math.round(y1) - 1, 
					Math.round(x2 - x1) + 2, Math.round(y2 - y1) + 2, false);
		}
	}
	/**
	 * Union, in diagram coordinates, of the rectangles invalidated since the last paint.
	 */
	private float[] mergedDamagedRectangle = new float[4];
	
	// starts with no damaged area
	{
		Geometry.setNullRectangle(mergedDamagedRectangle);
	}

	@Override
	public void invalidate(Displayable damagedDisplayable) {
		if (damagedDisplayable == null)
			invalidateRectangle(null);
		else {
			float[] boundingRectangle = new float[4];
			// The bounds are taken from the displayable itself, in diagram coordinates.
			damagedDisplayable.getBounds(boundingRectangle, this);
			invalidateRectangle(boundingRectangle);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Misc
	
	protected void prepareMoveElement(Element clickedElement) {
		// Only selected elements can move: the clicked one and any the diagram allows to move with
		// it. Each offset is reference point minus clicked point, so every moving element keeps
		// its distance to the pointer.
		for (Element eachElement : selectedElementList)
			if (eachElement == clickedElement ||
					diagram.canMoveElementWith(eachElement, clickedElement, this)) {
				// prepare point offsets
				float[] referencePoint = eachElement.getReferencePoint();
				float[] offset = {
						referencePoint[0] - clickedPoint[0],
						referencePoint[1] - clickedPoint[1]
				};
				// prepare element offsets
				movingElements.add(eachElement);
				movingElementOffsets.add(offset);
				movingElementHandles.add(null);					
			}
		// Every element prepared to move counts as touched since this mouse down.
		touchedElements.addAll(movingElements);
	}
		
	protected void prepareMoveHandle(Handle clickedHandle) {
		// All handles in feedbackObjects are checked, and any the diagram allows to move with the
		// clicked handle are dragged along with it.
		for (Displayable eachFeedbackObject : feedbackObjects) {
			if (eachFeedbackObject instanceof Handle) {
				Handle eachHandle = (Handle)eachFeedbackObject;
				if (eachHandle == clickedHandle ||
						diagram.canMoveHandleWith(eachHandle, clickedHandle, this)) {
					// prepare point offsets
					float[] handlePoint = eachHandle.getPoint(DiagramController.this);
					float[] offset = {
							handlePoint[0] - clickedPoint[0],
							handlePoint[1] - clickedPoint[1]
					};
					// prepare element and handle offsets
					movingElements.add(eachHandle.getElement());
					movingElementOffsets.add(offset);
					movingElementHandles.add(eachHandle);					
				}
			}
		}
		touchedElements.addAll(movingElements);
	}
	
	@Override
	public List<Element> getMovingElements() {
		return movingElements;
	}
	
	public Action getShowGridAction() {
		return new Action.Stub("Show Grid",
				swtResources.getImage("full/etool16/show_grid.gif"),
				36) {
			@Override
			public void run() {
				// Showing or hiding the grid needs a full redraw; toggling snapping changes no
				// pixels, so it redraws nothing.
				gridVisible = !gridVisible;
				invalidateRectangle(null);
			}
			@Override
			public int getExecutionModel() {
				return 0;
			}
			@Override
			public boolean getBooleanState() {
				return gridVisible;
			}
		};
	}
	
	public Action getSnapToGridAction() {
		return new Action.Stub("Snap To Grid",
				swtResources.getImage("full/etool16/snap_to_grid.gif"),
				36) {
			@Override
			public void run() {
				gridEnabled = !gridEnabled;
			} 
			@Override
			public int getExecutionModel() {
				return 0;
			}
			@Override
			public boolean getBooleanState() {
				return gridEnabled;
			}
		};
	}
	
	protected KeyAdapter arrowKeysListener = null;

	public void setKeyboardMoving(boolean keyboardMoving) {
		// Does nothing when the listener is already in the requested state; otherwise it installs
		// or removes the arrow-key listener on the control.
		if ((arrowKeysListener != null) == keyboardMoving)
			return;
		if (arrowKeysListener == null) {
			arrowKeysListener = new KeyAdapter() {
				private int direction;

				public void keyPressed(KeyEvent e) {
					// With several arrow keys pressed, the last one wins.
					if (mouseMove)
						return;
					// Keys are ignored during a mouse drag so the two kinds of move never share
					// move state; Enter runs the default action whatever the selection.
					if (e.keyCode == SWT.CR) {
						toolManager.executeDefaultAction();
						return;
					}
					direction = directionOfKeyCode(e.keyCode);
					if (direction == -1)
						return;
					if (selectedElementList.isEmpty())
						return;
					// The move is driven by the first element of the selection list, while
					// getPrimarySelection returns the last.
					Element primarySelectedElement = selectedElementList.get(0);
					if (movingStepIndex == -1) {
						// The first press starts a move as if that element's reference point had
						// been clicked, so its offset is zero; the press then counts as step 1.
						Geometry.copyPoints(primarySelectedElement.getReferencePoint(), clickedPoint);
						Geometry.copyPoints(clickedPoint, movePoint);
						movingElements.clear();
						movingElementOffsets.clear();
						movingElementHandles.clear();
						movingStepIndex = 0;
						touchedElements.clear();
						prepareMoveElement(primarySelectedElement);
						movingStepIndex = 1;
					} else
						movingStepIndex ++;
					// Each press, including auto-repeat, moves the pointer by one grid cell in the
					// key's direction.
					movePoint[0] += Geometry.xDelta(direction) * grid[0];
					movePoint[1] += Geometry.yDelta(direction) * grid[1];
					movingSelectedElements(false);
				}

				public void keyReleased(KeyEvent e) {
					if (mouseMove)
						return;
					if (e.keyCode == SWT.CR)
						return;
					if (directionOfKeyCode(e.keyCode) == -1)
						return;
					// A release finishes the move only if the last press was an arrow key and a
					// move is running; the final step runs as an action.
					if (direction == -1)
						return;
					if (selectedElementList.isEmpty())
						return;
					if (movingStepIndex > 0) {
						movingStepIndex = -1;
						movingSelectedElements(true);
					}
				}
			};
			control.addKeyListener(arrowKeysListener);
		} else {
			control.removeKeyListener(arrowKeysListener);
			arrowKeysListener = null;
		}
	}
	
	/**
	 * Maps arrow keys to the direction codes passed to Geometry.xDelta and yDelta; any other key
	 * gives -1.
	 */
	public static int directionOfKeyCode(int keyCode) {
		switch (keyCode) {
		case SWT.ARROW_UP: return 6;
		case SWT.ARROW_DOWN: return 2;
		case SWT.ARROW_LEFT: return 4;
		case SWT.ARROW_RIGHT: return 0;
		default: return -1;
		}
	}
	
	protected void addToolTipListeners() {
		// The control's own tooltip is cleared so that only ToolTipHandler shows tips.
		control.setToolTipText(null);
		toolTipHandler.listenControl(control);
	}
	
	protected ToolTipHandler toolTipHandler = new ToolTipHandler() {
		@Override
	    public boolean toolTipRequest(Control control, int x, int y) {
			// Handles are asked first, when their bounds contain the point, then the top-most
			// element with any hit. That element's hits are asked from last to first, and the
			// search stops after that element even if none of them gives a tip.
			float[] detectionPoint = {x, y};
			Transformation.inverseTransform(transformationMatrix, detectionPoint);
			float[] detectionRectangle = detectionRectangle(detectionPoint);
			float[] handleBounds = new float[4]; 
			// handle?
			for (Displayable feedbackObject : feedbackObjects) {
				if (feedbackObject instanceof Handle) {
					Handle handle = (Handle)feedbackObject;
					handle.getBounds(handleBounds, DiagramController.this);
					if (Geometry.rectangleContainsPoint(
							handleBounds, detectionPoint[0], detectionPoint[1])) {
						if (handle.toolTipRequest(detectionPoint, DiagramController.this)) {
							return true;
						}
					}
				}
			}
			// element?
			for (int i=diagram.getElements().size()-1; i>=0; i--) {
				Element element = diagram.getElements().get(i);
				workElementList.clear();
				element.hitTesting(detectionPoint, detectionRectangle, TYPE_CLICK,
						workElementList, DiagramController.this);
				if (!workElementList.isEmpty()) {
					// found element
					for (int j=workElementList.size()-1; j>=0; j--) {
						Element each = workElementList.get(j);
						if (each.toolTipRequest(detectionPoint, DiagramController.this)) {
							return true;
						}
					}
					break;
				}
			}
			return false;
		}
	};

	@Override
	public void showBalloon(String text) {
		toolTipHandler.showBalloon(text);
	}
	
	@Override
	public void showBalloon(Image image, String text, Color foregroundColor,
			Color backgroundColor, float[] point) {
		// The diagram point is converted to control pixels for the balloon position.
		toolTipHandler.showBalloon(image, text, foregroundColor, backgroundColor,
				Math.round(
						Transformation.transformX(transformationMatrix, point[0], point[1])),
				Math.round(
						Transformation.transformY(transformationMatrix, point[0], point[1])));
	}

	// Some information associated to the last mouse event; here
	// available the some mouse methods, but other additional listeners
	// could update them when they need.
	
	/**
	 * see {@link org.eclipse.swt.events.MouseEvent#stateMask}
	 */
	protected int lastEventStateMask, lastMouseDownStateMask;
	/**
	 * see {@link org.eclipse.swt.events.MouseEvent#button}
	 */
	protected int lastMouseDownButton;
	
	@Override
	public int getLastMouseDownStateMask() {
		return lastMouseDownStateMask;
	}
	
	public int getLastMouseDownButton() {
		return lastMouseDownButton;
	}

	// Selected and deselected elements after the last mouse down
	protected Set<Element> touchedElements = new HashSet<Element>();
	
	@Override
	public Set<Element> getTouchedElements() {
		// Filled by prepareMoveElement and prepareMoveHandle, and cleared at each mouse down and
		// at the start of each keyboard move.
		return touchedElements;
	}
	
	protected void addMiscListeners() {
		control.addControlListener(new ControlListener() {
			@Override
			public void controlMoved(ControlEvent ev) {
				updateZoomScrollIndicators(); 
			}
			@Override
			public void controlResized(ControlEvent ev) {
				// With auto fit on, each resize refits the diagram to the new size before the
				// scroll bars are recomputed.
				if (autoFitToPage) {
					setFitToPageZoom();
					zoomOrScrollChanged();
				}
				updateZoomScrollIndicators(); 
			}
		});
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent ev) {
				// Disposing the control also disposes this controller, releasing its shared
				// resources.
				dispose();
			}
		});
	}
	
	public void dispose() {
		// Pairs with getSharedInstance in the constructor; the cached service GC is disposed here
		// rather than by its users.
		SwtResources.releaseSharedInstance(diagram.getSwtResourcesClass());
		if (serviceGc != null) {
			serviceGc.dispose();
			serviceGc = null;
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	
	private ActionExecuter actionExecuter;
	
	public ActionExecuter getActionExecuter() {
		return actionExecuter;
	}

	public void setActionExecuter(ActionExecuter actionExecuter) {
		this.actionExecuter = actionExecuter;
	}
	
	protected Map<Class<?>, Object> dataMap = new HashMap<Class<?>, Object>(3);
	
	@Override
	public <T> T getData(Class<T> key) {
		// Values are keyed by their class; Class.cast checks the stored value and gives null for a
		// missing key.
		return key.cast(dataMap.get(key));
	}
	
	@Override
	public <T> void setData(Class<T> key, T value) {
		dataMap.put(key, value);
	}
	
	// ---------------------------------------------------------------------------------------------
	// The Editor wrapping this active diagram control
	
	private Object embeddingEditor;

	@Override
	public Object getEmbeddingEditor() {
		return embeddingEditor;
	}
	
	public void setEmbeddingEditor(Object embeddingEditor) {
		this.embeddingEditor = embeddingEditor;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Deprecated 
	public void updateHandles() {
		// Kept as an alias of updateSelectionFeedback.
		updateSelectionFeedback();
	}
	
	@Deprecated
	public void invalidateHandles() {
		// Kept as an alias of invalidateSelectionFeedback.
		invalidateSelectionFeedback();
	}
}
