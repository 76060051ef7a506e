/*
 * Pulls loot that non-player characters drop within a radius of a placeable item into that item's
 * container. init caches the item, its grounded location, the terrain size of its world instance
 * and the squared radius, and the two consumes checks read these cached values. Currency is split
 * into items, and each item is handed to the game as an assign-item request, but only while the
 * item is powered and has a free slot.
 */
package net.elvolin.state.item.lootConsumer;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;

public class LootSiphonLootConsumer implements ILootConsumer {
	private PlaceableItemInstance placeableInstance;

	private short                 terrainSize;
	/**
	 * After init this holds the squared radius, so the distance test needs no square root; the
	 * default 8.0 becomes 64.0.
	 */
	private double                lootingRadiusSquared;
	private Point                 groundedLocation;
	
	@Override
	public void init(PlaceableItemInstance placeableInstance) {
		this.placeableInstance = placeableInstance;
		
		this.groundedLocation  = placeableInstance.getGroundedLocation();
		
		// The terrain size is passed to FastMath.distanceSquared on each location check and is
		// read only once here, so a later change to it is not picked up.
		this.terrainSize       = State.instance().getWorld().getInstance(placeableInstance.getInstanceId()).getTerrain().getSize();
		
		try {
			// A missing lootingRadius property, or any exception while reading it, falls back to
			// 8.0.
			this.lootingRadiusSquared = placeableInstance.getItemDef().getProps().has("lootingRadius")?placeableInstance.getItemDef().getProps().getDouble("lootingRadius"):8.0;
		} catch(Exception e) {
			this.lootingRadiusSquared = 8.0;
		}
		
		this.lootingRadiusSquared *= this.lootingRadiusSquared;
	}

	@Override
	public boolean consumesLootGeneratedAt(Point lootGeneratedAt) {
		// The bound is inclusive, so loot exactly on the radius counts as inside.
		if(FastMath.distanceSquared(this.groundedLocation, lootGeneratedAt, this.terrainSize)<=this.lootingRadiusSquared) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean consumesLootGeneratedBy(Object lootGeneratedBy) {
		return lootGeneratedBy instanceof NonPlayerCharacter;
	}

	@Override
	public boolean consumesCurrency() {
		return true;
	}

	@Override
	public boolean consumesItem(ItemDefAndStackSize item) {
		return true;
	}

	@Override
	public boolean consumeLoot(ICurrency loot, CommandProperties commandProperties) {
		boolean looted=false;
		
		// The loop stops at the first item that is not taken, and later items are never tried. The
		// result is true if any earlier item was queued; for example, taking the first two of
		// three items returns true.
		for(ItemDefAndStackSize itemDef:loot.toItems()) {
			if(this.consumeLoot(itemDef, commandProperties)) {
				looted=true;
			} else {
				break;
			}
		}
		
		return looted;
	}

	@Override
	public boolean consumeLoot(ItemDefAndStackSize item, CommandProperties commandProperties) {
		// This only queues an assign-item request, so true means the request was added, not that
		// the item is already placed. Either exception from adding the request makes the method
		// return false.
		if(this.placeableInstance.isPowered() && this.placeableInstance.findAvailableContainerSlotForItem(item.item, item.stackSize).isValid()) {
			try {
				CommandProperties params  = new CommandProperties();
				
				params.setPlaceableItemInstance("destination", this.placeableInstance);
				params.setItem("item", item.item);
				params.setInt("amount", item.stackSize);
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", params);
				
				return true;
			} catch(CommandNotSupportedException cnse) {
				// NOOP
			} catch(IsNotServerInvokedCommand inbsic) {
				// NOOP
			}
		}
		
		return false;
	}
}
