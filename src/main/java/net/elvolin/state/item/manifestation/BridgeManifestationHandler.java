/*
 * Returns the single-element array {2} for every bridge, whatever its state or size, and every
 * caller shares that one instance.
 */
package net.elvolin.state.item.manifestation;

import net.elvolin.state.item.PlaceableItemInstance;

public class BridgeManifestationHandler implements IManifestationHandler {
	private static final int[] impassable = {2};

	@Override
	public int[] getImpassable(PlaceableItemInstance placeableItemInstance) {
		return impassable;
	}
}
