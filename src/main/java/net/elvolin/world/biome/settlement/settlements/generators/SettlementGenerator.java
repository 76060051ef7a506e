package net.elvolin.world.biome.settlement.settlements.generators;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Dimension;
import net.elvolin.math.Point;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the generators a SettlementBiome runs at world generation, configured from the "args"
 * of its entry. The maps are per tile, index = y + x*worldSize: the biome ids, the elevations and
 * the layer masks. Generators sort by magnitude, largest first, so big settlements claim their
 * ground before small ones; equal magnitudes sort by class name.
 */
public abstract class SettlementGenerator implements Comparable<SettlementGenerator>, JSONObjectSerializable {
	// Last number handed out per id type, shared by every generator so ids stay unique in a world.
	private static final Map<String,Integer> idCounters = new HashMap<>();

	public SettlementGenerator(JSONObject json) {
		// This runs before the subclass's field initialisers, which can overwrite values its
		// fromJSONObject sets.
		fromJSONObject(json);
	}

	/**
	 * Tile area of one settlement.
	 */
	public abstract int magnitude();

	/**
	 * Places this generator's settlements and returns their definitions. tile is the biome id
	 * written over each settlement's ground; filteredBiomeIds are the biomes a settlement may not
	 * stand on (they include that id, so settlements do not overlap).
	 */
	public abstract JSONArray makeSettlements(byte tile, Random random, int worldSize, byte[] biomeMap, byte[] elevationMap, short[] layerMap, byte[] filteredBiomeIds);

	/**
	 * Builds one settlement of the given size with its top-left tile at (x, y).
	 */
	public abstract JSONObject makeSettlement(byte tile, Random random, int x, int y, int worldSize, Dimension size, byte[] biomeMap, byte[] elevationMap, short[] layerMap);

	/**
	 * Prefix of this generator's settlement ids, e.g. "TOWN".
	 */
	public abstract String getIdType();

	@Override
	public int compareTo(SettlementGenerator other) {
		if(magnitude() != other.magnitude()) {
			// The arguments are swapped to sort descending, so magnitudes 400 and 100 put the 400
			// first.
			return Integer.compare(other.magnitude(), magnitude());
		}

		// Ties break by class name, so order does not depend on input order. Two generators of one
		// class with equal magnitude compare as 0.
		return getClass().getName().compareTo(other.getClass().getName());
	}

	/**
	 * The id type, "_" and the next number for that type, e.g. "TOWN_3".
	 */
	protected String generateId() {
		// Locked so that concurrent generators never hand out the same number.
		synchronized(idCounters) {
			// Numbering starts at 1 per type. The static counters live as long as the class,
			// across worlds generated in one process.
			int next = idCounters.getOrDefault(getIdType(), 0) + 1;

			idCounters.put(getIdType(), next);

			return getIdType() + "_" + next;
		}
	}

	/**
	 * True when every tile of the size footprint at (x, y), wrapped, lies at the elevation of (x,
	 * y) and on a biome not in filteredBiomeIds.
	 */
	protected boolean locationFound(int x, int y, int worldSize, Dimension size, byte[] biomeMap, byte[] elevationMap, byte[] filteredBiomeIds) {
		// The footprint's reference elevation is that of its top-left tile, wrapped like the rest.
		byte elevation = elevationMap[FastMath.wrap(y, worldSize) + FastMath.wrap(x, worldSize) * worldSize];

		// i runs along W and j along H, and both may pass the world edge. With worldSize 100, x 98
		// and width 4, the columns are 98, 99, 0, 1.
		for(int i = x; i < x + size.getW(); i++) {
			for(int j = y; j < y + size.getH(); j++) {
				// The index is y + x*worldSize, as in the class doc.
				int pos = FastMath.wrap(j, worldSize) + FastMath.wrap(i, worldSize) * worldSize;

				if(elevationMap[pos] != elevation) {
					return false;
				}

				for(byte filtered : filteredBiomeIds) {
					if(biomeMap[pos] == filtered) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * A placeable entry as PlaceableItemCache.processPlaceables reads it: {"placeable", "loc"}
	 * with loc = origin + offset, wrapped.
	 */
	protected JSONObject getPlaceable(Point origin, int worldSize, String itemDefId, Point offset) {
		JSONObject placeable = new JSONObject();
		JSONObject loc = new JSONObject();

		loc.put("x", FastMath.wrap(origin.getX() + offset.getX(), worldSize));
		loc.put("y", FastMath.wrap(origin.getY() + offset.getY(), worldSize));

		placeable.put("placeable", itemDefId);
		placeable.put("loc", loc);

		return placeable;
	}

	/**
	 * The same entry with the item's initial "state".
	 */
	protected JSONObject getPlaceable(Point origin, int worldSize, String itemDefId, Point offset, String state) {
		// put returns the same JSONObject, so the extra key joins the base entry.
		return getPlaceable(origin, worldSize, itemDefId, offset).put("state", state);
	}

	/**
	 * The same entry with the item's "userDefinedData".
	 */
	protected JSONObject getPlaceable(Point origin, int worldSize, String itemDefId, Point offset, JSONObject userDefinedData) {
		return getPlaceable(origin, worldSize, itemDefId, offset).put("userDefinedData", userDefinedData);
	}
}
