/*
 * Declares a gadget container that takes child gadgets and separators, plus named int constants.
 */
package dorrinia.ui;

public interface Box extends Gadget {
	int HORIZONTAL = 2;
	int VERTICAL = 4;
	int SASH = 8;
	int SASH_LIMIT = 20;

	void add(Gadget gadget);

	void addSeparator(int separator);

	void remove(Gadget gadget);

}
