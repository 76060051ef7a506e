/*
 * Gives loot siphons the container handler's impassable grid, which comes unchanged from
 * DefaultManifestationHandler.
 */
package net.elvolin.state.item.manifestation;

import net.elvolin.state.item.PlaceableItemInstance;

public class LootSiphonManifestationHandler extends ContainerManifestationHandler implements IManifestationHandler {
	@Override
	public int[] getImpassable(PlaceableItemInstance placeableItemInstance) {
		return super.getImpassable(placeableItemInstance);
	}
}
