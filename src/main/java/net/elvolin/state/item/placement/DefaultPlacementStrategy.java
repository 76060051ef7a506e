package net.elvolin.state.item.placement;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.item.IPlacementStrategy;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Places items where their own placement handlers allow it. placeItem tries the item ids listed
 * under "placeables" in the init data, in order, and places the first that fits; placeItems puts
 * each requested count of an item on random tiles that fit.
 */
public class DefaultPlacementStrategy implements IPlacementStrategy {
	// Random tiles tried for each item before placeItems gives that one up.
	private static final int PLACEMENT_ATTEMPTS = 64;

	private List<String> placeables = new ArrayList<>();

	@Override
	public void init(JSONObject initData) {
		// Reset first, so a second init replaces the list. A missing "placeables" leaves it empty,
		// and placeItem then always returns null.
		placeables = new ArrayList<>();

		JSONArray ids = initData.optJSONArray("placeables");

		if(ids != null) {
			for(int i = 0; i < ids.length(); i++) {
				placeables.add(ids.getString(i));
			}
		}
	}

	/**
	 * Null when none of the configured items can be placed at location.
	 */
	@Override
	public PlaceableItemInstance placeItem(Terrain terrain, PlaceableItemCache items, Point location) {
		Instance instance = State.instance().getWorld().getInstance(terrain.getInstanceId());

		// The last canPlace argument selects the main state, the one newPlaceableItemReference
		// gives the item.
		for(String id : placeables) {
			Item item = WorldGenerator.getItemDefinitions().getItemDef(id);

			if(item.getPlacementHandler().canPlace(item, instance, location, null, true)) {
				return place(terrain, items, item, location);
			}
		}

		return null;
	}

	/**
	 * idAndCount maps item ids to how many of each to place.
	 */
	@Override
	public void placeItems(JSONObject idAndCount, Terrain terrain, PlaceableItemCache items) {
		Instance instance = State.instance().getWorld().getInstance(terrain.getInstanceId());

		Random random = WorldGenerator.getRandom();

		for(String id : idAndCount.keySet()) {
			Item item = WorldGenerator.getItemDefinitions().getItemDef(id);

			// getInt is read on every pass; a count of 0 or less places nothing.
			for(int i = 0; i < idAndCount.getInt(id); i++) {
				for(int attempt = 0; attempt < PLACEMENT_ATTEMPTS; attempt++) {
					// Both coordinates fall in [0, size), so the terrain size must be positive or
					// nextInt throws.
					Point location = new Point(random.nextInt(terrain.getSize()), random.nextInt(terrain.getSize()));

					if(item.getPlacementHandler().canPlace(item, instance, location, null, true)) {
						place(terrain, items, item, location);
						// Stops at the first fit. After PLACEMENT_ATTEMPTS misses this copy is
						// dropped without an error, so fewer than the count may be placed.
						break;
					}
				}
			}
		}
	}

	private PlaceableItemInstance place(Terrain terrain, PlaceableItemCache items, Item item, Point location) {
		// The impassability flags are stale until the loop below has run for each covered chunk.
		PlaceableItemInstance placed = items.newPlaceableItemReference(item, location);

		// The new item may block tiles of every chunk it covers.
		for(int chunkId : placed.getOccupiedChunks()) {
			terrain.getChunk(chunkId).recomputeImpassabilityFlags();
		}

		return placed;
	}
}
