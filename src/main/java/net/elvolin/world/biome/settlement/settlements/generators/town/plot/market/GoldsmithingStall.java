/*
 * Fills a market stall for a goldsmith. Stall.assignStall places the goldsmith bench from the item
 * definitions as the crafting station, then calls performStallAssignment here. That method adds
 * one set of sacks and a vendor selling GOLDSMITHING.GOODS. Upper stalls get a multi-sack pile at
 * one side, and lower stalls get two single sacks inside. JSON reading and writing only delegate
 * to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoldsmithingStall extends Stall {

	public GoldsmithingStall() {}
	public GoldsmithingStall(JSONObject stallDef) { super(stallDef); }

	@Override
	public String getRuntimeImplementation() {
		return "net.elvolin.world.biome.settlement.settlements.town.market.GoldsmithingStall";
	}
	
	@Override
	public String getServiceType() {
		return "GOLDSMITHING";
	}

	@Override
	public String getServiceOffered() {
		return "Goldsmithing Goods";
	}

	@Override
	public Item getCraftingStation() {
		return WorldGenerator.getItemDefinitions().getItemDef("CRAFT.GOLDSMITH.BENCH");
	}

	@Override
	public void performStallAssignment(JSONArray locations, JSONObject items, JSONArray vendorIds) {
		if(isUpper()) {
			addSacksOfStuff();
		} else {
			addInnerSacksOfStuff();
		}
		
		// The vendor id is scoped by settlement: a settlement id T1 gives T1.VENDOR.GOLDSMITHING.
		addVendor(locations, settlementId+".VENDOR.GOLDSMITHING","GOLDSMITHING.GOODS",vendorIds);
	}

	@Override
	public void fromJSONObject(JSONObject obj) {
		super.fromJSONObject(obj);
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = super.toJSONObject();
		
		return obj;
	}
}
