package dorrinia.diagrams;

import dorrinia.SwtResources;
import dorrinia.graphics.GC;

import java.util.List;

/**
 * Used by the elements to access the display environment.
 */
public interface DisplayingContext {

    // dc purposes
    public static final int MAIN_VIEW = 0;
    public static final int OUTLINE_VIEW = 1;
    /**
     * Values returned by getDestinationKind. Diagram skips the background fill for PRINTER and
     * draws the grid only for MAIN_VIEW.
     */
    public static final int PRINTER = 2;
    public static final int BITMAP_FILE = 3;
    public static final int VECTOR_FILE = 4;

    public Diagram getDiagram();

    public float[] getVisibleAreaBounds();

    public float[] getTransformationMatrix();

    public SwtResources getResources();

    public List<Element> getSelectedElements();

    public Element getPrimarySelection();

    public boolean isSelected(Element element);

    /**
     * Returns the destination kind: screen, printer...
     */
    public int getDestinationKind();

    public float[] getGrid();

    public boolean isGridVisible();

    public GC getServiceGc();

    /**
     * Used as a registry by the display process.
     */
    public <T> T getData(Class<T> key);

    /**
     * The key class also types the value, so each class holds at most one entry.
     */
    public <T> void setData(Class<T> key, T value);

}
