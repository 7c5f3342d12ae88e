package dorrinia.vg.io;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageHeaderReaderTest {

	@Test
	public void readsFormatAndSize() throws IOException {
		for (String format : new String[] {"png", "gif", "jpg"}) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(300, 20, BufferedImage.TYPE_INT_RGB), format, out);
			ImageHeaderReader.ImageHeader h = ImageHeaderReader.extractImageHeader(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(format + " " + 300 + "x" + 20, h.format + " " + h.width + "x" + h.height);
		}
	}

	@Test(expected = IOException.class)
	public void unknownFormatThrows() throws IOException {
		ImageHeaderReader.extractImageHeader(new ByteArrayInputStream("BM\0\0\0\0\0\0".getBytes("ascii")));
	}
}
