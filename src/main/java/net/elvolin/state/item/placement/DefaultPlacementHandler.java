package net.elvolin.state.item.placement;

import java.util.Set;

import net.elvolin.math.Point;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Chunk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents the default placement rules, consisting of a check for 
 * other placeable items and a check for whether or not the proposed
 * item placement location violates layer restrictions.
 */
public class DefaultPlacementHandler implements IPlacementHandler {

	/**
	 * Evaluates whether an intention to place an item can be
	 * fulfilled.  This object will check for the viability of
	 * placing an item against two conditions.  One against other
	 * items that have already been placed and another against the
	 * placement location in consideration of whether or not the
	 * item can only be placed on certain layers.
	 * 
	 * @param item the item being placed.
	 * @param instance the instance the item is being placed in.
	 * @param point the point at which the item is to be placed.
	 * @param state the state of the item.
	 * @param flipped true if the item is to be flipped FOR THE SPECIFIED SPRITE STATE.
	 * @return true if the placement can be fulfilled, false otherwise.
	 */
	public boolean canPlace(Item item, Instance instance, Point point, String state, boolean flipped) {

		// Any exception thrown during the checks, such as a missing JSON key or a null lookup, is
		// treated as "cannot place".
		try {
			// Occupancy is checked first, so layer rules are never evaluated for an occupied spot.
			if (violatesExistingPlaceable(item, point, instance, state, flipped)) {
				return false;
			}
			
			boolean layerTypeRestrictionViolation = false;
			
			if (item.getProps().has("layersTypeRestriction")) {
				JSONArray layersRestrictedTo = item.getProps().getJSONArray("layersTypeRestriction");
				// The terrain type is read from the instance definition, so it is the same for
				// every point in the instance. It is matched against the allowed names by string
				// equality.
				String terrainTypeHere = instance.getInstanceDefinition().getString("terrain");

				Point groundPoint = item.getGroundingPointForState(state, flipped);

				groundPoint.setX(FastMath.wrap(point.getX() + groundPoint.getX(), instance.getTerrain().getSize()));
				groundPoint.setY(FastMath.wrap(point.getY() + groundPoint.getY(), instance.getTerrain().getSize()));

				boolean layerInAllowedList = false;

				// The loop does not stop early; any single match is enough. An empty restriction
				// list leaves the flag false, which counts as a violation.
				for (int layerIdx = 0; layerIdx < layersRestrictedTo.length(); layerIdx++) {
					if (terrainTypeHere.equals(layersRestrictedTo.getString(layerIdx))) {
						layerInAllowedList = true;
					}
				}

				layerTypeRestrictionViolation = !layerInAllowedList;
			}
			
			if (layerTypeRestrictionViolation) {
				return false;
			}

			return !violatesLayerRestrictions(item, point, instance, state, flipped);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Evaluates whether an item placement violates layer restrictions.
	 * 
	 * @param item the item intended to be placed.
	 * @param point the point at which the item is intended to be placed.
	 * @param instance the instance in which the item is to be placed.
	 * @param state the state of the item.
	 * @param flipped whether or not the item is to be flipped.
	 * @return true if the placement violates layer restrictions, false otherwise.
	 */
	protected boolean violatesLayerRestrictions(Item item, Point point, Instance instance, String state, boolean flipped) {
		
		// Items without "layerRestriction" are never rejected by this check.
		if (item.getProps().has("layerRestriction")) {
			JSONArray layersRestrictedTo = item.getProps().getJSONArray("layerRestriction");
			Point groundPoint = item.getGroundingPointForState(state, flipped);
			
			groundPoint.setX(FastMath.wrap(point.getX() + groundPoint.getX(), instance.getTerrain().getSize()));
			groundPoint.setY(FastMath.wrap(point.getY() + groundPoint.getY(), instance.getTerrain().getSize()));
			
			boolean layerInAllowedList = false;
			
			for (int layerIdx = 0; layerIdx < layersRestrictedTo.length(); layerIdx++) {
				// All nine tiles of the 3x3 block around the grounding point must have one allowed
				// layer as their topmost layer. A mix of two allowed layers fails. An empty list
				// is a violation.
				int layerHere[] = new int[9];
				
				layerHere[0] = instance.getTerrain().getTopmostLayerAt(groundPoint.getX(), groundPoint.getY());
				
				layerHere[1] = instance.getTerrain().getTopmostLayerAt(groundPoint.getX(), groundPoint.getY() - 1);
				layerHere[2] = instance.getTerrain().getTopmostLayerAt(groundPoint.getX() - 1, groundPoint.getY());
				layerHere[3] = instance.getTerrain().getTopmostLayerAt(groundPoint.getX(), groundPoint.getY() + 1);
				layerHere[4] = instance.getTerrain().getTopmostLayerAt(groundPoint.getX() + 1, groundPoint.getY());
				
				layerHere[5] = instance.getTerrain().getTopmostLayerAt(groundPoint.getX() + 1, groundPoint.getY() - 1);
				layerHere[6] = instance.getTerrain().getTopmostLayerAt(groundPoint.getX() - 1, groundPoint.getY() + 1);
				layerHere[7] = instance.getTerrain().getTopmostLayerAt(groundPoint.getX() - 1, groundPoint.getY() - 1);
				layerHere[8] = instance.getTerrain().getTopmostLayerAt(groundPoint.getX() + 1, groundPoint.getY() + 1);
				
				if (
					layerHere[0] == layersRestrictedTo.getInt(layerIdx) && 
					layerHere[1] == layersRestrictedTo.getInt(layerIdx) && 
					layerHere[2] == layersRestrictedTo.getInt(layerIdx) && 
					layerHere[3] == layersRestrictedTo.getInt(layerIdx) && 
					layerHere[4] == layersRestrictedTo.getInt(layerIdx) && 
					layerHere[5] == layersRestrictedTo.getInt(layerIdx) && 
					layerHere[6] == layersRestrictedTo.getInt(layerIdx) && 
					layerHere[7] == layersRestrictedTo.getInt(layerIdx) && 
					layerHere[8] == layersRestrictedTo.getInt(layerIdx)					
				) {
					layerInAllowedList = true;
				}
			}
			
			return !layerInAllowedList;
		}
		
		return false;
	}

	/**
	 * Evaluates whether a placement violates an existing placeable.
	 * 
	 * @param item the item intended to be placed.
	 * @param point the point at which the item is intended to be placed.
	 * @param instance the instance in which the item is to be placed.
	 * @param state the state of the item.
	 * @param flipped whether or not the item is to be flipped.
	 * @return true if the placement violates another placeable, false otherwise.
	 */
	protected boolean violatesExistingPlaceable(Item item, Point point, Instance instance, String state, boolean flipped) {
		// Only placeables referenced by the chunk containing the given point are compared.
		Chunk chunk = instance.getTerrain().getChunkForCoord(point.getX(), point.getY());
		
		Set<Long> placeableRefs = chunk.getPlaceableRefs();
		// The grounding offset is added to the point and wrapped, so the comparison uses the same
		// grounded coordinates that stored placeables report.
		Point groundPoint = item.getGroundingPointForState(state, flipped);

		groundPoint.setX(FastMath.wrap(point.getX() + groundPoint.getX(), instance.getTerrain().getSize()));
		groundPoint.setY(FastMath.wrap(point.getY() + groundPoint.getY(), instance.getTerrain().getSize()));

		for (Long ref : placeableRefs) {
			PlaceableItemInstance placeableItemReference;
			
			// Ephemeral placeables never block. Any other placeable blocks only when its grounded
			// location equals this item's exact grounded tile.
			if (
				!(placeableItemReference = instance.getPlaceableItemCache().getPlaceableItemReference(ref)).isEphemeral() &&
				placeableItemReference.getGroundedLocation().equals(groundPoint)
			) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Evaluates whether the dimensions of an item were 1x1.
	 * Returns true if the item is 1x1, and false otherwise.
	 * Returns false also if there was an exception or non-existent
	 * dimensions.
	 * 
	 * @param item the item to evaluate.
	 * @return true if the item is 1x1, false otherwise.
	 */
	protected boolean sizeOfOne(Item item) {
		JSONObject dimensions = null;
		
		// Null dimensions, and missing or non-integer "w" or "h" values, all yield false.
		if ((dimensions = item.getPlacedItemDimensions()) != null) {
			try {
				return dimensions.getInt("w") == 1 && dimensions.getInt("h") == 1;
			} catch (Exception ex) {
				// Do nothing, we'll return false.
			}
		}
		
		return false;
	}
}
