/*
 * Armory market stall. It returns fixed service strings and a runtime class name, and uses the
 * anvil as its crafting station. Assignment adds sack clutter picked by position and then a vendor
 * through helpers inherited from Stall, while JSON handling is left to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArmorerStall extends Stall {

	public ArmorerStall() {}

	public ArmorerStall(JSONObject marketDefinition) {
		super(marketDefinition);
	}

	@Override
	public String getRuntimeImplementation() {
		// Fully qualified name of a class in the town.market package, not in this generator
		// package.
		return "net.elvolin.world.biome.settlement.settlements.town.market.ArmorerStall";
	}

	@Override
	public String getServiceType() {
		return "ARMORY";
	}

	@Override
	public String getServiceOffered() {
		return "an Armory";
	}

	@Override
	public void performStallAssignment(JSONArray clutter, JSONObject state, JSONArray npcs) {

		// Upper stalls get addSacksOfStuff, others the inner variant.
		if ( isUpper( ) )
			addSacksOfStuff( );
		else
			addInnerSacksOfStuff( );

		// The id and goods key use ARMORER, not the ARMORY service type string; this stall passes
		// the extra "smith" argument, as BlacksmithingStall does.
		addVendor( clutter,
				settlementId + ".VENDOR.ARMORER",
				"ARMORER.GOODS",
				"smith",
				npcs );
	}

	@Override
	public Item getCraftingStation( ) {
		// Same anvil key as BlacksmithingStall, so both stalls share one crafting station type.
		return WorldGenerator.getItemDefinitions( ).getItemDef( "CRAFT.ANVIL" );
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
