/*
 * Grants every character access to any placed item, whatever the arguments.
 */
package net.elvolin.state.item.access;

import net.elvolin.state.character.Character;
import net.elvolin.state.item.PlaceableItemInstance;

public class FullAccessHandler extends BaseAccessHandler {

	@Override
	public boolean canAccess(Character character, PlaceableItemInstance instance) {
		
		return true;
		
	}

}
