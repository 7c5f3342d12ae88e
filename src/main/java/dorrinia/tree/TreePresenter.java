/*
 * Supplies tree content: root elements for an input of type I, then for each element its children,
 * key, label text and SWT image.
 */
package dorrinia.tree;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public interface TreePresenter<I, E> {
	List<? extends E> getRoots(I input);
	boolean hasChildren(E element);
	List<? extends E> getChildren(E parent);
	String getKey(E element);
	String getText(E element);
	Image getImage(E element);
}
