/*
 * Lets each kind of placeable item supply its impassable grid as an int array.
 */
package net.elvolin.state.item.manifestation;

import net.elvolin.state.item.PlaceableItemInstance;

public interface IManifestationHandler {
	public int[] getImpassable(PlaceableItemInstance placeableItemInstance);
}
