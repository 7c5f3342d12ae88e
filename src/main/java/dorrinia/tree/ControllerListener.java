/*
 * Callback interface for objects notified with a ControllerEvent.
 */
package dorrinia.tree;

public interface ControllerListener {
    void handleControllerEvent(ControllerEvent event); 
}
