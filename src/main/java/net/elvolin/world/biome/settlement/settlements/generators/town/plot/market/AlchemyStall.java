/*
 * Alchemy market stall. It supplies service strings, the name of a runtime class and the alchemist
 * bench as its crafting station. During assignment it lays out clutter and a vendor through
 * helpers inherited from Stall; JSON reading and writing pass straight to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlchemyStall extends Stall {

	public AlchemyStall() {}

	public AlchemyStall(JSONObject marketDefinition) {
		super(marketDefinition);
	}

	@Override
	public String getRuntimeImplementation() {
		// Fully qualified name of a class in the town.market package, not in this generator
		// package.
		return "net.elvolin.world.biome.settlement.settlements.town.market.AlchemyStall";
	}

	@Override
	public String getServiceType() {
		return "ALCHEMY";
	}

	@Override
	public String getServiceOffered() {
		return "Alchemical Goods";
	}

	@Override
	public void performStallAssignment(JSONArray clutter, JSONObject state, JSONArray npcs) {

		// Upper stalls get addSacksOfStuff; all others get the inner variant.
		if ( isUpper( ) )
			addSacksOfStuff( );
		else
			addInnerSacksOfStuff( );

		// The vendor id joins settlementId with a fixed suffix, e.g. "S1" gives
		// "S1.VENDOR.ALCHEMY"; no extra string argument is passed here.
		addVendor( clutter,
					settlementId + ".VENDOR.ALCHEMY",
					"ALCHEMY.GOODS",
					npcs );
	}

	@Override
	public Item getCraftingStation( ) {
		// Looked up by key in the shared item definitions on every call.
		return WorldGenerator.getItemDefinitions( ).getItemDef( "CRAFT.ALCHEMIST.BENCH" );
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
