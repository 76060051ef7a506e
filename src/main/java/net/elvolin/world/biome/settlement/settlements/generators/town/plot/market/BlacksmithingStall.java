/*
 * Blacksmithing market stall. It returns fixed service strings and a runtime class name, and uses
 * the anvil as its crafting station. Assignment places sack clutter chosen by whether the stall is
 * upper, then a vendor, using Stall helpers; JSON reading and writing go straight to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlacksmithingStall extends Stall {

	public BlacksmithingStall() {}

	public BlacksmithingStall(JSONObject marketDefinition) {
		super(marketDefinition);
	}

	@Override
	public String getRuntimeImplementation() {
		// Fully qualified name of a class in the town.market package, not in this generator
		// package.
		return "net.elvolin.world.biome.settlement.settlements.town.market.BlacksmithingStall";
	}

	@Override
	public String getServiceType() {
		return "BLACKSMITHING";
	}

	@Override
	public String getServiceOffered() {
		return "a Smithy";
	}

	@Override
	public void performStallAssignment(JSONArray clutter, JSONObject state, JSONArray npcs) {

		// Upper stalls get addSacksOfStuff, others the inner variant.
		if ( isUpper( ) )
			addSacksOfStuff( );
		else
			addInnerSacksOfStuff( );

		// With settlementId "S1" the vendor id is "S1.VENDOR.BLACKSMITHING"; like ArmorerStall,
		// this passes the extra "smith" string.
		addVendor( clutter,
				settlementId + ".VENDOR.BLACKSMITHING",
				"BLACKSMITHING.GOODS",
				"smith",
				npcs );
	}

	@Override
	public Item getCraftingStation( ) {
		// Shares the anvil key with ArmorerStall.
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
