/*
 * Strategy for putting placeable items onto terrain: init takes JSON settings, then one item goes
 * at a point, or many from an id-and-count JSON object.
 */
package net.elvolin.state.item;

import net.elvolin.math.Point;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONObject;

public interface IPlacementStrategy {
	public void init(JSONObject initData);
	
	public PlaceableItemInstance placeItem(Terrain terrain, PlaceableItemCache items, Point location);
	
	public void placeItems(JSONObject idAndCount, Terrain terrain, PlaceableItemCache items);
}
