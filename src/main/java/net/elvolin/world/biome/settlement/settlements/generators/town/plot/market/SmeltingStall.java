/*
 * Fills a market stall for smelting goods with a furnace as the crafting station and a coin-flip
 * choice of sacks or wood piles. Upper stalls get the pile at one side, and lower stalls get two
 * single items at logical x+1 and x+3. A vendor selling SMELTING.GOODS completes the stall. JSON
 * handling only delegates to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmeltingStall extends Stall {

	public SmeltingStall() {}
	public SmeltingStall(JSONObject props) { super(props); }
	
	@Override
	public String getRuntimeImplementation() {
		return "net.elvolin.world.biome.settlement.settlements.town.market.SmeltingStall";
	}
	
	@Override
	public String getServiceType() {
		return "SMELTING";
	}

	@Override
	public String getServiceOffered() {
		return "Smelting Goods";
	}
	
	@Override
	public Item getCraftingStation() {
		return WorldGenerator.getItemDefinitions().getItemDef("CRAFT.FURNACE");
	}

	@Override
	public void performStallAssignment(JSONArray locations, JSONObject items, JSONArray vendorIds) {
		if(isUpper()) {
			if(WorldGenerator.getRandom().nextBoolean()) {
				addSacksOfStuff();
			} else {
				addPilesOfWood();
			}
		} else {
			if(WorldGenerator.getRandom().nextBoolean()) {
				addInnerSacksOfStuff();
			} else {
				addInnerPilesOfWood();
			}
		}

		// Uses the five-argument addVendor, which also passes the profession miner to makeVendor;
		// the NPC's position and named location match the other overload.
		addVendor(locations, settlementId+".VENDOR.SMELTING","SMELTING.GOODS","miner",vendorIds);
	}

	@Override
	public void fromJSONObject(JSONObject props) {
		super.fromJSONObject(props);
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject props = super.toJSONObject();
		
		return props;
	}
}
