/*
 * Describes one item a drop can yield: an integer chance, an item name, a stack size, and an
 * optional quest plus unique and dungeon flags, all read from and written to JSON.
 */
package net.elvolin.state.character.loot;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;

import org.json.JSONObject;

public class ItemDrop implements JSONObjectSerializable, ToBinary{
	private int         chance;
	private String      item,relatedQuest;
	private int         stackSize;
	private boolean     unique;
	private boolean     dungeonItem;
	
	public ItemDrop(JSONObject jsonObject){
		try{
			fromJSONObject(jsonObject);
		}catch(Exception e){
			
		}
	}
	
	public int getChance() {
		return chance;
	}

	public String getItem() {
		return item;
	}
	
	public int getStackSize() {
		return stackSize;
	}
	
	public String getRelatedQuest() {
		return relatedQuest;
	}
	
	public boolean isUnique() {
		return unique;
	}
	
	public boolean isDungeonItem() {
		return dungeonItem;
	}
	
	@Override
	public byte[] toBytes() {
		return null;
	}

	/**
	 * Only chance and item are required; if either is missing, the call throws and the constructor
	 * swallows the exception. Absent optional keys fall back to a stack size of 1, no quest and
	 * false flags.
	 */
	@Override
	public void fromJSONObject(JSONObject jsonObject) {
		chance      = jsonObject.getInt("chance");
		item        = jsonObject.getString("item");
		if(jsonObject.has("stackSize")){
			stackSize = jsonObject.getInt("stackSize");
		}else{
			stackSize = 1;
		}
		if(jsonObject.has("quest")){
			relatedQuest = jsonObject.getString("quest");
		}else{
			relatedQuest = null;
		}
		if(jsonObject.has("unique")){
			unique = jsonObject.getBoolean("unique");
		}else{
			unique = false;
		}
		
		if(jsonObject.has("dungeonItem")){
			dungeonItem = jsonObject.getBoolean("dungeonItem");
		}else{
			dungeonItem = false;
		}
	}

	/**
	 * Optional keys are left out when they hold the defaults that fromJSONObject falls back to.
	 * The stack size is written only when it is above 1.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject dropObj = new JSONObject();
		
		dropObj.put("chance", chance);
		dropObj.put("item", item);
		
		if(stackSize > 1){
			dropObj.put("stackSize", stackSize);
		}
		
		if(getRelatedQuest() != null){
			dropObj.put("quest",getRelatedQuest());
		}
		
		if(isUnique()){
			dropObj.put("unique",isUnique());
		}
		
		if(isDungeonItem()){
			dropObj.put("dungeonItem",isDungeonItem());
		}
		
		return dropObj;
	}
}
