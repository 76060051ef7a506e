/*
 * An item with no placer is open to anyone; otherwise only a player character whose name equals
 * the placer gets access.
 */
package net.elvolin.state.item.access;

import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

public class OwnerOnlyAccessHandler extends BaseAccessHandler {

	@Override
	public boolean canAccess(Character character, PlaceableItemInstance instance) {
		
		return !(instance.hasPlacer() && (!(character instanceof PlayerCharacter) || !character.getName().equals(instance.getPlacer())));
	}

}
