/*
 * Fills a market stall for livestock goods with sack or grain piles and a vendor. It has no
 * crafting station, so Stall's addCraftingStation adds nothing. Each pile is a coin flip between
 * sacks of stuff and sacks of grain, drawn from WorldGenerator's random source. JSON handling only
 * delegates to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class LivestockStall extends Stall {

	public LivestockStall() {}
	public LivestockStall(JSONObject props) {
		super(props);
	}

	@Override
	public String getRuntimeImplementation() {
		return "net.elvolin.world.biome.settlement.settlements.town.market.LivestockStall";
	}
	
	@Override
	public String getServiceType() {
		return "LIVESTOCK";
	}
	
	@Override
	public String getServiceOffered() {
		return "Livestock Goods";
	}
	
	@Override
	public Item getCraftingStation() {
		return null;
	}
	
	@Override
	public void performStallAssignment(JSONArray locations, JSONObject items, JSONArray vendorIds) {
		// Upper stalls get two piles, one at logical x+0 and one at x+3, whichever way the stall
		// faces.
		if(isUpper()) {
			if (WorldGenerator.getRandom().nextBoolean()) {
				addMoreSacksOfStuff();
			} else {
				addMoreSacksOfGrain();
			}
			if (WorldGenerator.getRandom().nextBoolean()) {
				addSacksOfStuff();
			} else {
				addSacksOfGrain();
			}
		} else {
			// Lower stalls get one pile, and both branches land it at logical x+3, y+1. The More
			// helpers use x+3 when left-oriented, and the plain ones use x+3 when right-oriented.
			if(isLeftOriented()) {
				if (WorldGenerator.getRandom().nextBoolean()) {
					addMoreSacksOfStuff();
				} else {
					addMoreSacksOfGrain();
				}
			} else {
				if (WorldGenerator.getRandom().nextBoolean()) {
					addSacksOfStuff();
				} else {
					addSacksOfGrain();
				}
			}
		}

		addVendor(locations, settlementId+".VENDOR.LIVESTOCK","LIVESTOCK.GOODS",vendorIds);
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
