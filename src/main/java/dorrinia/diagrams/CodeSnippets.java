/*
 * Deprecated static entry points for exporting a diagram to a raster image or to SVG, each
 * forwarding to Exporters. The dialog variants first ask the user for a target path with an SWT
 * save dialog, and export only if a path was chosen.
 */
package dorrinia.diagrams;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

/**
 * @deprecated Use {@link Exporters} instead.
 */
@Deprecated
public class CodeSnippets {

    public static void exportToImage(Diagram diagram, String fileName, float scale, int format) {
        Exporters.exportToImage(diagram, fileName, scale, format);
    }

    public static void exportToSVG(Diagram diagram, String fileName, float unitsPerInch, String title, String description) {
        Exporters.exportToSVG(diagram, fileName, unitsPerInch, title, description);
    }

    public static void exportToSVGDialog(Diagram diagram, String initialFileName, float unitsPerInch, String title, String description) {
        // Needs the SWT UI thread, since Display.getCurrent() is null on any other thread.
        FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
        dialog.setFileName(initialFileName);
        String fileName = dialog.open();
        // A null name means the dialog was cancelled, so nothing is exported.
        if (fileName == null)
            return;
        Exporters.exportToSVG(diagram, fileName, unitsPerInch, title, description);
    }

    public static void exportToImageDialog(Diagram diagram, String initialFileName, float scale, int format) {
        FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
        dialog.setFileName(initialFileName);
        String fileName = dialog.open();
        if (fileName == null)
            return;
        Exporters.exportToImage(diagram, fileName, scale, format);
    }

}
