/*
 * Gives container items the impassable grid built by DefaultManifestationHandler, passing the call
 * through unchanged.
 */
package net.elvolin.state.item.manifestation;

import net.elvolin.state.item.PlaceableItemInstance;

public class ContainerManifestationHandler extends DefaultManifestationHandler implements IManifestationHandler {
	@Override
	public int[] getImpassable(PlaceableItemInstance placeableItemInstance) {
		return super.getImpassable(placeableItemInstance);
	}
}
