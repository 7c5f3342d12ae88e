package dorrinia.tree;

/**
 * The event handed to ControllerListener.handleControllerEvent.
 */
public class ControllerEvent {
}
