/*
 * Answers a matter request for a sibling index, or returns null.
 */
package net.elvolin.state.item.arc.handler.matter;

public interface IMatterProviderArcHandler {
	public MatterResponse matterRequested(int siblingIndex, MatterRequest matterRequest);
}
