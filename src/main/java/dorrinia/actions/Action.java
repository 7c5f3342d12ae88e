/*
 * Describes one command by its label, image, style bits, enabled state, toggle state and how it is
 * to be run. ActionManager reads these to build menus and tool items. Stub supplies the defaults:
 * the label doubles as the id, the action is always shown and enabled, its toggle state is off,
 * and it runs through the ActionExecuter.
 */
package dorrinia.actions;

import org.eclipse.swt.graphics.Image;

/**
 * A command offered in menus and toolbars. The style is a set of bits: 1 context menu, 4 toolbar
 * button, 3 zoom combo, 32 toggle.
 */
public interface Action {
	public String getId();

	public String getLabel();

	public Image getImage();

	public boolean hasStyle(int style);

	/**
	 * 1 shown and enabled, 3 shown but disabled.
	 */
	public int getVisibility();

	public boolean getBooleanState();

	/**
	 * 0 runs the action at once; otherwise it runs through the ActionExecuter.
	 */
	public int getExecutionModel();

	public void run();

	public static abstract class Stub implements Action {
		protected String label;

		protected Image image;

		protected int style;

		public Stub(String label) {
			this(label, null, 0);
		}

		public Stub(String label, Image image, int style) {
			this.label = label;
			this.image = image;
			this.style = style;
		}

		public String getId() {
			return label;
		}

		public String getLabel() {
			return label;
		}

		public Image getImage() {
			return image;
		}

		public boolean hasStyle(int style) {
			// This is true only when every bit asked for is set. With style 5, hasStyle(1) and
			// hasStyle(4) hold, but hasStyle(3) does not, since 5 & 3 is 1.
			return (this.style & style) == style;
		}

		public int getVisibility() {
			return 1;
		}

		public boolean getBooleanState() {
			return false;
		}

		public int getExecutionModel() {
			return 1;
		}
	}
}
