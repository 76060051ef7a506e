/*
 * Callbacks fired when a placeable item instance is placed or removed.
 */
package net.elvolin.state.item;

public interface IPlaceableItemInstanceLifecycleListener {
	public void itemPlaced(PlaceableItemInstance item);
	
	public void itemRemoved(PlaceableItemInstance item);
}
