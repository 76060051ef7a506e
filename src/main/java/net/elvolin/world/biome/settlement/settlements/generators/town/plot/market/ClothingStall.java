/*
 * Clothing market stall. It reports TAILORING as its service type and has no crafting station.
 * Assignment places sack clutter according to position and orientation, then a vendor, through
 * helpers inherited from Stall, and JSON handling is left to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClothingStall extends Stall {

	public ClothingStall() {}

	public ClothingStall(JSONObject marketDefinition) {
		super(marketDefinition);
	}

	@Override
	public String getRuntimeImplementation() {
		// Fully qualified name of a class in the town.market package, not in this generator
		// package.
		return "net.elvolin.world.biome.settlement.settlements.town.market.ClothingStall";
	}

	@Override
	public String getServiceType() {
		return "TAILORING";
	}

	@Override
	public String getServiceOffered() {
		return "a Clothier";
	}

	@Override
	public void performStallAssignment(JSONArray clutter, JSONObject state, JSONArray npcs) {

		// Upper stalls get both sack sets, left-oriented lower stalls get only the "More" set, and
		// all other lower stalls get only the base set.
		if ( isUpper( ) ) {
			addSacksOfStuff( );
			addMoreSacksOfStuff( );
		} else {
			if ( isLeftOriented( ) ) {
				addMoreSacksOfStuff( );
			} else {
				addSacksOfStuff( );
			}
		}

		// With settlementId "S1" the vendor id is "S1.VENDOR.CLOTHING".
		addVendor( clutter,
				settlementId + ".VENDOR.CLOTHING",
				"CLOTHING.GOODS",
				npcs );
	}

	@Override
	public Item getCraftingStation( ) {
		// Callers receive null here, so any code using the station has to handle its absence.
		return null; // No crafting station for this stall.
	}

	@Override
	public void fromJSONObject(JSONObject marketDefinition) {
		super.fromJSONObject( marketDefinition );
	}

	@Override
	public JSONObject toJSONObject() {
		return super.toJSONObject( );
	}

}
