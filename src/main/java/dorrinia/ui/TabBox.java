/*
 * Declares a gadget container whose children each carry a label and an image string; Item bundles
 * one child with those two strings.
 */
package dorrinia.ui;

public interface TabBox extends Gadget {
	void add(Gadget gadget, String label, String icon);

	void remove(Gadget gadget);

	static class Item {
		public String label;
		public String image;
		public Gadget box;

		public Item(Gadget box, String label, String image) {
			this.label = label;
			this.image = image;
			this.box = box;
		}
	}
}
