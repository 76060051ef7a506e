/*
 * Fills a market stall for tinkering goods with a tinker bench as the crafting station and a
 * coin-flip choice between sacks and wood piles. Upper stalls get the pile at logical x+0 or x+3
 * by orientation, and lower stalls get two single items at x+1 and x+3. A vendor selling
 * TINKERING.GOODS is added last. JSON handling only delegates to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class TinkeringStall extends Stall {
	
	public TinkeringStall() {}
	public TinkeringStall(JSONObject stallDef) { super(stallDef); }

	@Override
	public String getRuntimeImplementation() {
		return "net.elvolin.world.biome.settlement.settlements.town.market.TinkeringStall";
	}
	
	@Override
	public String getServiceType() {
		return "TINKERING";
	}

	@Override
	public String getServiceOffered() {
		return "Tinkering Goods";
	}

	@Override
	public Item getCraftingStation() {
		return WorldGenerator.getItemDefinitions().getItemDef("CRAFT.TINKER.BENCH");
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
		
		// No profession is passed here, so the four-argument addVendor builds the vendor, unlike
		// the smelting stall.
		addVendor(locations, settlementId+".VENDOR.TINKERING","TINKERING.GOODS",vendorIds);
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
