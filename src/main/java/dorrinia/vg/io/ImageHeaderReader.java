/*
 * Identifies a GIF, PNG or JPEG image from its first bytes and reads its pixel width and height
 * without decoding the image. extractImageHeader reads up to 32 bytes in one call and checks them
 * against each signature in turn. It hands the buffer, the offset just past the signature and the
 * count read to a parser for that format. GIF and PNG take their sizes from that first buffer,
 * while JPEG keeps reading the stream segment by segment.
 */
package dorrinia.vg.io;

import java.io.IOException;
import java.io.InputStream;

public class ImageHeaderReader {

	public static final String PNG_FORMAT = "png";
	public static final String GIF_FORMAT = "gif";
	public static final String JPG_FORMAT = "jpg";

	public static class ImageHeader {
		public final String format;
		public final int width;
		public final int height;

		public ImageHeader(String format, int width, int height) {
			this.format = format;
			this.width = width;
			this.height = height;
		}
		
		@Override
		public String toString() {
			return "ImageHeader [format=" + format + ", width=" + width + ", height="
					+ height + "]";
		}
	}

	static final byte[] GIF_SIGNATURE = { 'G', 'I', 'F' };
	static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
	static final byte[] PNG_HEADER_TYPE = { 'I', 'H', 'D', 'R' };

	static final byte[] JPG_SIGNATURE = { (byte) 0xff, (byte) 0xd8 };
	static final byte JPG_MARKER_SOF = (byte) 0xc0;
	static final byte JPG_MARKER_SOF2 = (byte) 0xc2;

	/**
	 * The read count may be below 32 or -1; unread bytes stay zero, so a short or empty stream
	 * fails every signature and reaches the exception.
	 */
	public static ImageHeader extractImageHeader(InputStream in) throws IOException {
		byte[] buffer = new byte[32];
		int read = in.read(buffer);
		if (equals(GIF_SIGNATURE, 0, buffer, 0, GIF_SIGNATURE.length)) {
			// The extra 3 skips the three-character version after "GIF", so the offset 6 lands on
			// the logical screen width.
			return extractGIFHeader(in, buffer, GIF_SIGNATURE.length + 3, read);
		} else if (equals(PNG_SIGNATURE, 0, buffer, 0, PNG_SIGNATURE.length)) {
			return extractPNGHeader(in, buffer, PNG_SIGNATURE.length, read);
		} else if (equals(JPG_SIGNATURE, 0, buffer, 0, JPG_SIGNATURE.length)) {
			return extractJPGHeader(in, buffer, JPG_SIGNATURE.length, read);
		}
		throw new IOException("Image format not supported " + new String(buffer, "ascii"));
	}

	/**
	 * Walks JPEG segments from just past the start-of-image marker until it meets an SOF0 or SOF2
	 * frame marker. Each pass first keeps at least 9 bytes buffered from offset, enough for a
	 * frame header's marker, length, precision, height and width.
	 */
	private static ImageHeader extractJPGHeader(InputStream in, byte[] buffer, int offset, int len) throws IOException {
		while (true) {
			if (len == -1)
				throw new IOException("Can't read jpg header");
			if (len - offset < 9) {
				// move the remaining bytes to the start of the buffer and refill it
				int rest = len - offset;
				System.arraycopy(buffer, offset, buffer, 0, rest);
				offset = 0;
				len = rest;
				int n;
				while (len < buffer.length && (n = in.read(buffer, len, buffer.length - len)) != -1)
					len += n;
				if (len < 9)
					throw new IOException("Can't read jpg header");
			}
			if ((buffer[offset] & 0xFF) != 0xff) {
				throw new IOException("Invalid JPG");
			} else if (buffer[offset + 1] == JPG_MARKER_SOF || buffer[offset + 1] == JPG_MARKER_SOF2) {
				break;
			} else {
				// skip this segment and move on to the next marker
				offset += 2;
				int segLength = extractBigEndianInt16(buffer, offset);
				if (segLength < 2)
					throw new IOException("Invalid JPG");
				// The segment length counts its own two length bytes, so the segment ends
				// segLength bytes from offset; e.g. segLength 16 with 10 bytes buffered past
				// offset leaves 6 to skip in the stream before the buffer is refilled.
				int skip = segLength - (len - offset);
				if (skip > 0) {
					in.skipNBytes(skip);
					len = in.read(buffer);
					offset = 0;

				} else {
					offset += segLength;
				}

			}

		}
		// found frame header
		if (buffer[offset + 4] != 8)
			throw new IOException("Unsupported Precision");
		// Frame header layout from the marker: length at +2, precision at +4, height at +5, width
		// at +7, all big-endian.
		return new ImageHeader(JPG_FORMAT, extractBigEndianInt16(buffer, offset + 4 + 3), extractBigEndianInt16(buffer,
				offset + 2 + 3));
	}

	private static ImageHeader extractGIFHeader(InputStream in, byte[] buffer, int offset, int len) throws IOException {
		// Width and height are little-endian 16-bit values at offsets 6 and 8.
		if ((len - offset) >= 7)
			return new ImageHeader(GIF_FORMAT, extractLittleEndianInt16(buffer, offset),
					extractLittleEndianInt16(buffer, offset + 2));
		else
			throw new IOException("Can't read gif header");
	}

	private static ImageHeader extractPNGHeader(InputStream in, byte[] buffer, int offset, int len) throws IOException {
		// The first chunk after the signature must be IHDR: a 4-byte length, the 4-byte type, then
		// big-endian 32-bit width and height.
		if (equals(buffer, offset + 4, PNG_HEADER_TYPE, 0, 4))
			return new ImageHeader(PNG_FORMAT, extractBigEndianInt32(buffer, offset + 8),
					extractBigEndianInt32(buffer, offset + 12));
		else
			throw new IOException("Can't read png header");
	}

	public static int extractLittleEndianInt16(byte[] data, int offset) {
		int result = 0;
		result = data[offset++] & 0xff;
		result |= (data[offset] & 0xff) << 8;
		return result;
	}

	public static int extractBigEndianInt16(byte[] data, int offset) {
		int result = 0;
		result = (data[offset++] & 0xff) << 8;
		result |= data[offset] & 0xff;
		return result;
	}

	public static int extractBigEndianInt32(byte[] data, int offset) {
		int result = 0;
		result = (data[offset++] & 0xff) << 24;
		result |= (data[offset++] & 0xff) << 16;
		result |= (data[offset++] & 0xff) << 8;
		result |= data[offset++] & 0xff;
		return result;
	}

	public static boolean equals(byte[] b1, int o1, byte[] b2, int o2, int len) {
		// Slices that run past either array compare unequal instead of throwing, so callers can
		// probe a short buffer.
		if (o1 + len > b1.length || o2 + len > b2.length) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (b1[o1 + i] != b2[o2 + i])
				return false;
		}
		return true;
	}
}
