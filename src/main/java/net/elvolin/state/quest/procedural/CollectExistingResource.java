/*
 * Builds a quest that asks the player to collect a given amount of one item. preProcess looks up
 * the item and exposes its name and the amount as text variables; postProcess adds a collection
 * requirement and a completion step that debits the same item and amount.
 */
package net.elvolin.state.quest.procedural;

import java.util.Map;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.item.Item;

import org.json.JSONObject;

public class CollectExistingResource extends BaseProceduralQuest
{
	public CollectExistingResource(JSONObject data)
	{
		super(data);
	}

	@Override
	public void preProcess(JSONObject questJson, Object questDef, JSONObject propset, Map variables)
	{
		// itemId may contain template variables, so it is filtered before lookup; postProcess
		// repeats the same filtering.
		String itemId=State.filter(propset.getString("itemId"),variables);
		
		Item item=WorldGenerator.getItemDefinitions().getItemDef(itemId);
		
		variables.put("itemName",	item.getName());
		// Stored as a string so text templates can insert it.
		variables.put("itemCount",	String.valueOf(propset.getInt("amount")));
	}

	@Override
	public void postProcess(JSONObject questJson, Object questDef, JSONObject propset, Map variables)
	{
		String progress_id="COLLECT.RESOURCE";
		
		String progress_text=State.filter(propset.getString("progressText"),variables);
		
		int itemCount=propset.getInt("amount");
		
		String itemId=State.filter(propset.getString("itemId"),variables);
		
		questJson.getJSONArray("requirements").put(getItemCollectionProgress(progress_id,progress_text,itemCount,itemId));

		questJson.getJSONArray("completion").put(getItemDebitCompletion(itemId,propset.getInt("amount"),false,true));
	}
}
