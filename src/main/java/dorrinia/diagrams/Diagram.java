/*
 * Abstract base for a diagram: a subclass's build() fills an ordered element list, and each added
 * element is also indexed by its model object so lookups by model avoid a full scan. clearElements
 * moves the current list and index aside as the old generation, so after a rebuild findOldElement
 * and findEquivalentElement can match previous elements to new ones; clearOldElements then empties
 * that generation. displayBackground resets the GC, fills the background and draws the grid;
 * displayElements draws each element whose bounds meet the clip. The union of element bounds is
 * cached until invalidateBounds.
 */
package dorrinia.diagrams;

import dorrinia.SwtResources;
import dorrinia.actions.Action;
import dorrinia.geometry.Geometry;
import dorrinia.geometry.GeometrySWT;
import dorrinia.graphics.DrawingKit;
import dorrinia.graphics.GC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;

public abstract class Diagram {

    private List<Element> elements = new ArrayList<Element>();
    /**
     * Keyed by Element.getModel() in a HashMap, so model objects match by equals/hashCode and a
     * null model is a valid key; each list keeps insertion order.
     */
    private Map<Object, List<Element>> elementsByModel = new HashMap<Object, List<Element>>();
    private List<Element> oldElements = new ArrayList<Element>();
    private Map<Object, List<Element>> oldElementsByModel = new HashMap<Object, List<Element>>();
    /**
     * Cached union of all element bounds, filled lazily by getElementsBounds, with null meaning it
     * must be recomputed. Adding or clearing elements leaves it as is, so callers must call
     * invalidateBounds when elements or their bounds change.
     */
    private float[] elementsBounds = null;

    public abstract Object getModel();

    public List<Element> getElements() {
        return elements;
    }

    public void invalidateBounds() {
        this.elementsBounds = null;
    }

    public <T> T findElement(Class<T> type, Object model1) {
        List<Element> elements = this.elementsByModel.get(model1);
        if (elements == null)
            return null;
        for (Element e : elements)
            if (type.isInstance(e))
                return type.cast(e);
        return null;
    }

    public <T> T findElement(Class<T> type, Object model1, Object model2) {
        List<Element> elements = this.elementsByModel.get(model1);
        if (elements == null)
            return null;
        // model2 is compared by identity, while model1 goes through the map's equals lookup; the
        // first element of the requested type that matches wins.
        for (Element e : elements)
            if (e.getModel2() == model2 && type.isInstance(e))
                return type.cast(e);
        return null;
    }

    public <T> T findOldElement(Class<T> type, Object model1) {
        List<Element> elements = this.oldElementsByModel.get(model1);
        if (elements == null)
            return null;
        for (Element e : elements)
            if (type.isInstance(e))
                return type.cast(e);
        return null;
    }

    public <T> T findOldElement(Class<T> type, Object model1, Object model2) {
        List<Element> elements = this.oldElementsByModel.get(model1);
        if (elements == null)
            return null;
        for (Element e : elements)
            if (e.getModel2() == model2 && type.isInstance(e))
                return type.cast(e);
        return null;
    }

    /**
     * Unlike findElement, this never returns null: an unknown model yields a new empty list that
     * the caller may modify.
     */
    public <T> List<T> selectElementsByModel1(Class<T> type, Object model1) {
        List<Element> elements = this.elementsByModel.get(model1);
        List<T> selectedElements = new ArrayList<T>();
        if (elements == null)
            return selectedElements;
        for (Element e : elements)
            if (type.isInstance(e))
                selectedElements.add(type.cast(e));
        return selectedElements;
    }

    /**
     * A second call before any addElement makes the old generation the empty lists, so the earlier
     * elements can no longer be found with findOldElement.
     */
    public void clearElements() {
        // keep previous elements so they can be looked up with findOldElement
        this.oldElements = this.elements;
        this.oldElementsByModel = this.elementsByModel;
        // clear elements
        this.elements = new ArrayList<Element>();
        this.elementsByModel = new HashMap<Object, List<Element>>();
    }

    public void clearOldElements() {
        // Clears the lists in place; clearElements always replaces the current lists with new
        // ones, so the old and current collections never share a list and this leaves the current
        // elements untouched.
        this.oldElements.clear();
        this.oldElementsByModel.clear();
    }

    public void addElement(Element element) {
        this.elements.add(element);
        addToElementsByModel(element);
    }

    protected void addToElementsByModel(Element element) {
        List<Element> list;
        list = this.elementsByModel.get(element.getModel());
        if (list == null) {
            list = new ArrayList<Element>();
            this.elementsByModel.put(element.getModel(), list);
        }
        list.add(element);
    }

    public void addElements(Collection<Element> elements) {
        for (Element element : elements)
            addElement(element);
    }

    /**
     * List position sets painting order, since displayElements draws in list order and later
     * elements land over earlier ones; the per-model list still appends, so findElement order
     * follows insertion time.
     */
    public void addElement(int position, Element element) {
        this.elements.add(position, element);
        addToElementsByModel(element);
    }

    public abstract void build();

