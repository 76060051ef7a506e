/*
 * Describes a provider's answer: either an amount to move out of one of its slots, or an item to
 * create with an amount.
 */
package net.elvolin.state.item.arc.handler.matter;

import net.elvolin.state.item.Item;
import net.elvolin.state.item.PlaceableItemInstance;

public class MatterResponse {
	private PlaceableItemInstance respondingItem;
	
	// used for request-triggered item spawning
	private Item itemResponse;
	
	// used for movements out of the responding item's slots
	private int sourceSlotType;
	
	private int sourceSlotIndex;

	private int stackSizeResponse;
	
	/**
	 * Slot move form, in which itemResponse stays null. The request argument is not stored.
	 */
	public MatterResponse(MatterRequest matterRequest, PlaceableItemInstance respondingItem, int sourceSlotType, int sourceSlotIndex, int stackSizeResponse) {
		this.respondingItem=respondingItem;
		
		this.itemResponse=null;
		
		this.sourceSlotType=sourceSlotType;

		this.sourceSlotIndex=sourceSlotIndex;
		
		this.stackSizeResponse=stackSizeResponse;
	}
	
	/**
	 * Spawn form. Slot type and index are set to -1, which is how ContainerMatterArcHandler tells
	 * this form from a move.
	 */
	public MatterResponse(MatterRequest matterRequest, PlaceableItemInstance respondingItem, Item itemResponse, int stackSizeResponse) {
		this.respondingItem=respondingItem;
		
		this.itemResponse=itemResponse;
		
		this.stackSizeResponse=stackSizeResponse;
		
		this.sourceSlotType=-1;

		this.sourceSlotIndex=-1;
	}
	
	public PlaceableItemInstance getRespondingItem() {
		return respondingItem;
	}
	
	public Item getItemResponse() {
		return itemResponse;
	}
	
	public int getStackSizeResponse() {
		return stackSizeResponse;
	}
	
	public int getSourceSlotType() {
		return sourceSlotType;
	}
	
	public int getSourceSlotIndex() {
		return sourceSlotIndex;
	}
	
	@Override
	public String toString() {
		// A null itemResponse selects the move text, which shows the amount and then the source
		// slot type and index.
		if(itemResponse == null) {
			return respondingItem.getItemInstanceId() + ":" + respondingItem.getInstanceId() + " -|" + stackSizeResponse + " " + sourceSlotType + ":" + sourceSlotIndex;	
		}
		else {
			return respondingItem.getItemInstanceId() + ":" + respondingItem.getInstanceId() + " " + itemResponse.getItemId() + "|" + stackSizeResponse;
		}
	}
}
