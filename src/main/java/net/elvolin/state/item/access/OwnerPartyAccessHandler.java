/*
 * Admits the placer by name, or a player character in the same party as the placer's character,
 * looked up in the global state.
 */
package net.elvolin.state.item.access;

import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

public class OwnerPartyAccessHandler extends BaseAccessHandler {

	@Override
	public boolean canAccess(Character character, PlaceableItemInstance instance) {
		// The name check runs first, so the placer needs no party lookup.
		if(	!character.getName().equals(instance.getPlacer()) 
			&&	!(	character instanceof PlayerCharacter 
				&&	((PlayerCharacter)character).isInPartyWith(State.instance().findCharacter(instance.getPlacer()))))
				return false;
		
		return true;
	}

}
