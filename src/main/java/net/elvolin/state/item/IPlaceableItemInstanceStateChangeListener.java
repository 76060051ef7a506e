/*
 * Callback fired when a placeable item instance changes state.
 */
package net.elvolin.state.item;

public interface IPlaceableItemInstanceStateChangeListener {
	public void placeableStateChanged(PlaceableItemInstance item);
}
