/*
 * Declares what a political map generator offers. There is a generate step over the settlements
 * with an int limit, and lookups for province boundary polygons keyed by a settlement string. It
 * also gives the lyceum and town link lists and two road-building steps that take the politics,
 * placeable item cache and terrain. Map and List are raw types, so callers cast the elements.
 */
package net.elvolin.world.politics.map.generator;

import java.util.List;
import java.util.Map;

import net.elvolin.math.Polygon;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.world.politics.Politics;
import net.elvolin.world.terrain.Terrain;

public interface IPoliticalMapGenerator {

	public void generate(Settlements settlements, int maxLinks);

	public Polygon getProvinceBoundary(String settlement);

	public Map listProvinceBoundaries();

	public List getLyceumLinks();

	public List getTownLinks();

	public Settlements getSettlements();

	public void makeInterTownRoads(Politics politics,PlaceableItemCache placeableItemCache, Terrain terrain);

	public void makeProvincialRoads(Politics politics,PlaceableItemCache placeableItemCache, Terrain terrain);
}
