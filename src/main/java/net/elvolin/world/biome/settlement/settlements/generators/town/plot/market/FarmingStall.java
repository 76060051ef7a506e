/*
 * Farming market stall. It has no crafting station and picks its clutter at random from the world
 * generator's shared Random. Which sack helpers are eligible depends on whether the stall is upper
 * and on its orientation. It then adds a vendor with the extra "farmer" string, and JSON handling
 * is left to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class FarmingStall extends Stall {

	public FarmingStall() {}

	public FarmingStall(JSONObject marketDefinition) {
		super(marketDefinition);
	}

	@Override
	public String getRuntimeImplementation() {
		// Fully qualified name of a class in the town.market package, not in this generator
		// package.
		return "net.elvolin.world.biome.settlement.settlements.town.market.FarmingStall";
	}

	@Override
	public String getServiceType() {
		return "FARMING";
	}

	@Override
	public String getServiceOffered() {
		return "Farming Goods";
	}

	@Override
	public void performStallAssignment(JSONArray clutter, JSONObject state, JSONArray npcs) {

		// Upper stalls draw two booleans, one for the base set and one for the "More" set, so each
		// gets stuff or grain with even odds.
		if ( isUpper( ) ) {
			if ( WorldGenerator.getRandom( ).nextBoolean( ) )
				addSacksOfStuff( );
			else
				addSacksOfGrain( );

			if ( WorldGenerator.getRandom( ).nextBoolean( ) )
				addMoreSacksOfStuff( );
			else
				addMoreSacksOfGrain( );
		} else {
			// Lower stalls draw one boolean: left-oriented ones choose within the base set, all
			// others within the "More" set, the reverse of the mapping in ClothingStall.
			if ( isLeftOriented( ) ) {
				if ( WorldGenerator.getRandom( ).nextBoolean( ) )
					addSacksOfStuff( );
				else
					addSacksOfGrain( );
			} else {
				if ( WorldGenerator.getRandom( ).nextBoolean( ) )
					addMoreSacksOfStuff( );
				else
					addMoreSacksOfGrain( );
			}
		}

		// With settlementId "S1" the vendor id is "S1.VENDOR.FARMING"; this passes "farmer" where
		// the smithing stalls pass "smith".
		addVendor( clutter,
				settlementId + ".VENDOR.FARMING",
				"FARMING.GOODS",
				"farmer",
				npcs );
	}

	@Override
	public Item getCraftingStation( ) {
		// Callers receive null, as with the clothing and general stalls.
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
