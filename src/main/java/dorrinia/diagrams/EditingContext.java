package dorrinia.diagrams;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * Used by the elements to access editing facilities.
 */
public interface EditingContext extends DisplayingContext {

    /**
     * Event types for manageLassoSelection. Element.Stub only produces feedback and hit results
     * for type 0, the same value as TYPE_CLICK. Because this interface extends DisplayingContext,
     * handles pass it directly where a DisplayingContext is expected.
     */
    public static final int TYPE_CLICK = 0;
    public static final int TYPE_HOVER_ENTER = 1;
    public static final int TYPE_HOVER_EXIT = 2;
    public static final int TYPE_PERMANENT = 3;

    /**
     * Returns true if the grid is enabled.
     */
    public boolean isGridEnabled();

    /**
     * Rounds a point to the grid.
     */
    public void applyGrid(float[] gridPoint);

    public void applyHalfGrid(float[] gridPoint);

    /**
     * Returns zoom factor.
     */
    public float getZoom();

    /**
     * Marks for redrawing the area that corresponds to a rectangle given in real world coordinates.
     */
    public void invalidateRectangle(float[] gridRect);

    /**
     * Marks for redrawing the area where the given displayable lies.
     */
    public void invalidate(Displayable o);

    /**
     * Get a working collection to add an arbitrary feedback to.
     */
    public List<Displayable> getFeedbackObjects();

    /**
     * Get the feedback object of the given type.
     */
    public <T> T getFeedbackObject(Class<T> type);

    /**
     * Handles the lasso selection for the given event type.
     */
    public void manageLassoSelection(int eventType);

    /**
     * Set elements to be considered really currently selected.
     */
    public void setSelectedElements(Collection<Element> elements);

    /**
     * Returned as a Set, so an element appears once however often it is touched.
     */
    public Set<Element> getTouchedElements();

    /**
     * Returns the list of elements being moved.
     */
    public List<Element> getMovingElements();

    /**
     * Find an element under a point.
     */
    public Element findElementUnder(float[] point);

    /**
     * Find an element of a given type under a point.
     */
    public <T> T findElementUnder(float[] point, Class<T> type);

    /**
     * Get the state mask of the last mouse down event.
     */
    public int getLastMouseDownStateMask();

    public float[] getMousePoint();

    /**
     * Get the mouse point of the last click event.
     */
    public float[] getClickedMousePoint();

    /**
     * Get the SWT control.
     */
    public Control getControl();

    /**
     * Show balloon with the specified text.
     */
    public void showBalloon(String text);

    /**
     * Show balloon with the given text and image.
     */
    public void showBalloon(Image image, String text, Color foreground, Color background, float[] point);

    /**
     * Get the embedding graphical editor instance.
     */
    public Object getEmbeddingEditor();

}
