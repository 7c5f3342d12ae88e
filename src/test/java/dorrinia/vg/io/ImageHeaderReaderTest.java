/*
 * Checks that ImageHeaderReader gets the format name and pixel size from the start of a stream
 * without decoding the image. Real PNG, GIF and JPEG headers written by ImageIO are tested, and so
 * is a hand-built JPEG whose size segment comes after a large segment read through a
 * BufferedInputStream. Data that matches no supported format must throw IOException.
 */
package dorrinia.vg.io;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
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
			// ImageIO writes a real 300 by 20 image in each format, so the reader is checked
			// against genuine headers.
			ImageIO.write(new BufferedImage(300, 20, BufferedImage.TYPE_INT_RGB), format, out);
			ImageHeaderReader.ImageHeader h = ImageHeaderReader.extractImageHeader(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(format + " " + 300 + "x" + 20, h.format + " " + h.width + "x" + h.height);
		}
	}

	@Test
	public void readsJpgPastALargeSegmentFromABufferedStream() throws IOException {
		// A 20000-byte comment segment; the buffered stream skips only what it holds.
		byte[] jpg = new byte[4 + 20000 + 11];
		jpg[0] = (byte) 0xff; jpg[1] = (byte) 0xd8; jpg[2] = (byte) 0xff; jpg[3] = (byte) 0xfe;
		// The segment length is big-endian and includes its own two length bytes, so the next
		// marker starts at offset 4 + 20000.
		jpg[4] = (byte) (20000 >> 8); jpg[5] = (byte) 20000;
		byte[] sof = {(byte) 0xff, (byte) 0xc0, 0, 11, 8, 0, 20, 1, 44, 1, 0};
		System.arraycopy(sof, 0, jpg, 4 + 20000, sof.length);
		ImageHeaderReader.ImageHeader h = ImageHeaderReader.extractImageHeader(new BufferedInputStream(new ByteArrayInputStream(jpg)));
		assertEquals("jpg 300x20", h.format + " " + h.width + "x" + h.height);
	}

	@Test(expected = IOException.class)
	public void unknownFormatThrows() throws IOException {
		// Data in none of the supported formats must throw rather than return a header.
		ImageHeaderReader.extractImageHeader(new ByteArrayInputStream("BM\0\0\0\0\0\0".getBytes("ascii")));
	}
}
