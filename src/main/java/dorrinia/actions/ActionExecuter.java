/*
 * Receives every action whose execution model is not 0, so the caller can run it and then update
 * its views.
 */
package dorrinia.actions;

/**
 * Runs the actions of the library; the caller hands one in with setActionExecuter.
 */
public interface ActionExecuter {
	void executeAction(Action action);
}
