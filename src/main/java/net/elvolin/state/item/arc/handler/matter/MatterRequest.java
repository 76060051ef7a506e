/*
 * Holds what a consumer asks for: item defs with amounts, or a single entry that means any item.
 */
package net.elvolin.state.item.arc.handler.matter;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.PlaceableItemInstance;

public class MatterRequest {
	/**
	 * Marker entry; its null item stands for any item in isRequestForAllItems and in the
	 * providers' matching.
	 */
	public static final ItemDefAndStackSize ITEMS_ALL=new ItemDefAndStackSize(null, 1);
	
	private PlaceableItemInstance requestingItem;
	
	private List itemsRequested;
	
	public MatterRequest(PlaceableItemInstance requestingItem) {
		this.requestingItem=requestingItem;
		
		this.itemsRequested=new ArrayList();
		
		// A new request starts by asking for any item, and consumers may narrow it afterwards.
		requestAllItems();
	}
	
	public boolean isRequestForAllItems() {
		// Only a list of exactly one entry with the null item counts as all items.
		if(itemsRequested.size() == 1 && ((ItemDefAndStackSize)itemsRequested.get(0)).item == ITEMS_ALL.item) {
			return true;
		}
		
		return false;
	}
	
	public void requestAllItems() {
		itemsRequested.clear();
		
		itemsRequested.add(new ItemDefAndStackSize(ITEMS_ALL));
	}
	
	public void addItemRequested(ItemDefAndStackSize item) {
		itemsRequested.add(item);
	}
	
	public void restrictToItemsRequested(List itemsRequested) {
		this.itemsRequested.clear();
		
		// Entries are copied into this request's own list, so later changes to the caller's list
		// do not affect it. The entry objects themselves are shared.
		this.itemsRequested.addAll(itemsRequested);
	}
	
	public PlaceableItemInstance getRequestingItem() {
		return requestingItem;
	}
	
	public List<ItemDefAndStackSize> getItemsRequested() {
		// Returns the live list, so a caller that changes it changes the request.
		return itemsRequested;
	}
	
	@Override
	public String toString() {
		return requestingItem.getItemInstanceId() + ":" + requestingItem.getInstanceId() + " " + itemsRequested;
	}
}
