/*
 * Gives sound emanators the animated handler's impassable grid, which comes unchanged from
 * DefaultManifestationHandler.
 */
package net.elvolin.state.item.manifestation;

import net.elvolin.state.item.PlaceableItemInstance;

public class SoundEmanatorManifestationHandler extends AnimatedManifestationHandler implements IManifestationHandler {
	@Override
	public int[] getImpassable(PlaceableItemInstance placeableItemInstance) {
		return super.getImpassable(placeableItemInstance);
	}
}
