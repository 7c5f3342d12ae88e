/*
 * Converts CSS color text to packed 0xRRGGBB ints and back, and splits or scales those ints by
 * channel. parseCssColor chooses a branch by the text's form and builds its result through toRGB,
 * using the named-color enums for keywords; any failure yields -1.
 */
package dorrinia.vg.style;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Colors {
	static Logger logger = Logger.getLogger(Colors.class.getName());

	/**
	 * Parse a CSS color definition, Supports, #rgb, #rrggbb, rgb() and colors names
	 * 
	 * @param s
	 *            color definition
	 * @return rgb value, -1 if parsing failed
	 */
	public static final int parseCssColor(String s) {
		if (s == null || s.length() == 0)
			return -1;
		try {
			s = s.trim();
			if (s.startsWith("#")) {
				s = s.substring(1);
				// Each shorthand digit is doubled into a byte: "#f80" gives 0xff, 0x88 and 0x00,
				// so 0xff8800.
				if (s.length() == 3) {
					int r = Integer.parseInt(s.substring(0, 1), 16);
					r = (r << 4) | r;
					int g = Integer.parseInt(s.substring(1, 2), 16);
					g = (g << 4) | g;
					int b = Integer.parseInt(s.substring(2, 3), 16);
					b = (b << 4) | b;
					return toRGB(r, g, b);
				} else if (s.length() == 6) {
					int r = Integer.parseInt(s.substring(0, 2), 16);
					int g = Integer.parseInt(s.substring(2, 4), 16);
					int b = Integer.parseInt(s.substring(4, 6), 16);
					return toRGB(r, g, b);
				} else {
					return -1;
				}
			} else if (s.startsWith("rgb(")) {
				// Drops "rgb(" and the final character, then expects at least three
				// comma-separated parts; fewer throw and end in the -1 path below.
				s = s.substring(4, s.length() - 1);
				String[] srgb = s.split(",");
				String sr = srgb[0].trim();
				String sb = srgb[2].trim();
				String sg = srgb[1].trim();
				int r = parseColorComponent(sr);
				int g = parseColorComponent(sg);
				int b = parseColorComponent(sb);
				return toRGB(r, g, b);
			} else {
				CSSNamedColor c;
				try {
					// A failed lookup here is swallowed, so the name is then tried against
					// DefaultSystemColor.
					c = CSSNamedColor.valueOf(s.toLowerCase());
					if (c != null)
						return c.toRGB();
				} catch (Exception ex) {

				}
				try {
					DefaultSystemColor c2 = DefaultSystemColor.valueOf(s.toLowerCase());
					if (c2 == null)
						return -1;
					return c2.toRGB();
				} catch (Exception ex) {
					return -1;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error parsing color", ex);
			return -1;
		}
	}

	static final int parseColorComponent(String sc) {
		int c;
		if (sc.endsWith("%")) {
			float colorPercent = Float.parseFloat(sc.substring(0, sc.length() - 1));
			// Percentages scale to 0–255 and round: "50%" gives round(127.5) = 128.
			c = Math.round(255 * colorPercent / 100);
		} else {
			c = Integer.parseInt(sc);
		}
		return c;
	}

	public static final int toRGB(int red, int green, int blue) {
		// Each channel keeps only its low 8 bits, so 256 packs as 0.
		return ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
	}

	public static final int getRed(int rgb) {
		return (rgb & 0x00ff0000) >>> 16;
	}

	public static final int getGreen(int rgb) {
		return (rgb & 0x0000ff00) >>> 8;
	}

	public static final int getBlue(int rgb) {
		return (rgb & 0x000000ff);
	}

	/**
	 * Shifts the color up and puts opacity in the new low byte, as 0xRRGGBBAA; fromRGBAToRGB drops
	 * that byte again.
	 */
	public int fromRGBtoRGBA(int rgb, int opacity) {
		return (rgb << 8) | opacity & 0xff;
	}

	public static int fromRGBAToRGB(int rgba) {
		return (rgba & 0xffffff00) >>> 8;
	}

	public static final int applyOpacityToRGB(int rgb, int opacity) {
		opacity &= 0xff;
		// Channels and opacity are widened to 16 bits by repeating their byte, then multiplied and
		// divided by 0xffff, and the high byte is kept. Red 0xff with opacity 0x40 gives
		// 0xffff*0x4040/0xffff = 0x4040, so red becomes 0x40.
		int alpha = (opacity << 8) | opacity;
		int red = Colors.getRed(rgb);
		int green = Colors.getGreen(rgb);
		int blue = Colors.getBlue(rgb);
		red = (red << 8) | red;
		green = (green << 8) | green;
		blue = (blue << 8) | blue;
		red = (red * alpha) / 0xffff;
		green = (green * alpha) / 0xffff;
		blue = (blue * alpha) / 0xffff;
		return ((red & 0xff00) << 8) | ((green & 0xff00)) | ((blue & 0xff00) >> (8));
	}

	public static final String toCSSColor(int color) {
		String hexString = Integer.toHexString(color);
		StringBuilder out = new StringBuilder();
		out.append('#');
		// Pads the hex digits with leading zeros to six, so 0xff becomes "#0000ff".
		for (int i = 6 - hexString.length(); i > 0; i--) {
			out.append('0');
		}
		out.append(hexString);
		return out.toString();
	}

}
