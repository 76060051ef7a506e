/*
 * Cooking market stall. It returns fixed service strings and a runtime class name, and uses the
 * oven as its crafting station. Assignment places produce or grain clutter by position and then a
 * vendor through Stall helpers, while JSON handling is left to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class CookingStall extends Stall {

	public CookingStall() {}

	public CookingStall(JSONObject marketDefinition) {
		super(marketDefinition);
	}

	@Override
	public String getRuntimeImplementation() {
		// Fully qualified name of a class in the town.market package, not in this generator
		// package.
		return "net.elvolin.world.biome.settlement.settlements.town.market.CookingStall";
	}

	@Override
	public String getServiceType() {
		return "COOKING";
	}

	@Override
	public String getServiceOffered() {
		return "Culinary Goods";
	}

	@Override
	public void performStallAssignment(JSONArray clutter, JSONObject state, JSONArray npcs) {

		// Upper stalls get produce bins, and every other stall gets inner grain sacks instead.
		if ( isUpper( ) )
			addProduceBins( );
		else
			addInnerSacksOfGrain( );

		// With settlementId "S1" the vendor id is "S1.VENDOR.COOKING".
		addVendor( clutter,
					settlementId + ".VENDOR.COOKING",
					"COOKING.GOODS",
					npcs );
	}

	@Override
	public Item getCraftingStation( ) {
		return WorldGenerator.getItemDefinitions( ).getItemDef( "CRAFT.OVEN" );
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
