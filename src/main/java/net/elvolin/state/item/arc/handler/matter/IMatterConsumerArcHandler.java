/*
 * Receives matter: builds a request for a sibling index, then accepts the response.
 */
package net.elvolin.state.item.arc.handler.matter;

public interface IMatterConsumerArcHandler {
	public MatterRequest requestForMatterInitiated(int siblingIndex);
	
	public boolean matterRequestFulfilled(int siblingIndex, MatterResponse matterResponse);
}
