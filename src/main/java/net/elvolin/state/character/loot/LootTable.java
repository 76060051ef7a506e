/*
 * Parses a drop limit and a list of Drop entries into a set ordered by ascending chance, and
 * writes them back out as JSON.
 */
package net.elvolin.state.character.loot;

import java.util.Set;
import java.util.TreeSet;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;

import org.json.JSONArray;
import org.json.JSONObject;

public class LootTable implements JSONObjectSerializable, ToBinary{	
	private int maxDrops;
	private Set drops;

	public LootTable(JSONObject jsonObj){
		try{
			fromJSONObject(jsonObj);
		}catch(Exception e){}
	}
	
	public int getMaxDrops() {
		return maxDrops;
	}
	
	public final Set getDrops() {
		return drops;
	}

	@Override
	public void fromJSONObject(JSONObject jsonObj) {
		maxDrops = jsonObj.getInt("maxDrops");

		// Each call builds a fresh set, so parsing again replaces the drops instead of merging
		// them. Input chances of 0.5 then 0.1 iterate and serialize as 0.1, 0.5.
		drops = new TreeSet(new ChanceComparator(this));
		
		for(int i=0;i < jsonObj.getJSONArray("drops").length();i++){
			drops.add(new Drop(jsonObj.getJSONArray("drops").getJSONObject(i)));
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject tableObj = new JSONObject();
		JSONArray dropsArr  = new JSONArray();
		
		tableObj.put("maxDrops", maxDrops);
		
		tableObj.put("drops", dropsArr);
		
		for(Drop drop : (Set<Drop>)drops){
			dropsArr.put(drop.toJSONObject());
		}
		
		return tableObj;
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
}
