/*
 * Contract for an interactive handle attached to an element, identified by that element, a type
 * code and an index, plus a Stub base that stores a model-space anchor point and a size and offset
 * given in screen units. The Stub converts the screen quantities through the inverse of the
 * context's transformation matrix to get its point and hit bounds. It forwards clicks and moves to
 * its element with itself as argument, shows a tooltip balloon when text is set, and picks a
 * cursor from its type and index.
 */
package dorrinia.diagrams;

import dorrinia.geometry.Geometry;
import dorrinia.geometry.Transformation;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;

/**
 * Used to fully control an element through user interaction.
 */
public interface Handle extends Displayable {

    /**
     * Type codes read by getCursor and compared in Diagram.canMoveHandleWith; for MOVE_BOX handles
     * the index picks a resize direction.
     */
    public static final int MOVE_BOX = 100;
    public static final int MOVE_CONNECTION_VERTEX = 101;
    public static final int MOVE_CONNECTION_EDGE = 102;
    public static final int CREATE_CONNECTION_POINT = 200;

    /**
     * Shared immutable empty list returned when an element has no handles; adding to it throws
     * UnsupportedOperationException.
     */
    public static final List<Handle> noHandles = Collections.emptyList();

    // Handle data members
    public Element getElement();

    public int getType();

    public int getIndex();

    /**
     * Custom mouse hit testing.
     */
    public boolean hitTesting(float[] mousePt, EditingContext ec);

    /**
     * Mostly used to display track feedback during movement.
     */
    public float[] getPoint(DisplayingContext dc);

    public void setIndex(int index);

    public void setType(int type);

    public boolean sameAs(Handle handle);

    public void click(float[] mousePt, EditingContext ec);

    public void move(float[] pt, int step, EditingContext ec);

    public boolean toolTipRequest(float[] mousePt, EditingContext ec);

    public Cursor getCursor(float[] mousePt, EditingContext ec);

    public static abstract class Stub implements Handle {

        protected Element element;
        protected int type;
        protected int index;
        /**
         * Tooltip content.
         */
        protected String toolTipText;
        /**
         * Anchor point in model coordinates; the screen fields below are converted through the
         * inverse of the context's transformation matrix before being added to it.
         */
        protected float x;
        protected float y;
        protected float screenOffsetX;
        protected float screenOffsetY;
        protected float screenWidth;
        protected float screenHeight;

        // getters & setters
        public Element getElement() {
            return this.element;
        }

        public int getType() {
            return this.type;
        }

        public int getIndex() {
            return this.index;
        }

        public String getToolTipText() {
            return this.toolTipText;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setToolTipText(String toolTipText) {
            this.toolTipText = toolTipText;
        }

        public float[] getPoint(DisplayingContext dc) {
            float[] transformationMatrix = dc.getTransformationMatrix();
            // The result is the anchor shifted by the screen offset mapped back to model space.
            return new float[]{
                    x + Transformation.vectorInverseTransformX(transformationMatrix, screenOffsetX, screenOffsetY),
                    y + Transformation.vectorInverseTransformY(transformationMatrix, screenOffsetX, screenOffsetY)
            };
        }

        // calculate handle's bounds for mouse hit testing
        public void getBounds(float[] result, DisplayingContext dc) {
            float[] transformationMatrix = dc.getTransformationMatrix();
            // Width and height are each inverse-transformed along their own axis only.
            float linearScreenWidth = Transformation.vectorInverseTransformX(transformationMatrix, screenWidth, 0);
            float linearScreenHeight = Transformation.vectorInverseTransformY(transformationMatrix, 0, screenHeight);
            // Centered on the offset anchor: with x=10, a zero offset and a converted width of 4,
            // the left edge is 10-4/2=8 and the right edge is 8+4=12.
            result[0] = x + Transformation.vectorInverseTransformX(transformationMatrix, screenOffsetX, 0) - linearScreenWidth / 2;
            result[1] = y + Transformation.vectorInverseTransformY(transformationMatrix, 0, screenOffsetY) - linearScreenHeight / 2;
            result[2] = result[0] + linearScreenWidth;
            result[3] = result[1] + linearScreenHeight;
        }

        public boolean hitTesting(float[] mousePt, EditingContext ec) {
            float[] hb = new float[4];
            // The editing context serves as the displaying context, since EditingContext extends
            // DisplayingContext.
            getBounds(hb, ec);
            return Geometry.rectangleContainsPoint(hb, mousePt);
        }

        public boolean sameAs(Handle handle) {
            // Requires the identical owning element plus equal type and index; position and
            // tooltip are ignored.
            if (this.element == handle.getElement()
                    && this.type == handle.getType()
                    && this.index == handle.getIndex())
                return true;
            return false;
        }

        public void click(float[] mousePt, EditingContext ec) {
            // A handle without an element ignores clicks and moves.
            if (this.element != null)
                this.element.click(this, mousePt, ec);
        }

        // performs the eventual item move or resize
        public void move(float[] pt, int step, EditingContext ec) {
            if (this.element != null)
                this.element.move(this, pt, step, ec);
        }

        public boolean toolTipRequest(float[] mousePt, EditingContext ec) {
            // Returning true tells the caller a tooltip was shown; with null text nothing is shown
            // and the result is false.
            if (this.toolTipText != null) {
                ec.showBalloon(this.toolTipText);
                return true;
            }
            return false;
        }

        public Cursor getCursor(float[] mousePt, EditingContext ec) {
            if (type == MOVE_BOX) {
                // Indexes pair up: 1/5 and 3/7 get the two diagonal resize cursors, 0/4 the
                // horizontal one and 2/6 the vertical one; any other index, such as 8, gets the
                // four-way move cursor.
                switch (index) {
                    case 1:
                    case 5:
                        return ec.getResources().getSystemCursor(SWT.CURSOR_SIZENWSE);
                    case 0:
                    case 4:
                        return ec.getResources().getSystemCursor(SWT.CURSOR_SIZEWE);
                    case 3:
                    case 7:
                        return ec.getResources().getSystemCursor(SWT.CURSOR_SIZENESW);
                    case 2:
                    case 6:
                        return ec.getResources().getSystemCursor(SWT.CURSOR_SIZENS);
                    default:
                        return ec.getResources().getSystemCursor(SWT.CURSOR_SIZEALL);
                }
            } else if (type == MOVE_CONNECTION_VERTEX || type == CREATE_CONNECTION_POINT) {
                return ec.getResources().getSystemCursor(SWT.CURSOR_SIZEALL);
            } else {
                // Every other type, including MOVE_CONNECTION_EDGE, gets the hand cursor.
                return ec.getResources().getSystemCursor(SWT.CURSOR_HAND);
            }
        }

        public String toString() {
            // String.valueOf prints "null" for a missing element instead of throwing.
            return this.getClass().getSimpleName() + " " + this.type + " " + this.index + " " + String.valueOf(this.element);
        }

    }

}
