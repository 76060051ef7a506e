/*
 * Fills a market stall for equipment repair. It uses an anvil as the crafting station and adds one
 * set of sacks placed by whether the stall is upper or lower. Instead of a vendor, it adds a
 * repair NPC with the smith profession through addRepair, whose id is the settlement id plus
 * .REPAIR. JSON handling only delegates to Stall.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairStall extends Stall {
	
	public RepairStall() {}
	public RepairStall(JSONObject props) { super(props); }

	@Override
	public String getRuntimeImplementation() {
		return "net.elvolin.world.biome.settlement.settlements.town.market.RepairStall";
	}
	
	@Override
	public String getServiceType() {
		return "REPAIR";
	}

	@Override
	public String getServiceOffered() {
		return "Equipment Repair";
	}
	
	@Override
	public Item getCraftingStation() {
		return WorldGenerator.getItemDefinitions().getItemDef("CRAFT.ANVIL");
	}
	
	@Override
	public void performStallAssignment(JSONArray locations, JSONObject items, JSONArray vendorIds) {
		if (isUpper()) {
			addSacksOfStuff();
		} else {
			addInnerSacksOfStuff();
		}

		addRepair(locations, settlementId+".REPAIR",vendorIds);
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