    public void displayElements(GC gc, DisplayingContext dc) {
        // Culling: an element is painted only if its bounds intersect the GC clip, so partial
        // repaints skip off-screen elements.
        float[] gcClipping = GeometrySWT.fromSWTRectangle(gc.getClipping());
        float[] elementRectangle = new float[4];
        for (Element e : this.elements) {
            e.getBounds(elementRectangle, dc);
            if (Geometry.rectangleIntersectsRectangle(elementRectangle, gcClipping)) {
                // Reset before each element so that color or width changes made by one element's
                // display do not carry over to the next.
                this.resetGc(gc, dc);
                e.display(gc, dc);
            }
        }
    }

    // background fill and grid depend on the destination
    public void displayBackground(GC gc, DisplayingContext dc) {
        this.resetGc(gc, dc);
        this.fillBackground(gc, dc);
        this.drawGrid(gc, dc);
    }

    protected void fillBackground(GC gc, DisplayingContext dc) {
        // Printers get no fill; every other destination fills the clip with the background color,
        // which resetGc in displayBackground set to the paper color.
        if (dc.getDestinationKind() != DisplayingContext.PRINTER) {
            org.eclipse.swt.graphics.Rectangle clip = gc.getClipping();
            if (clip != null)
                gc.fillRectangle(clip);
        }
    }

    protected void drawGrid(GC gc, DisplayingContext dc) {
        org.eclipse.swt.graphics.Rectangle clip = gc.getClipping();
        // The grid appears only in the main view and only when the context shows it; an SWT line
        // width of 0 draws the thinnest line.
        if (dc.isGridVisible() && dc.getDestinationKind() == DisplayingContext.MAIN_VIEW) {
            gc.setLineWidth(0);
            gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
            DrawingKit.drawGrid(gc, GeometrySWT.fromSWTRectangle(clip), dc.getGrid());
        }
    }

    // returns a rectangle (never null) containing all the elements of the diagram
    // returns a null rectangle if there are no elements
    public float[] getElementsBounds(DisplayingContext dc) {
        // The first call after invalidateBounds computes the result with the given dc. Later calls
        // return the same cached array whatever dc is passed, so every caller shares that array.
        if (this.elementsBounds == null) {
            this.elementsBounds = new float[4];
            Geometry.setNullRectangle(this.elementsBounds);
            float[] elementBounds = new float[4];
            for (Element e : this.elements) {
                e.getBounds(elementBounds, dc);
                Geometry.rectangleMergeWithRectangle(this.elementsBounds, elementBounds);
            }
        }
        return this.elementsBounds;
    }

    public void initializeGc(GC gc, DisplayingContext dc) {
        gc.setAntialias(SWT.ON);
        gc.setFont(dc.getResources().standardFont);
        gc.setLineCap(SWT.CAP_ROUND);
        gc.setLineJoin(SWT.JOIN_ROUND);
    }

    // reset stroke resources that may be altered during diagram display
    public void resetGc(GC gc, DisplayingContext dc) {
        gc.setForeground(dc.getResources().drawColor);
        gc.setBackground(dc.getResources().paperColor);
        gc.setLineWidth(2);
    }

    // class of the resources used to display this diagram
    public Class<? extends SwtResources> getSwtResourcesClass() {
        return SwtResources.class;
    }

    // does nothing by default
    public void move(int step, EditingContext ec) {
    }

    // the following canXXX methods tell whether elements and handles of the same kind move together
    protected boolean canMoveElementWith(Element movedElement, Element foreignElement, EditingContext ec) {
        // Elements move together only when their runtime classes are exactly equal; a subclass and
        // its parent class do not match.
        if (movedElement.getClass() == foreignElement.getClass())
            return true;
        return false;
    }

    protected boolean canMoveHandleWith(Handle movedHandle, Handle foreignHandle, EditingContext ec) {
        // Handles match on exact class plus type and index, so the MOVE_BOX handle with index 2 on
        // one box moves with the MOVE_BOX handle with index 2 on another.
        if (movedHandle.getClass() == foreignHandle.getClass()
                && movedHandle.getType() == foreignHandle.getType()
                && movedHandle.getIndex() == foreignHandle.getIndex())
            return true;
        return false;
    }

    // finds a matching element in the new elements collection for a given old element
    public Element findEquivalentElement(Element oldElement) {
        // The old element's exact class is the lookup type, so a new element of that class or a
        // subclass with an equal model and the identical model2 is returned, or null if the
        // rebuild produced none.
        return findElement(oldElement.getClass(), oldElement.getModel(), oldElement.getModel2());
    }

    /**
     * Get diagram actions.
     * Default implementation returns an empty list.
     */
    public List<Action> getActions(EditingContext ec) {
        return new ArrayList<Action>();
    }

    public Cursor getDisplayableCursor(Displayable hoverDisp, float[] mousePt, EditingContext ec) {
        // Only handles supply a cursor; the result is null for anything else, including when
        // nothing is hovered.
        if (hoverDisp instanceof Handle)
            return ((Handle) hoverDisp).getCursor(mousePt, ec);
        return null;
    }

}
