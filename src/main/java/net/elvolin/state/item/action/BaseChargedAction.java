/*
 * Base for an item action that builds up a charge, reading the item's tool or weapon charge by use
 * type. Subclasses decide what happens when charging completes or is interrupted.
 */
package net.elvolin.state.item.action;

import net.elvolin.state.item.Item;

public abstract class BaseChargedAction {

	private Item item;
	private String itemUseType;

	public BaseChargedAction(Item item, String itemUseType) {
		this.item = item;
		this.itemUseType = itemUseType;
	}

	public Item getItem() {
		return item;
	}

	public String getItemUseType() {
		return itemUseType;
	}
	
	public long getCharge() {
		
		if(itemUseType== "TOOL")
			return item.getToolCharge();
		else if(itemUseType == "WEAPON")
			return item.getWeaponCharge();
		
		// Any other use type reports no charge.
		return 0;
		
	}

	public abstract void actionFullyCharged();
	
	public abstract void actionInterrupted();
	
}
