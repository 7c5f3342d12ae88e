package dorrinia.diagrams;

import dorrinia.graphics.GC;

/**
 * Anything that can be displayed: an element or a feedback object.
 */
public interface Displayable {

    /**
     * Displays the displayable itself.
     */
    void display(GC gc, DisplayingContext dc);

    /**
     * Returns displayable's bounds.
     */
    void getBounds(float[] result, DisplayingContext dc);

}
