/*
 * Brewing market stall. It returns fixed service strings and a runtime class name, and uses the
 * fermentation vessel as its crafting station. Assignment adds kegs and a vendor through Stall
 * helpers, and JSON handling is left entirely to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrewingStall extends Stall {

	public BrewingStall() {}

	public BrewingStall(JSONObject marketDefinition) {
		super(marketDefinition);
	}

	@Override
	public String getRuntimeImplementation() {
		// Fully qualified name of a class in the town.market package, not in this generator
		// package.
		return "net.elvolin.world.biome.settlement.settlements.town.market.BrewingStall";
	}

	@Override
	public String getServiceType() {
		return "BREWING";
	}

	@Override
	public String getServiceOffered() {
		return "Brewing Goods";
	}

	@Override
	public void performStallAssignment(JSONArray clutter, JSONObject state, JSONArray npcs) {
		// Unlike most stalls here, clutter does not depend on isUpper; kegs are added in every
		// position.
		addKegs( );

		// With settlementId "S1" the vendor id is "S1.VENDOR.BREWING"; no extra string argument is
		// passed.
		addVendor( clutter,
					settlementId + ".VENDOR.BREWING",
					"BREWING.GOODS",
					npcs );
	}

	@Override
	public Item getCraftingStation( ) {
		return WorldGenerator.getItemDefinitions( ).getItemDef( "CRAFT.FERMENTATION.VESSEL" );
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
