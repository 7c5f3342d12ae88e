/*
 * Maps an image id to an image object of a requested class.
 */
package dorrinia.ngc;

public interface ImageResolver {

    public Object getImage(String imageId, Class<?> clazz);

}
