/*
 * Renders a diagram off-screen through a temporary DiagramController, either into an SWT image
 * saved to a file or into an SVG document. Both paths first call place, so the top-left of the
 * elements' bounds maps to the output's origin. They then call display to paint the background and
 * the elements through the common GC interface. The controller has no canvas and is disposed when
 * the export ends.
 */
package dorrinia.diagrams;

import dorrinia.graphics.GC;
import dorrinia.graphics.NgcGC;
import dorrinia.graphics.SWTGC;
import dorrinia.ngc.SVGGc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * Draws a whole diagram, as the view draws it, into an image file or an SVG document. Runs on the
 * SWT UI thread.
 */
public class Exporters {

    /**
     * Saves the diagram at scale in an SWT.IMAGE_* format.
     */
    public static void exportToImage(Diagram diagram, String fileName, float scale, int format) {
        DiagramController controller = new DiagramController(diagram, DisplayingContext.BITMAP_FILE, scale, null);
        float[] bounds = place(controller, scale);
        // The pixel size is the bounds' extent times the scale. Bounds {10, 20, 110, 70} at scale
        // 2 give a 200 by 100 image.
        Image image = new Image(Display.getCurrent(), Math.round((bounds[2] - bounds[0]) * scale),
                Math.round((bounds[3] - bounds[1]) * scale));
        org.eclipse.swt.graphics.GC imageGc = new org.eclipse.swt.graphics.GC(image);
        // With a clipping set, SWT answers getClipping in diagram units, as in a paint event;
        // without one, in pixels, and displayElements would skip the elements that miss them.
        imageGc.setClipping(image.getBounds());
        display(controller, new SWTGC(imageGc));
        // The GC is freed before the pixels are read. The image is freed once its data has been
        // copied into the loader.
        imageGc.dispose();
        controller.dispose();
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] {image.getImageData()};
        image.dispose();
        loader.save(fileName, format);
    }

    /**
     * Writes the diagram as SVG, unitsPerInch diagram units to the inch (96 SVG units).
     */
    public static void exportToSVG(Diagram diagram, String fileName, float unitsPerInch, String title, String description) {
        // SVG uses 96 units per inch, so 72 diagram units per inch give a scale of 96 / 72, about
        // 1.33.
        float scale = 96 / unitsPerInch;
        DiagramController controller = new DiagramController(diagram, DisplayingContext.VECTOR_FILE, scale, null);
        float[] bounds = place(controller, scale);
        // This is the drawing area in SVG units, starting at the origin that place maps the bounds
        // to.
        float[] area = {0, 0, (bounds[2] - bounds[0]) * scale, (bounds[3] - bounds[1]) * scale};
        // The writer's UTF-8 matches the encoding declared to begin.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8)) {
            SVGGc svgGc = new SVGGc(out);
            svgGc.begin(title, description, area, "UTF-8");
            NgcGC gc = new NgcGC(svgGc, Display.getCurrent(), area);
            svgGc.setImageResolver(gc);
            display(controller, gc);
            gc.dispose();
            svgGc.end();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // The controller is disposed even when writing fails and the exception is rethrown
            // unchecked.
            controller.dispose();
        }
    }

    /**
     * Puts the top left corner of the elements' bounds at the medium's origin; returns the bounds.
     */
    private static float[] place(DiagramController controller, float scale) {
        float[] bounds = controller.getDiagram().getElementsBounds(controller);
        // The window origin goes to the bounds' corner and the medium origin to (0, 0). With scale
        // 2 and bounds starting at (10, 20), that corner lands on pixel (0, 0).
        controller.setScaleWindowAndMediumOrigin(scale, new float[] {bounds[0], bounds[1]}, new float[] {0, 0});
        return bounds;
    }

    private static void display(DiagramController controller, GC gc) {
        Diagram diagram = controller.getDiagram();
        // The transform is set before any drawing. The background is painted before the elements
        // so that they lie over it.
        controller.initializeGcTransform(gc);
        diagram.initializeGc(gc, controller);
        diagram.displayBackground(gc, controller);
        diagram.displayElements(gc, controller);
    }

}
