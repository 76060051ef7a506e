/*
 * Holds one item to repair: the item instance, its damage, the slot type and index it sits in, and
 * the repair cost, all set in the constructor and exposed through getters only.
 */
package net.elvolin.state.item;

import net.elvolin.state.currency.ICurrency;

public class RepairItemInstance {
	private ItemInstance itemInstance;
	private int damage;
	private int slotType;
	private int slotIndex;
	private ICurrency cost;
	
	public RepairItemInstance(ItemInstance itemInstance, int damage, int slotType, int slotIndex, ICurrency cost) {
		super();
		
		this.itemInstance = itemInstance;
		this.damage = damage;
		this.slotType = slotType;
		this.slotIndex = slotIndex;
		this.cost = cost;
	}

	public ItemInstance getItemInstance() {
		return itemInstance;
	}

	public int getDamage() {
		return damage;
	}

	public int getSlotType() {
		return slotType;
	}

	public int getSlotIndex() {
		return slotIndex;
	}

	public ICurrency getCost() {
		return cost;
	}
}
