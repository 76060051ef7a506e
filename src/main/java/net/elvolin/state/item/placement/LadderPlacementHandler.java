package net.elvolin.state.item.placement;

import net.elvolin.math.Point;
import net.elvolin.state.item.Item;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

/**
 * Represents the placement rules for a ladder.
 */
public class LadderPlacementHandler extends DefaultPlacementHandler {

	/**
	 * Evaluates whether a ladder can be placed in an instance.
	 */
	public boolean canPlace(Item item, Instance instance, Point point, String state, boolean flipped) {
		// Elevation is compared between the wrapped tile directly above (y - 1) and the tile at
		// the point. For example, heights 4 and 3 allow placement, while 5 and 3 or 3 and 3 do
		// not.
		if (super.canPlace(item, instance, point, state, flipped)) {
			// The only other check is whether or not the terrain coordinate behind
			// the imaginary plane of the item is exactly one elevation level higher.
			
			if (
				instance.getTerrain().getElevationAt(FastMath.wrap(point.getX(), instance.getTerrain().getSize()), FastMath.wrap(point.getY() - 1, instance.getTerrain().getSize())) == 
				instance.getTerrain().getElevationAt(FastMath.wrap(point.getX(), instance.getTerrain().getSize()), FastMath.wrap(point.getY(), instance.getTerrain().getSize())) + 1
			) {
				return true;
			}
		}

		return false;
	}
}
