/*
 * Builds a quest that asks the player to craft a recipe's result a given number of times.
 * preProcess loads the recipe and two flags into fields, which makeTrigger and postProcess then
 * read, so preProcess must have run first. With assignItems set, the trigger hands the player the
 * ingredients and they are debited again on completion or abandon; with grantAdvancements set, the
 * trigger grants the recipe's crafting advancement along with its whole prerequisite chain.
 */
package net.elvolin.state.quest.procedural;

import java.util.List;
import java.util.Map;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.quest.QuestHook;
import net.elvolin.state.recipe.Recipe;
import net.elvolin.state.recipe.RecipeItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CraftExistingItem extends BaseProceduralQuest
{
	private Recipe		recipe=null;
	
	private boolean		assignItems=false;
	
	private boolean		grantAdvancements=false;
	
	public CraftExistingItem(JSONObject data)
	{
		super(data);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected JSONObject makeTrigger(QuestHook questHook) throws JSONException
	{
		JSONObject trigger=super.makeTrigger(questHook);
		
		JSONObject props=trigger.getJSONObject("props");
		
		if(this.assignItems)
		{
			// Each ingredient is written as its item id and stack size in ItemDefAndStackSize
			// string form.
			JSONArray assignItems=new JSONArray();
			
			props.put("assignItems", assignItems);
			
			for(RecipeItem recipeItem:this.recipe.listRecipe())
			{
				assignItems.put(ItemDefAndStackSize.toString(recipeItem.getItemId(),recipeItem.getStackSize()));
			}
		}
		
		if(this.grantAdvancements)
		{
			int level=this.recipe.getLevel();

			// For example, craft type "SMITH" at level 3 gives "CRAFTING.SKILL.SMITH.LEVEL3".
			String advancement_id="CRAFTING.SKILL."+this.recipe.getCraftType()+".LEVEL"+level;

			JSONObject advancementJson=WorldGenerator.getAdvancements().getAdvancement(advancement_id);

			JSONArray grantAdvancements=new JSONArray();
			
			props.put("grantAdvancements", grantAdvancements);
			
			grantAdvancements.put(advancement_id);
			
			// merge with skill tree prerrequisites
			while(advancementJson.has("prerequisite"))
			{
				String prerequisiteId=advancementJson.getString("prerequisite");
				
				advancementJson=WorldGenerator.getAdvancements().getAdvancement(prerequisiteId);
				
				// Walking from the end moves every entry up by one without overwriting, which
				// frees index 0 for the prerequisite.
				for(int i=grantAdvancements.length();i>0;i--)
				{
					grantAdvancements.put(i, grantAdvancements.get(i-1));
				}
				
				grantAdvancements.put(0, prerequisiteId);
			}
			
			{
				this.recipe.getCraftType();
			}
		}
		
		return trigger;
	}

	@Override
	public void preProcess(JSONObject questJson, Object questDef, JSONObject propset, Map variables)
	{
		String recipeId=State.filter(propset.getString("recipeId"),variables);
		
		this.recipe=WorldGenerator.getRecipes().getRecipe(recipeId);
		
		// Both flags default to false when the property set leaves them out.
		this.assignItems=propset.has("assignItems")?
				propset.getBoolean("assignItems"):
					false;
					
		this.grantAdvancements=propset.has("grantAdvancements")?
				propset.getBoolean("grantAdvancements"):
					false;

		variables.put("recipe",	"RECIPE:"+recipeId);
		
		variables.put("itemCount",	String.valueOf(propset.getInt("amount")));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void postProcess(JSONObject questJson, Object questDef, JSONObject propset, Map variables)
	{
		String progress_id="CRAFT.ITEM";
		
		String progress_text=State.filter(propset.getString("progressText"),variables);
		
		int itemCount=propset.getInt("amount");
		
		// The requirement tracks the recipe's result item id.
		String recipeId=this.recipe.getResult().getItemId();
		
		questJson.getJSONArray("requirements").put(getItemCraftedProgress(progress_id,progress_text,itemCount,recipeId));
		
		// assigned recipe items are debited on completion or abandon
		if(this.assignItems)
		{
			for(RecipeItem recipeItem:this.recipe.listRecipe())
			{
				questJson.getJSONArray("completion").put(getItemDebitCompletion(recipeItem.getItemId(),recipeItem.getStackSize(),true,false));
				questJson.getJSONArray("abandon").put(getItemDebitAbandon(recipeItem.getItemId(),recipeItem.getStackSize(),true,false));
			}
		}
		
		// The result item is debited on both completion and abandon, after any ingredient debits.
		questJson.getJSONArray("completion").put(getItemDebitCompletion(this.recipe.getResult().getItemId(),this.recipe.getResult().getStackSize(),true,true));
		questJson.getJSONArray("abandon").put(getItemDebitAbandon(this.recipe.getResult().getItemId(),this.recipe.getResult().getStackSize(),true,true));
}
}
