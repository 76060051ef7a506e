/*
 * Contract for an object bound to a placeable item through init. Callers first ask whether it
 * takes loot by location, by source, as currency or by item, and then ask it to absorb that loot,
 * with success reported as a boolean.
 */
package net.elvolin.state.item.lootConsumer;

import net.elvolin.command.CommandProperties;
import net.elvolin.math.Point;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.PlaceableItemInstance;

public interface ILootConsumer {
	public void init(PlaceableItemInstance placeableInstance);
	
	public boolean consumesLootGeneratedAt(Point lootGeneratedAt);
	public boolean consumesLootGeneratedBy(Object lootGeneratedBy);
	
	public boolean consumesCurrency();
	public boolean consumesItem(ItemDefAndStackSize itemDef);
	
	public boolean consumeLoot(ICurrency loot, CommandProperties commandProperties);
	public boolean consumeLoot(ItemDefAndStackSize item, CommandProperties commandProperties);
}
