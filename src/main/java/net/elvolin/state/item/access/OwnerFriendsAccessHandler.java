/*
 * Allows access to the placer or to any character named on the placer's account friend list.
 */
package net.elvolin.state.item.access;

import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

public class OwnerFriendsAccessHandler extends BaseAccessHandler {

	@Override
	public boolean canAccess(Character character, PlaceableItemInstance instance) {
		
		PlayerCharacter pc=null;
		
		// If the placer can't be found in the state, even the placer is refused.
		if(	(pc=State.instance().findCharacter(instance.getPlacer()))==null 
			|| 	(!character.getName().equals(instance.getPlacer())
				&&	!pc.getAccount().hasFriend(character.getName()))) 
				return false;
		
		return true;
		
	}

}
