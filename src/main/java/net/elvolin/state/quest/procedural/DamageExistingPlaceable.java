/*
 * Builds a quest that asks the player to damage a number of placed items with a given tool,
 * leaving them in a given state. preProcess exposes the item name and amount as text variables.
 * postProcess adds the damage requirement, using the tool, item and state ids after filtering, and
 * a completion step that debits the item.
 */
package net.elvolin.state.quest.procedural;

import java.util.Map;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.item.Item;

import org.json.JSONObject;

public class DamageExistingPlaceable extends BaseProceduralQuest
{
	public DamageExistingPlaceable(JSONObject data)
	{
		super(data);
	}

	@Override
	public void preProcess(JSONObject questJson, Object questDef, JSONObject propset, Map variables)
	{
		String itemId=State.filter(propset.getString("itemId"),variables);
		
		Item item=WorldGenerator.getItemDefinitions().getItemDef(itemId);
		
		variables.put("itemName",	item.getName());
		// The amount is required; getInt throws if "amount" is missing.
		variables.put("itemCount",	String.valueOf(propset.getInt("amount")));
	}

	@Override
	public void postProcess(JSONObject questJson, Object questDef, JSONObject propset, Map variables)
	{
		String progress_id="DAMAGE.PLACEABLE";
		
		String progress_text=State.filter(propset.getString("progressText"),variables);
		
		int itemCount=propset.getInt("amount");
		
		// "withTool" and "itemState" are required keys and may hold template variables.
		String toolId=State.filter(propset.getString("withTool"),variables);
		
		String itemId=State.filter(propset.getString("itemId"),variables);
		
		String itemState=State.filter(propset.getString("itemState"),variables);
		
		questJson.getJSONArray("requirements").put(getItemDamagedProgress(progress_id,progress_text,itemCount,toolId,itemId,itemState));

		questJson.getJSONArray("completion").put(getItemDebitCompletion(itemId,propset.getInt("amount"),false,true));
	}
}
