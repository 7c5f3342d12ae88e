/*
 * Base interface shared by Box and TabBox; it declares only the BORDER constant.
 */
package dorrinia.ui;

public interface Gadget {
	int BORDER = 1;
}
