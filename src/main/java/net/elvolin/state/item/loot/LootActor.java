/*
 * Identifies who receives loot: either a character or a placeable item instance, each set by its
 * own constructor. The predicates test which one is set. isPlacedItem additionally requires the
 * placeable to have a placer that State resolves to a player character. getPiiPlacerActor repeats
 * that lookup on each call, returning null when there is no placeable, no placer or no matching
 * character.
 */
package net.elvolin.state.item.loot;

import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

public class LootActor {
	private Character character;
	
	private PlaceableItemInstance placeableItem;
	
	public LootActor(Character actor) {
		character = actor;
	}
	
	public LootActor(PlaceableItemInstance placeableItem) {
		this.placeableItem = placeableItem;
	}	
	
	public boolean isCharacter() {
		if(character != null) {
			return true;
		}
		
		return false;
	}
	
	public boolean isPlayerCharacter() {
		if(isCharacter() && character instanceof PlayerCharacter) {
			return true;
		}
		
		return false;
	}
	
	public boolean isNonPlayerCharacter() {
		if(isCharacter() && character instanceof NonPlayerCharacter) {
			return true;
		}
		
		return false;
	}
	
	public boolean isPlaceableItem() {
		if(placeableItem != null) {
			return true;
		}
		
		return false;
	}	
	
	public boolean isPlacedItem() {
		if(getPiiPlacerActor() != null) {
			return true;
		}
		
		return false;
	}
	
	public Character getActor() {
		return character;
	}
	
	public PlaceableItemInstance getPiiActor() {
		return placeableItem;
	}
	
	public PlayerCharacter getPiiPlacerActor() {
		if(placeableItem != null && placeableItem.hasPlacer()) {
			return State.instance().findCharacter(placeableItem.getPlacer());
		}
		
		return null;
	}
}
