/*
 * Defines the one check that decides whether a character may use a placed item.
 */
package net.elvolin.state.item.access;

import net.elvolin.state.character.Character;
import net.elvolin.state.item.PlaceableItemInstance;

public abstract class BaseAccessHandler {

	public abstract boolean canAccess(Character character, PlaceableItemInstance instance);
	
}
