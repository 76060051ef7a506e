/*
 * Fills a market stall for research goods. Stall places the researcher bench as the crafting
 * station. This class then adds a multi-sack pile on upper stalls or two inner single sacks on
 * lower ones, plus a vendor selling RESEARCH.GOODS under settlementId.VENDOR.RESEARCH. JSON
 * handling only delegates to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResearchStall extends Stall {

	public ResearchStall() { }
	public ResearchStall(JSONObject stallDef) { super(stallDef); }

	@Override
	public String getRuntimeImplementation() {
		return "net.elvolin.world.biome.settlement.settlements.town.market.ResearchStall";
	}
	
	@Override
	public String getServiceType() {
		return "RESEARCH";
	}

	@Override
	public String getServiceOffered() {
		return "Research Goods";
	}
	
	@Override
	public Item getCraftingStation() {
		return WorldGenerator.getItemDefinitions().getItemDef("CRAFT.RESEARCHER.BENCH");
	}

	@Override
	public void performStallAssignment(JSONArray locations, JSONObject items, JSONArray vendorIds) {
		// isUpper is true only when the logical stall's y position is exactly 1.
		if(isUpper()) {
			addSacksOfStuff();
		} else {
			addInnerSacksOfStuff();
		}
		
		addVendor(locations, settlementId+".VENDOR.RESEARCH","RESEARCH.GOODS",vendorIds);
	}

	@Override
	public void fromJSONObject(JSONObject stallDef) {
		super.fromJSONObject(stallDef);
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = super.toJSONObject();
		
		return obj;
	}
}
