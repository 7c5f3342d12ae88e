/*
 * Builds a two-box diagram placed far from the origin and exports it to PNG and SVG. The checks
 * show that each output starts at the diagram's bounds rather than at (0, 0), and keeps the scale,
 * colours, shapes and text. The PNG is read back pixel by pixel at scaled offsets. The SVG is
 * searched as text for the exporter's attribute strings.
 */
package dorrinia.diagrams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorrinia.graphics.GC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports a diagram of two boxes, both far from the origin, one at each corner of its bounds.
 */
public class ExportersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A 40 by 20 box filled with its colour and labelled, whose bounds equal the filled area.
     */
    static class Box extends Element.Stub {
        final int x, y;
        final RGB rgb;
        final String text;

        Box(int x, int y, RGB rgb, String text) {
            this.x = x;
            this.y = y;
            this.rgb = rgb;
            this.text = text;
        }

        public float[] getReferencePoint() {
            return new float[] {x, y};
        }

        public void getBounds(float[] result, DisplayingContext dc) {
            result[0] = x;
            result[1] = y;
            result[2] = x + 40;
            result[3] = y + 20;
        }

        public void display(GC gc, DisplayingContext dc) {
            gc.setBackground(new Color(rgb));
            gc.fillRectangle(x, y, 40, 20);
            // Transparent text does not fill its extent first, so the SVG holds only the two box
            // paths.
            gc.drawString(text, x, y, true);
        }
    }

    private Diagram newDiagram() {
        // Creates the display that the colours and images need before any drawing.
        Display.getDefault();
        Diagram diagram = new Diagram() {
            public Object getModel() {
                return null;
            }

            public void build() {
            }
        };
        // Together the boxes span bounds {1000, 500, 1340, 720}.
        diagram.addElement(new Box(1000, 500, new RGB(255, 0, 0), "Alpha"));
        diagram.addElement(new Box(1300, 700, new RGB(0, 0, 255), "Beta"));
        return diagram;
    }

    private static RGB rgbAt(ImageData data, int x, int y) {
        return data.palette.getRGB(data.getPixel(x, y));
    }

    @Test
    public void exportToImage() {
        String file = new File(folder.getRoot(), "d.png").getPath();
        Exporters.exportToImage(newDiagram(), file, 2, SWT.IMAGE_PNG);
        ImageData data = new ImageLoader().load(file)[0];
        // bounds {1000, 500, 1340, 720} times 2
        assertEquals(680, data.width);
        assertEquals(440, data.height);
        // These points sit near each box's far corner, away from its text at the top-left: Alpha's
        // (1038, 518) maps to pixel (76, 36), and Beta's (1338, 718) to (676, 436).
        assertEquals(new RGB(255, 0, 0), rgbAt(data, (1038 - 1000) * 2, (518 - 500) * 2));
        assertEquals(new RGB(0, 0, 255), rgbAt(data, (1338 - 1000) * 2, (718 - 500) * 2));
        // (1100, 600) maps to pixel (200, 200), between the boxes.
        assertEquals(new RGB(255, 255, 255), rgbAt(data, (1100 - 1000) * 2, (600 - 500) * 2));
    }

    @Test
    public void exportToSVG() throws Exception {
        File file = new File(folder.getRoot(), "d.svg");
        Exporters.exportToSVG(newDiagram(), file.getPath(), 48, "T", "D");
        String svg = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // 48 units to the inch: 2 SVG units a diagram unit
        assertTrue(svg.contains("width=\"680.0\""));
        // Scales by 2 and shifts by -2 * 1000 and -2 * 500, so the bounds' corner lands at the SVG
        // origin.
        assertTrue(svg.contains("matrix(2.0,0.0,0.0,2.0,-2000.0,-1000.0)"));
        // Each fill becomes a closed path in diagram coordinates, drawn under that matrix.
        assertTrue(svg.contains("\"M 1000.0 500.0 L 1040.0 500.0 L 1040.0 520.0 L 1000.0 520.0 Z \""));
        assertTrue(svg.contains("\"M 1300.0 700.0 L 1340.0 700.0 L 1340.0 720.0 L 1300.0 720.0 Z \""));
        assertTrue(svg.contains("fill=\"#ff0000\""));
        assertTrue(svg.contains("fill=\"#0000ff\""));
        assertTrue(svg.contains(">Alpha</text>"));
        assertTrue(svg.contains(">Beta</text>"));
    }

}
