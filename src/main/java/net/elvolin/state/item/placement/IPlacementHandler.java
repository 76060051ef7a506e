package net.elvolin.state.item.placement;

import net.elvolin.math.Point;
import net.elvolin.state.item.Item;
import net.elvolin.world.instance.Instance;

/**
 * Represents an interface to a handler for item placement.  Placement
 * handlers are responsible for determining whether an item can be
 * placed at a point or not.
 */
public interface IPlacementHandler {
	
	/**
	 * Should evaluate whether an intention to place an item can be
	 * fulfilled.  Handlers are responsible for checking not only
	 * occlusions but also any item specific placement rules.
	 * 
	 * @param item the item being placed.
	 * @param instance the instance the item is being placed in.
	 * @param point the point at which the item is to be placed.
	 * @param state the state of the item.
	 * @param flipped true if the item is to be flipped FOR THE SPECIFIED SPRITE STATE.
	 * @return true if the placement can be fulfilled, false otherwise.
	 */
	public boolean canPlace(Item item, Instance instance, Point point, String state, boolean flipped);
	
}
