/*
 * Contract for turning a destroyed placeable's JSON drop list, filtered by damage type, into a
 * DroppedLoot.
 */
package net.elvolin.state.item.loot;

import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONArray;

public interface ILootDropStrategy {
	DroppedLoot handleLootDrop(PlaceableItemInstance placeableItemInstance, String damageType, LootActor lootActor, JSONArray drops);
}
