/*
 * Declares the callbacks a placeable item's trigger behaviour receives: one when the item is
 * placed, and four that run when a player or non-player character stops on or enters a tile. Each
 * callback is handed the trigger's placed item instance and returns a boolean.
 */
package net.elvolin.state.item.trigger.player;

import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

public interface IPlayerTrigger {
	/**
	 * Invoked when a PlaceableItem is placed.
	 * @param instance the placed item
	 */
	public void itemPlaced(PlaceableItemInstance instance);
	
	public boolean playerTriggeredOnStop(PlaceableItemInstance triggerInstance,PlayerCharacter player);
	
	public boolean playerTriggeredOnTileEnter(PlaceableItemInstance triggerInstance,PlayerCharacter player);
	
	public boolean npcTriggeredOnStop(PlaceableItemInstance triggerInstance,NonPlayerCharacter npc);
	
	public boolean npcTriggeredOnTileEnter(PlaceableItemInstance triggerInstance,NonPlayerCharacter npc);
}
