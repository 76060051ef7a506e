/*
 * Allows access only to player characters on the same account as the item's placer. The placer is
 * looked up in the global state, and that account is asked for a character with the requester's
 * name.
 */
package net.elvolin.state.item.access;

import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

public class OwnerAccountAccessHandler extends BaseAccessHandler {

	@Override
	public boolean canAccess(Character character, PlaceableItemInstance instance) {
		
		// An item with no placer refuses everyone.
		if(!instance.hasPlacer())
			return false;
		
		PlayerCharacter pc;
		
		if(	!((pc=State.instance().findCharacter(instance.getPlacer()))!=null 
			&&	character instanceof PlayerCharacter 
			&&	pc.getAccount().getCharacter(character.getName())!=null)
		) return false;
		
		return true;
		
	}

}
