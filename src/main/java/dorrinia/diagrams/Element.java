/*
 * Contract for a diagram element that identifies itself by one or two model objects and handles
 * its own display, hit testing, selection feedback, clicks, moves, actions and tooltips, plus a
 * Stub base with inert defaults. In the Stub, the typed entry points act only for TYPE_CLICK and
 * forward to simpler overloads. A subclass can therefore override just the boolean hitTesting or
 * getHandles to become clickable or to show handles.
 */
package dorrinia.diagrams;

import dorrinia.actions.Action;
import dorrinia.graphics.GC;

import java.util.List;

/**
 * Elements perform operations about themselves.
 */
public interface Element extends Displayable {

    /**
     * Element's generic id.
     */
    public Object getModel();

    /**
     * Element's specific id.
     */
    public Object getModel2();

    /**
     * Element's reference point.
     */
    public float[] getReferencePoint();

    /**
     * Get feedback objects.
     */
    public void getSelectionFeedback(int type, List<Displayable> result, EditingContext ec);

    /**
     * Tests anything that intersects with the given point or rectangle.
     */
    public void hitTesting(float[] mousePt, float[] selectionRect, int type, List<Element> result, EditingContext ec);

    /**
     * Gets triggered upon click into a handle of the element.
     */
    public void click(Handle handle, float[] mousePt, EditingContext ec);

    /**
     * Moves a handle to the given position.
     */
    public void move(Handle handle, float[] pt, int step, EditingContext ec);

    /**
     * Get element actions.
     */
    public List<Action> getActions(EditingContext ec);

    /**
     * Shows an element's tooltip.
     */
    public boolean toolTipRequest(float[] mousePt, EditingContext ec);

    /**
     * Default model and model2 are null, so stub elements without overrides all share the null key
     * in the diagram's per-model index.
     */
    public static abstract class Stub implements Element {

        public Object getModel() {
            return null;
        }

        public Object getModel2() {
            return null;
        }

        public abstract float[] getReferencePoint();

        public void display(GC gc, DisplayingContext dc) {
        }

        public void getSelectionFeedback(int type, List<Displayable> result, EditingContext ec) {
            // Hover and permanent feedback types produce nothing by default.
            if (type == EditingContext.TYPE_CLICK)
                getSelectionFeedback(result, ec);
        }

        /**
         * Default selection feedback: the element's handles.
         */
        public void getSelectionFeedback(List<Displayable> result, EditingContext ec) {
            // Each handle is itself displayable, so the handles serve as the feedback drawn for a
            // selected element.
            for (Handle handle : getHandles(ec))
                result.add(handle);
        }

        public List<Handle> getHandles(EditingContext ec) {
            return Handle.noHandles;
        }

        public void hitTesting(float[] mousePt, float[] selectionRect, int type, List<Element> result, EditingContext ec) {
            if (type == EditingContext.TYPE_CLICK)
                hitTesting(mousePt, selectionRect, result, ec);
        }

        public void hitTesting(float[] mousePt, float[] selectionRect, List<Element> result, EditingContext ec) {
            // Adds this element at most once per call, and only when the boolean overload reports
            // a hit; that overload returns false here, so a stub is never hit unless it is
            // overridden.
            if (hitTesting(mousePt, selectionRect, ec))
                result.add(this);
        }

        public boolean hitTesting(float[] mousePt, float[] selectionRect, EditingContext ec) {
            return false;
        }

        public void click(Handle handle, float[] mousePt, EditingContext ec) {
        }

        public void move(Handle handle, float[] pt, int step, EditingContext ec) {
        }

        public List<Action> getActions(EditingContext ec) {
            // Falls back to the owning diagram's actions, which are a new empty list unless the
            // diagram overrides getActions.
            return ec.getDiagram().getActions(ec);
        }

        public boolean toolTipRequest(float[] mousePt, EditingContext ec) {
            // no tooltip by default
            return false;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + " " + (this.getModel() != null ? this.getModel().toString() : "(null)");
        }

    }

}
