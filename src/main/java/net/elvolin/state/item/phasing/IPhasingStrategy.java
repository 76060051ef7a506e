/*
 * Pairs a query of whether a placeable item is still visible to a player character with a phase
 * action that records that player against the item.
 */
package net.elvolin.state.item.phasing;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

public interface IPhasingStrategy {
	public PhasingState getPhasingState(PlayerCharacter playerCharacter, PlaceableItemInstance placeableItemInstance);
	
	public void phase(PlayerCharacter playerCharacter, PlaceableItemInstance placeableItemInstance);
}
