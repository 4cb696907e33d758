/* Stand-in for the diagram kit's action executer: what runs an action chosen in a controller's tool bars. */
package elorn.actions;

public interface ActionExecuter {
	void executeAction(Action action);
}
