/*
 * Shares one set of SWT fonts, images and system colours per resources class. The set is created
 * on first request and counted by its users. getSharedInstance builds the instance by reflection
 * and adds one user. Each call must be matched by one releaseSharedInstance; when the count drops
 * to zero, the instance leaves the map and disposes what it made. Within an instance, getFont and
 * getImage cache what they create by FontData and by path, so repeat requests return the same
 * object.
 */
package dorrinia;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The SWT resources a diagram is shown with. There is one shared instance per class, counted by
 * its users and disposed when the last one releases it.
 */
public class SwtResources {
	/**
	 * The map is keyed by the exact class, so a subclass gets an instance separate from
	 * SwtResources itself.
	 */
	private static final Map<Class<? extends SwtResources>, SwtResources> sharedInstances =
			new HashMap<Class<? extends SwtResources>, SwtResources>();

	private int users;

	public static SwtResources getSharedInstance(Class<? extends SwtResources> resourcesClass) {
		SwtResources resources = sharedInstances.get(resourcesClass);
		if (resources == null) {
			try {
				// The class needs a no-argument constructor that reflection can reach. Any
				// reflective failure becomes an IllegalArgumentException naming the class.
				resources = resourcesClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(resourcesClass.getName(), e);
			}
			sharedInstances.put(resourcesClass, resources);
		}
		// Every call counts a user, including the call that created the instance.
		resources.users++;
		return resources;
	}

	public static void releaseSharedInstance(Class<? extends SwtResources> resourcesClass) {
		SwtResources resources = sharedInstances.get(resourcesClass);
		// Two gets and one release leave the count at 1 and the instance alive. The second release
		// reaches 0.
		if (--resources.users == 0) {
			sharedInstances.remove(resourcesClass);
			resources.dispose();
		}
	}

	/**
	 * The display is taken when the instance is built, and every font and image below is created
	 * on it.
	 */
	private final Display display = Display.getDefault();

	private final Map<FontData, Font> fonts = new HashMap<FontData, Font>();

	private final Map<String, Image> images = new HashMap<String, Image>();

	/** Default font, foreground and background of a diagram. */
	public Font standardFont = display.getSystemFont();

	public Color drawColor = display.getSystemColor(SWT.COLOR_BLACK);

	public Color paperColor = display.getSystemColor(SWT.COLOR_WHITE);

	public Color getSystemColor(int id) {
		return display.getSystemColor(id);
	}

	public Cursor getSystemCursor(int id) {
		return display.getSystemCursor(id);
	}

	public Font getFont(FontData fontData) {
		Font font = fonts.get(fontData);
		if (font == null) {
			font = new Font(display, fontData);
			fonts.put(fontData, font);
		}
		return font;
	}

	/**
	 * The image at a classpath path such as "full/etool16/zoomplus.gif".
	 */
	public Image getImage(String path) {
		Image image = images.get(path);
		if (image == null) {
			// The stream comes through the class loader of the runtime class, so a subclass
			// resolves paths with its own loader. An IOException, including one from closing the
			// stream, becomes an IllegalArgumentException naming the path.
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
				image = new Image(display, in);
			} catch (IOException e) {
				throw new IllegalArgumentException(path, e);
			}
			images.put(path, image);
		}
		return image;
	}

	/**
	 * This frees only the fonts and images this instance created; the system font and colours
	 * belong to the Display. Clearing the maps means a later getFont or getImage creates new
	 * objects.
	 */
	protected void dispose() {
		for (Font font : fonts.values())
			font.dispose();
		fonts.clear();
		for (Image image : images.values())
			image.dispose();
		images.clear();
	}
}
