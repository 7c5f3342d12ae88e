/*
 * Writes vector drawing calls as SVG markup to an Appendable. Path calls build SVG path data in a
 * buffer, and fill, stroke and clip then write that data as path elements; text and image calls
 * write their own elements. Transforms and clips open nested g elements, and their counts are kept
 * per save level, so restore closes exactly the groups opened since the matching save. begin must
 * come first and end last: begin writes the prolog, opens the root and pushes the first save
 * level, and end pops that level and closes the root. Write errors are logged, not rethrown.
 */
package dorrinia.ngc;

import dorrinia.vg.style.Colors;
import dorrinia.vg.style.LineCap;
import dorrinia.vg.style.LineJoin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SVGGc implements Gc {
	
	private static final Logger logger = Logger.getLogger(SVGGc.class.getName());
			
	private static final String SVG_ELEMENT = "svg";
	private static final String GROUP_ELEMENT = "g";
	private static final String TEXT_ELEMENT = "text";
	private static final String PATH_ELEMENT = "path";

    // SVG versions
    public static final int SVG11 = 0;
    public static final int SVG11Basic = 1;
    public static final int SVG11Tiny = 2;
    
    protected int svg_version = SVG11;
	
	protected Appendable out;
	
	/**
	 * Names of elements whose start tag has been written and whose end tag is still pending;
	 * endElement pops the last one to close it.
	 */
	private List<String> elementStack = new ArrayList<>();
	/**
	 * One entry per save level, counting the g elements that transforms and clips opened at that
	 * level; restore pops the entry and closes that many.
	 */
	private List<Integer> groupContext = new ArrayList<>();
	
	/**
	 * Nesting depth used by putIndent; callers raise it after opening a tag and lower it before
	 * closing one, so children sit one step deeper.
	 */
	private int indent = 0;
	private String indentPattern = "  ";
	
	/**
	 * Current point, updated by each path segment so arcTo knows where its first leg starts;
	 * closePath leaves it unchanged.
	 */
	protected float x0;
	protected float y0;
	
	/**
	 * Path data for the current path, such as "M 0.0 0.0 L 10.0 0.0 Z "; fill, stroke and clip
	 * read it without clearing it, so one path can be both filled and stroked.
	 */
	private StringBuilder currentPath = new StringBuilder();
	private int clipCount = 0;

	protected ImageResolver imageResolver;
	
	public SVGGc(Appendable out) {
		this.out = out;
	}
	
	/**
	 * bounds holds min x, min y, max x, max y; for {10, 20, 110, 70} the root gets width 100.0,
	 * height 50.0 and viewBox "10.0 20.0 100.0 50.0". The final save gives top-level transforms
	 * and clips a group count to add to, which the restore in end unwinds.
	 */
	public void begin(String title, String description, float[] bounds, String encoding) {
		float width = bounds[2] - bounds[0];
		float height= bounds[3] - bounds[1];
		try {
			out.append("<" + "?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"no\"?>\n");
			out.append("<" + "!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" "		
					+ "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
			startElement(SVG_ELEMENT, 
					attributes("xmlns", "http://www.w3.org/2000/svg",
					   "xmlns:xlink", "http://www.w3.org/1999/xlink",
					   "version", "1.1",
					   "width", width,
					   "height", height,
					   "viewBox", bounds[0] + " " + bounds[1] + " " + width + " " + height));
			indent++;
			if (description != null) elementContent("desc", attributes(), description);
			if (title != null) elementContent("title", attributes(), title);
			save();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error when writing to appendable", e);
		}
	}

	/**
	 * Closes the groups still open at the base save level before closing the root svg, so any save
	 * and restore calls made in between must be balanced for the right elements to close.
	 */
	public void end() {
		restore();
		indent--;
		endElement();
	}

	@Override
	public void beginPath() {
		// Starts a fresh buffer; without this call, new segments are appended to the previous
		// path.
		currentPath = new StringBuilder();
	}

	@Override
	public void moveTo(float x, float y) {
		currentPath.append('M');
		currentPath.append(' ');
		currentPath.append(x);
		currentPath.append(' ');
		currentPath.append(y);
		currentPath.append(' ');
		x0 = x;
		y0 = y;
	}

	@Override
	public void lineTo(float x, float y) {
		currentPath.append('L');
		currentPath.append(' ');
		currentPath.append(x);
		currentPath.append(' ');
		currentPath.append(y);
		currentPath.append(' ');
		x0 = x;
		y0 = y;
	}

	@Override
	public void cubicTo(float cp1x, float cp1y,
						float cp2x, float cp2y,
						float x, float y) {
		currentPath.append('C');
		currentPath.append(' ');
		currentPath.append(cp1x);
		currentPath.append(' ');
		currentPath.append(cp1y);
		currentPath.append(' ');
		currentPath.append(cp2x);
		currentPath.append(' ');
		currentPath.append(cp2y);
		currentPath.append(' ');
		currentPath.append(x);
		currentPath.append(' ');
		currentPath.append(y);
		currentPath.append(' ');
		x0 = x;
		y0 = y;
	}

	@Override
	public void quadTo(float cpx, float cpy, float x, float y) {
		currentPath.append('Q');
		currentPath.append(' ');
		currentPath.append(cpx);
		currentPath.append(' ');
		currentPath.append(cpy);
		currentPath.append(' ');
		currentPath.append(x);
		currentPath.append(' ');
		currentPath.append(y);
		currentPath.append(' ');
		x0 = x;
		y0 = y;
	}

	@Override
	public void arcTo(float x1, float y1, float x2, float y2, float radius) {
		// Moves the current point and the second target so the corner (x1, y1) becomes the origin.
		float x0_ = x0 - x1;
		float y0_ = y0 - y1;
		float x2_ = x2 - x1;
		float y2_ = y2 - y1;
	    
	    float d0 = (float)Math.sqrt(x0_ * x0_ + y0_ * y0_);
	    // A zero-length leg has no direction, so the corner is reached with a straight line.
	    if (d0 == 0f) {
	    	lineTo(x1, y1);
	    	return;
	    }
	    float d2 = (float)Math.sqrt(x2_ * x2_ + y2_ * y2_);
	    if (d2 == 0f) {
	    	lineTo(x1, y1);
	    	return;
	    }
	    
	    // Unit vectors along the two legs, pointing away from the corner.
	    float xv0 = x0_ / d0;
	    float yv0 = y0_ / d0;
	    float xv2 = x2_ / d2;
	    float yv2 = y2_ / d2;
	    
	    // Each normal is its leg direction turned a quarter turn, then flipped if needed to face
	    // the other leg, so both point into the angle where the circle's centre lies.
	    float xn0 = -yv0;
	    float yn0 = xv0;
	    float xn2 = -yv2;
	    float yn2 = xv2;
	    
	    if (xn0 * x2_ + yn0 * y2_ < 0) {
	    	xn0 = -xn0;
	    	yn0 = -yn0;
	    }
	    if (xn2 * x0_ + yn2 * y0_ < 0) {
	    	xn2 = -xn2;
	    	yn2 = -yn2;
	    }
	    
	    // det is zero when the legs are parallel; then no circle touches both, and a line to the
	    // corner is drawn instead.
	    float det = xn0 * yn2 - xn2 * yn0;
	    if (det == 0f) {
	    	lineTo(x1, y1);
	    	return;
	    }
	    // Centre of the circle relative to the corner, at distance radius from both legs. For
	    // current point (0, 0), corner (10, 0), target (10, 10) and radius 2, the normals are (0,
	    // 1) and (-1, 0), det is 1 and the centre offset is (-2, 2), which puts the centre at (8,
	    // 2).
	    float q = radius / det;
	    float xc_ = (yn2 - yn0) * q;
	    float yc_ = (xn0 - xn2) * q;
	    
	    // delta is the distance from the corner to each tangent point, found by projecting the
	    // centre onto the first leg; in the example it is 2, which gives tangent points (8, 0) and
	    // (10, 2).
	    float delta = xv0 * xc_ + yv0 * yc_;
	    float xq0 = x1 + xv0 * delta;
	    float yq0 = y1 + yv0 * delta;
	    float xq2 = x1 + xv2 * delta;
	    float yq2 = y1 + yv2 * delta;
	    
	    // The usual cubic Bezier circle constant: the control points sit delta * magic from each
	    // tangent point toward the corner, which gives (9.10, 0) and (10, 0.90) in the example.
	    final float magic = 0.5522848f;
	    float dd = delta * (1 - magic);
	    lineTo(xq0, yq0);
	    cubicTo(x1 + xv0 * dd, y1 + yv0 * dd, x1 + xv2 * dd, y1 + yv2 * dd, xq2, yq2);
	    x0 = xq2;
	    y0 = yq2;
	}

	@Override
	public void closePath() {
		currentPath.append('Z');
		currentPath.append(' ');
	}

	@Override
	public void fill(int color) {
		// Writes a self-closing path with stroke turned off; Colors.toCSSColor turns the int color
		// into the CSS value.
		element(PATH_ELEMENT, attributes(
				"d", currentPath.toString(),
				"fill", Colors.toCSSColor(color),
				"stroke", "none"));
	}

	@Override
	public void stroke(int color, StrokeAttrs attributes) {
		// lineCap and lineJoin are ordinals into the LineCap and LineJoin enums, and the
		// constant's name is written as the attribute value; an index outside the enum throws
		// ArrayIndexOutOfBoundsException.
		element(PATH_ELEMENT, attributes(
				"d", currentPath.toString(),
				"stroke", Colors.toCSSColor(color),
				"fill", "none",
				"stroke-width", attributes.lineWidth,
				"stroke-linecap", LineCap.values()[attributes.lineCap].name(), 
				"stroke-linejoin", LineJoin.values()[attributes.lineJoin].name()));
	}
	
	@Override
	public void clip() {
		// Needs an open save level; the clip group stays open and is counted at that level, so the
		// clip lasts until the matching restore.
		int stackIndex = groupContext.size() - 1;
		Integer nbGroup = groupContext.get(stackIndex);
		// Numbered across the document, so every clip path id is unique.
		String clipPathId = "clipPath" + clipCount++;
		// Defines the current path as a clip path, then opens a group that refers to it by id so
		// that later drawing is clipped.
		startElement("clipPath", attributes("id", clipPathId));
		indent++;
		element(PATH_ELEMENT, attributes("d",  currentPath.toString()));
		indent--;
		endElement();
		startElement("g", attributes("clip-path", "url(#" + clipPathId +")")); 
		indent++;
		groupContext.set(stackIndex, nbGroup + 1);
	}
	
	@Override
	public void text(String text, float x, float y, int color,
			int horizontalAlign, int verticalAlign, TextAttrs attrs) {
		// horizontal: 0 = start, 1 = middle, 2 = end
		String textAnchor = "start";
		// Unknown values keep the start anchor.
		switch (horizontalAlign) {
		case H_ALIGN_LEFT: textAnchor = "start"; break;
		case H_ALIGN_CENTER: textAnchor = "middle"; break;
		case H_ALIGN_RIGHT: textAnchor = "end"; break;
		}
		// vertical: 0 = top edge, 1 = central, 2 = ideographic, 3 = alphabetic baseline
		String dominantBaseline = "alphabetic";
		// Unknown values keep the alphabetic baseline.
		switch (verticalAlign) {
		case V_ALIGN_TOP: dominantBaseline = "text-before-edge"; break;
		case V_ALIGN_CENTER: dominantBaseline = "central"; break;
		case V_ALIGN_BOTTOM: dominantBaseline = "ideographic"; break;
		case V_ALIGN_BASELINE: dominantBaseline = "alphabetic"; break;
		}
		elementContent(TEXT_ELEMENT, attributes(
				"x", x,
				"y", y,
				"font-family", attrs.fontFamily,
				"font-size", attrs.fontHeight,
				"fill", Colors.toCSSColor(color),
				"text-anchor", textAnchor,
				"dominant-baseline", dominantBaseline), text);
	}
	
	@Override
	public void image(String imageId, float x, float y, int horizontalAlign, int verticalAlign) {
		// Needs a resolver set beforehand; if the resolver does not return an ImageInfo, nothing
		// is drawn.
		Object image = getImageResolver().getImage(imageId, ImageInfo.class);
		if (image instanceof ImageInfo) {
			ImageInfo info = (ImageInfo)image;
			// SVG places an image by its top-left corner, so other alignments shift the origin;
			// for width 40 and center alignment, x 100 becomes 80.
			if (horizontalAlign != H_ALIGN_LEFT || verticalAlign != V_ALIGN_TOP) {
				if (horizontalAlign == H_ALIGN_CENTER) x -= info.width / 2f;
				else if (horizontalAlign == H_ALIGN_RIGHT) x -= info.width;
				if (verticalAlign == V_ALIGN_CENTER) y -= info.height / 2f;
				else if (verticalAlign == V_ALIGN_BOTTOM) y -= info.height;
			}
			element("image", attributes("x", x, "y", y, 
					"width", info.width, "height", info.height,
					"xlink:href", info.url));
		}
	}
	
	@Override
	public void save() {
		// Opens a new level with no groups yet; the graphics state lives in the nesting of g
		// elements, so saving only marks where restore should stop.
		groupContext.add(0);
	}

	@Override
	public void restore() {
		// Removes by index, so a restore with no matching save throws IndexOutOfBoundsException
		// once the list is empty.
		Integer nbTransform = groupContext.remove(groupContext.size() - 1);
		for (int i = 0; i < nbTransform; i++) {
			indent--;
			endElement();
		}
	}

	@Override
	public void transform(float m11, float m12, float m21, float m22, float dx, float dy) {
		// Each transform opens a g element that stays open and is counted at the current save
		// level; transforms compose by nesting.
		startElement(GROUP_ELEMENT, attributes("transform", "matrix(" + m11 + "," + m12 + "," + m21 + "," + m22 + "," + dx + "," + dy + ")"));
		indent++;
		int stackIndex = groupContext.size() - 1;
		groupContext.set(stackIndex, groupContext.get(stackIndex) + 1);
	}

	@Override
	public void translate(float x, float y) {
		startElement(GROUP_ELEMENT, attributes("transform", "translate(" + x + "," + y + ")"));
		indent++;
		int stackIndex = groupContext.size() - 1;
		groupContext.set(stackIndex, groupContext.get(stackIndex) + 1);
	}

	@Override
	public void scale(float xScale, float yScale) {
		startElement(GROUP_ELEMENT, attributes("transform", "scale(" + xScale + "," + yScale + ")"));
		indent++;
		int stackIndex = groupContext.size() - 1;
		groupContext.set(stackIndex, groupContext.get(stackIndex) + 1);
	}

	@Override
	public void rotate(double angle) {
		// Converts radians to the degrees SVG expects, so Math.PI / 2 is written as rotate(90.0).
		startElement(GROUP_ELEMENT, attributes("transform", "rotate(" + angle * 180 / Math.PI + ")"));
		indent++;
		int stackIndex = groupContext.size() - 1;
		groupContext.set(stackIndex, groupContext.get(stackIndex) + 1);
	}
	
	@Override
	public void rect(float x, float y, float width, float height) {
		float x2 = x + width;
		float y2 = y + height;
		moveTo(x, y);
		lineTo(x2, y);
		lineTo(x2, y2);
		lineTo(x, y2);
		closePath();
	}

	@Override
	public void roundedRect(float x, float y, float width, float height, float r) {
		float x2 = x + width;
		float y2 = y + height;
		// Starts in the middle of the top edge so that each corner is reached through arcTo with a
		// distinct current point; each arcTo leaves the current point on the next edge, for
		// example the first ends at (x2, y + r).
		moveTo((x + x2) / 2, y);
		arcTo(x2, y, x2, y2, r);
		arcTo(x2, y2, x, y2, r);
		arcTo(x, y2, x, y, r);
		arcTo(x, y, x2, y, r);
		closePath();
	}

	@Override
	public void text(String text, float x, float y, int color, int horizontalAlign, TextAttrs attributes) {
		// Defaults the vertical alignment to the baseline.
		text(text, x, y, color, horizontalAlign, V_ALIGN_BASELINE, attributes);		
	}

	@Override
	public void text(String text, float x, float y, int color, TextAttrs attributes) {
		// Left-aligned on the baseline.
		text(text, x, y, color, H_ALIGN_LEFT, V_ALIGN_BASELINE, attributes);		
	}
	
	protected void putIndent() {
		try {
			for (int i = 0; i < indent; i++)
				out.append(indentPattern);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error when writing to appendable", e);
		}
	}
	
	/**
	 * Pushes the name before writing, so the caller must either pop it (self-closing or inline
	 * content) or leave it for endElement. The tag is left unclosed for the caller to finish.
	 */
	private void beginStartTag(String elementName, Map<String, Object> attrs) {
		try {
			elementStack.add(elementName);
			putIndent();
			out.append("<");
			out.append(elementName);
			// HashMap iteration order, not the order in which attributes were given, decides the
			// order they appear in.
			for (Map.Entry<String, Object> attr : attrs.entrySet()) {
				out.append(" ");
				out.append(attr.getKey());
				out.append("=\"");
				string(String.valueOf(attr.getValue()), false);
				out.append("\"");
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error when writing to appendable", e);
		}
	}

	private void startElement(String elementName, Map<String, Object> attrs) {
		try {
			beginStartTag(elementName, attrs);
			out.append(">");
			out.append("\n");
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error when writing to appendable", e);
		}
	}

	private void element(String elementName, Map<String, Object> attrs) {
		try {
			beginStartTag(elementName, attrs);
			out.append("/>");
			// Self-closing, so the name pushed by beginStartTag is popped at once.
			elementStack.remove(elementStack.size() - 1);
			out.append("\n");
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error when writing to appendable", e);
		}
	}

	/**
	 * Writes the start tag, the escaped text and the end tag on one line, and pops the name
	 * because no endElement follows; null content becomes the text "null".
	 */
	private void elementContent(String elementName, Map<String, Object> attrs, String content) {
		try {
			beginStartTag(elementName, attrs);
			out.append(">");
			string(String.valueOf(content), false);
			elementStack.remove(elementStack.size() - 1);
			out.append("</");
			out.append(elementName);
			out.append(">");
			out.append("\n");
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error when writing to appendable", e);
		}
	}
	
	/**
	 * hardSpaces turns each space into a no-break space, U+00A0, which is then written as is.
	 */
	protected void string(String string, boolean hardSpaces) {
		try {
			for (int i = 0; i < string.length(); i++) {
				char c = string.charAt(i);
				if (hardSpaces && c == ' ')
					c = '\u00A0';
				// Escapes control characters, the markup characters and the double quote as hex
				// references, so '<' becomes "&#x3c;". Attribute values are double-quoted, so
				// apostrophes pass through.
				if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '"') {
					out.append('&');
					out.append('#');
					out.append('x');
					out.append(Integer.toHexString(c));
					out.append(';');
				} else {
					out.append(c);				
				}
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error when writing to appendable", e);
		}
	}

	private void endElement() {
		try {
			// Pops the element opened most recently, so end tags come in the reverse order of the
			// startElement calls.
			String elementName = elementStack.remove(elementStack.size() - 1);
			putIndent();
			out.append("</");
			out.append(elementName);
			out.append(">");
			out.append("\n");
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error when writing to appendable", e);
		}
	}

	private Map<String, Object> attributes(Object... attrs) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		return addAttributes(attributes, attrs);
	}
	
	/**
	 * Takes names and values in turn; both are converted with String.valueOf, so a float 2.5
	 * becomes "2.5". An odd count throws ArrayIndexOutOfBoundsException, and a repeated name keeps
	 * its last value.
	 */
	private Map<String, Object> addAttributes(Map<String, Object> attributes, Object... attrs) {
		for (int i = 0; i < attrs.length; i += 2) {
			String name = String.valueOf(attrs[i]);
			String value = String.valueOf(attrs[i + 1]);
			attributes.put(name, value);
		}
		return attributes;
	}

	public ImageResolver getImageResolver() {
		return imageResolver;
	}

	public void setImageResolver(ImageResolver imageResolver) {
		this.imageResolver = imageResolver;
	}
	
	/**
	 * Size and reference that the resolver supplies to image; width and height are written as the
	 * element's size and used to offset aligned images.
	 */
	public static class ImageInfo {
		int width;
		int height;
		String url;
		
		public ImageInfo(int width, int height, String url) {
			this.width = width;
			this.height = height;
			this.url = url;
		}
	}
}
