package net.elvolin.state.item.lifecycle;

import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.ItemLocation;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONObject;

/**
 * Lifecycle handler of items that define none: every event is accepted and nothing is done.
 * Item-specific handlers extend it and override the events they care about.
 */
public class BaseItemLifecycleHandler implements IItemLifecycleHandler {
	/**
	 * The empty bodies let a subclass override only the events it handles; the rest stay no-ops.
	 */
	@Override
	public void itemCreated(ItemInstance instance) {
	}

	@Override
	public void itemDestroyed(ItemInstance instance) {
	}

	/**
	 * Adds nothing to responseObject.
	 */
	@Override
	public void itemPlaced(PlaceableItemInstance placeableItemInstance, JSONObject responseObject) {
	}

	@Override
	public void itemRemoved(PlaceableItemInstance placeableItemInstance, boolean error) {
	}

	@Override
	public void itemMoved(ItemInstance itemInstance, ItemLocation location) {
	}
}
