/*
 * Carpentry market stall. It returns fixed service strings and a runtime class name, and uses the
 * carpenter bench as its crafting station. Assignment places wood piles chosen by position and
 * then a vendor through helpers inherited from Stall; JSON handling is left to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarpentryStall extends Stall {

	public CarpentryStall() {}

	public CarpentryStall(JSONObject marketDefinition) {
		super(marketDefinition);
	}

	@Override
	public String getRuntimeImplementation() {
		// Fully qualified name of a class in the town.market package, not in this generator
		// package.
		return "net.elvolin.world.biome.settlement.settlements.town.market.CarpentryStall";
	}

	@Override
	public String getServiceType() {
		return "CARPENTRY";
	}

	@Override
	public String getServiceOffered() {
		return "Carpentry Goods";
	}

	@Override
	public void performStallAssignment(JSONArray clutter, JSONObject state, JSONArray npcs) {

		// Upper stalls get addPilesOfWood; all others get addInnerPilesOfWood.
		if ( isUpper( ) )
			addPilesOfWood( );
		else
			addInnerPilesOfWood( );

		// With settlementId "S1" the vendor id is "S1.VENDOR.CARPENTRY"; no extra string argument
		// is passed.
		addVendor( clutter,
					settlementId + ".VENDOR.CARPENTRY",
					"CARPENTRY.GOODS",
					npcs );
	}

	@Override
	public Item getCraftingStation( ) {
		return WorldGenerator.getItemDefinitions( ).getItemDef( "CRAFT.CARPENTER.BENCH" );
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
