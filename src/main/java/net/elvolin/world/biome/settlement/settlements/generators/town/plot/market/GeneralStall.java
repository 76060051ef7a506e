/*
 * General goods market stall. It has no crafting station and picks clutter at random from the
 * world generator's shared Random. Each pick is sacks of stuff, sacks of grain or wood piles, and
 * position and orientation decide whether the base or "More" helpers are used. A vendor follows,
 * and JSON handling is left to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralStall extends Stall {

	public GeneralStall() {}

	public GeneralStall(JSONObject marketDefinition) {
		super(marketDefinition);
	}

	@Override
	public String getRuntimeImplementation() {
		// Fully qualified name of a class in the town.market package, not in this generator
		// package.
		return "net.elvolin.world.biome.settlement.settlements.town.market.GeneralStall";
	}

	@Override
	public String getServiceType() {
		return "GENERAL";
	}

	@Override
	public String getServiceOffered() {
		return "General Goods";
	}

	@Override
	public void performStallAssignment(JSONArray clutter, JSONObject state, JSONArray npcs) {

		// Each three-way pick takes stuff on a first true draw (1/2 chance), grain on a second
		// true draw (1/4), else wood (1/4); a pick consumes one or two draws, so an upper stall
		// uses two to four.
		if ( isUpper( ) ) {
			if ( WorldGenerator.getRandom( ).nextBoolean( ) ) {
				addMoreSacksOfStuff( );
			} else if ( WorldGenerator.getRandom( ).nextBoolean( ) ) {
				addMoreSacksOfGrain( );
			} else {
				addMorePilesOfWood( );
			}

			// The second pick of an upper stall uses the base helpers, after the first pick used
			// the "More" helpers.
			if ( WorldGenerator.getRandom( ).nextBoolean( ) ) {
				addSacksOfStuff( );
			} else if ( WorldGenerator.getRandom( ).nextBoolean( ) ) {
				addSacksOfGrain( );
			} else {
				addPilesOfWood( );
			}
		} else {
			// Lower stalls make one pick: left-oriented ones use the "More" helpers, all others
			// use the base helpers.
			if ( isLeftOriented( ) ) {
				if ( WorldGenerator.getRandom( ).nextBoolean( ) ) {
					addMoreSacksOfStuff( );
				} else if ( WorldGenerator.getRandom( ).nextBoolean( ) ) {
					addMoreSacksOfGrain( );
				} else {
					addMorePilesOfWood( );
				}
			} else {
				if ( WorldGenerator.getRandom( ).nextBoolean( ) ) {
					addSacksOfStuff( );
				} else if ( WorldGenerator.getRandom( ).nextBoolean( ) ) {
					addSacksOfGrain( );
				} else {
					addPilesOfWood( );
				}
			}
		}

		// With settlementId "S1" the vendor id is "S1.VENDOR.GENERAL"; no extra string argument is
		// passed.
		addVendor( clutter,
				settlementId + ".VENDOR.GENERAL",
				"GENERAL.GOODS",
				npcs );
	}

	@Override
	public Item getCraftingStation( ) {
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
