/*
 * Returns the single-element array {3} for every fence, whatever its state or size, and every
 * caller shares that one instance.
 */
package net.elvolin.state.item.manifestation;

import net.elvolin.state.item.PlaceableItemInstance;

public class FencingManifestationHandler implements IManifestationHandler {
	private static final int[] impassable = {3};

	@Override
	public int[] getImpassable(PlaceableItemInstance placeableItemInstance) {
		return impassable;
	}
}
