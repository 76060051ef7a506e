/*
 * Adds weighted random selection to the default strategy. A drop entry holding a "lootSet" array
 * is replaced by one entry drawn from that array before the default handling runs, while other
 * entries pass through unchanged.
 */
package net.elvolin.state.item.loot;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public class PooledPercentageLootDropStrategy extends DefaultLootDropStrategy implements ILootDropStrategy {
	/**
	 * Rolls a double and walks the set adding up each entry's "chance"; the first entry whose
	 * running total reaches the roll wins. For chances 0.5, 0.3 and 0.2 with a roll of 0.65, the
	 * totals are 0.5 and then 0.8, so the second entry is returned. If the totals never reach the
	 * roll, the last entry is returned.
	 */
	protected JSONObject dropFromLootSet(JSONObject lootSets) {
		JSONObject drop = null;
		
		JSONArray ar = lootSets.getJSONArray("lootSet");				
		
		double chance = WorldGenerator.getRandom().nextDouble();
		double curChance = 0.0;
		
		for(int i = 0; i < ar.length(); i++) {
			// Each entry is copied through its JSON text, so removing "chance" leaves the shared
			// definition intact.
			drop = new JSONObject(ar.getJSONObject(i).toString());
			
			curChance += drop.getDouble("chance");
			
			drop.remove("chance");
			
			if(chance <= curChance) {
				break;
			}
		}
		
		return drop;
	}
	
	@Override
	protected void handleIndividualLootDrop(PlaceableItemInstance destroyedInstance, 
							  	 			String damageType,
							  	 			LootActor lootActor,
							  	 			JSONObject unitTypeIndividualDrop,
							  	 			DroppedLoot loot) {
		JSONObject individualDrop = unitTypeIndividualDrop;
		
		if(unitTypeIndividualDrop.has("lootSet")) {
			individualDrop = dropFromLootSet(unitTypeIndividualDrop);
		}
		
		super.handleIndividualLootDrop(destroyedInstance,
									   damageType,
									   lootActor,
									   individualDrop,
									   loot);
	}
}
