package net.elvolin.state.item.placement;

import net.elvolin.math.Point;
import net.elvolin.state.item.Item;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

/**
 * Represents the placement rules for a bridge.
 */
public class BridgePlacementHandler extends DefaultPlacementHandler {

	/**
	 * Evaluates whether a bridge can be placed in an instance.
	 */
	public boolean canPlace(Item item, Instance instance, Point point, String state, boolean flipped) {
		// Only placements that pass every default check go on to the bridge test.
		if (super.canPlace(item, instance, point, state, flipped)) {
			
			// Samples the tile one step right and one step down from the point, wrapped at the
			// terrain size. Only a topmost layer of 8 or 9 there lets the bridge be placed.
			int topmost = instance.getTerrain().getTopmostLayerAt(
				FastMath.wrap(point.getX() + 1, instance.getTerrain().getSize()),
				FastMath.wrap(point.getY() + 1, instance.getTerrain().getSize())
			);
			
			if (topmost == 8 || topmost == 9) {
				return true;
			}
		}

		return false;
	}
}
