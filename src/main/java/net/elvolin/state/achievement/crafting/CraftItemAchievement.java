/*
 * Achievement met when a character crafts an item matching optional filters: an exact item id, or
 * an item type, or a subtype, or type and subtype together. Filters come from the props at
 * construction; a missing key leaves that filter null. Only "CORE.METRIC.ITEM.CRAFTED" events are
 * checked, using the crafted item id in the event's extra JSON.
 */
package net.elvolin.state.achievement.crafting;

import java.util.ArrayList;
import java.util.Collection;

import net.elvolin.state.State;
import net.elvolin.state.achievement.BaseAchievement;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;

import org.json.JSONException;
import org.json.JSONObject;

public class CraftItemAchievement extends BaseAchievement {
	private String itemId;
	private String itemType;
	private String itemSubType;
	
	private Collection metricsObserved;
	
	public CraftItemAchievement(JSONObject json) {
		super(json);
		
		try {
			itemId=getProps().getString("itemId");
		}
		catch(Exception e) {
			itemId=null;
		}
		
		try {
			itemType=getProps().getString("itemType");
		}
		catch(Exception e) {
			itemType=null;
		}
		
		try {
			itemSubType=getProps().getString("itemSubType");
		}
		catch(Exception e) {
			itemSubType=null;
		}
		
		metricsObserved=new ArrayList();
		
		metricsObserved.add("CORE.METRIC.ITEM.CRAFTED");
	}

	@Override
	public boolean satisfiesExistingConditions(PlayerCharacter character) {
		return false;
	}

	@Override
	public boolean satisfiesConditions(String metric, Object value, Object extra, PlayerCharacter character) {
		if("CORE.METRIC.ITEM.CRAFTED".equals(metric)) {
			// -1L means the character has not yet been awarded this achievement; once awarded,
			// later crafts return false.
			if(character.getCharacterStats().getAchievementAwarded(getId())==-1L) {
				try {
					String crafted=((JSONObject)extra).getString("item");
					
					// The item id wins over the other filters. Type and subtype are looked up in
					// the item definitions, and if no filter is set the result falls through to
					// false.
					if(itemId!=null) {
						return itemId.equals(crafted);
					}
					else if(itemType!=null) {
						Item item=State.instance().getWorld().getItemDefinitions().getItemDef(crafted);
						
						// With type "WEAPON" and subtype "SWORD", both must match the definition;
						// with only a type set, any subtype passes.
						if(itemSubType!=null) {
							return itemType.equals(item.getItemType()) && itemSubType.equals(item.getItemSubType());
						}
						else {
							return itemType.equals(item.getItemType());
						}
					}
					else if(itemSubType!=null) {
						Item item=State.instance().getWorld().getItemDefinitions().getItemDef(crafted);
						
						return itemSubType.equals(item.getItemSubType());
					}
				} catch (JSONException e) {}
			}
		}
		
		return false;
	}
	
	@Override
	public final Collection getMetricsObserved() {
		return metricsObserved;
	}
}
