/*
 * Callback contract for item lifecycle handlers, with one hook each for an item being created,
 * destroyed, placed (given a JSON response object), removed (given an error flag) and moved to a
 * new location.
 */
package net.elvolin.state.item.lifecycle;

import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.ItemLocation;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONObject;

public interface IItemLifecycleHandler {
	public void itemCreated(ItemInstance instance);
	
	public void itemDestroyed(ItemInstance instance);
	
	public void itemPlaced(PlaceableItemInstance placeableItemInstance, JSONObject responseObject);
	
	public void itemRemoved(PlaceableItemInstance placeableItemInstance, boolean error);
	
	public void itemMoved(ItemInstance itemInstance, ItemLocation location);
}
