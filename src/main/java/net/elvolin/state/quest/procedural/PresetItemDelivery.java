/*
 * Builds delivery quests from named presets stored under "presets" in the quest data. make treats
 * the quest definition as a preset id and, when the preset has itemChoices, first picks a choice
 * index. It then fills the item variables and builds the quest through
 * makeSimpleUniqueItemDelivery, reading every text and item field through getters that filter the
 * preset's strings. The preset's own completion entries are appended last. itemChoiceIndex is
 * shared state that the item getters read, so it must be set before they are called.
 */
package net.elvolin.state.quest.procedural;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.quest.QuestHook;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetItemDelivery extends ProceduralQuest
{
	// Set by fromJSONObject while the super constructor runs, so neither field has an initializer,
	// which would run afterwards and reset it.
	private JSONObject	presets;
	
	/**
	 * Holds the keys of presets; JSONObject.getNames returns null when presets is empty.
	 */
	private String[]	presetIds;

	/**
	 * Only used when the preset has itemChoices, so a stale value from an earlier make does no
	 * harm for presets without them.
	 */
	private int 		itemChoiceIndex=0;	
	
	public PresetItemDelivery(JSONObject data)
	{
		super(data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject make(String questId,Object questDef,QuestHook succeedHook,QuestHook failHook,boolean isRepeatable,String[] prerequisites,Map variables) throws JSONException
	{
		Map 	local_variables=new HashMap();
		
		// The quest definition here is a preset id string, not a JSON definition.
		String	presetId=(String)questDef;
		
		if(hasItemChoices(presetId))
		{
			// Picked before any item getter runs, because those getters read itemChoiceIndex.
			this.itemChoiceIndex=getItemChoiceIndex(presetId);
		}
		
		if(variables!=null)
		{
			local_variables.putAll(variables);
		}

		// These variables are computed from the variables gathered so far, then feed the later
		// text getters; itemName is wrapped in bold tags for display.
		local_variables.put("itemIconId",		getItemIconId(presetId,local_variables));
		local_variables.put("itemName",			new StringBuilder().append("<b>").append(getItemName(presetId,local_variables)).append("</b>").toString());
		
		JSONArray completion=getCompletion(presetId);
		
		JSONObject retVal=makeSimpleUniqueItemDelivery(questId,
				getIconId(presetId,local_variables),
				getName(presetId,local_variables),
				getDetail(presetId,local_variables),
				getSummary(presetId,local_variables),
				getAcceptance(presetId,local_variables),
				getSuccess(presetId,local_variables),
				isRepeatable,prerequisites,succeedHook,failHook,local_variables,
				getItemTemplateId(presetId,local_variables),
				getItemId(presetId,local_variables),
				getItemIconId(presetId,local_variables),
				getItemName(presetId,local_variables),
				getItemDescription(presetId,local_variables),
				getProximityProgress(presetId,local_variables));
		
		for(int i=0;i<completion.length();i++)
		{
			// Preset completion entries are added after the quest is built, so they follow
			// whatever the builder puts there.
			addCompletion(retVal,completion.getJSONObject(i));
		}
		
		return retVal;
	}
	
	public String[] listPresetIds()
	{
		return this.presetIds;
	}
	
	protected JSONObject getPreset(String presetId)
	{
		return this.presets.getJSONObject(presetId);
	}

	/**
	 * An explicit "progressText" is returned exactly as stored; otherwise the text is built from
	 * the item name.
	 */
	protected String getProximityProgress(String presetId,Map variables)
	{
		if(getPreset(presetId).has("progressText"))
		{
			return getPreset(presetId).getString("progressText");
		}
		
		return getItemName(presetId,variables)+" delivered {/}";
	}
	
	protected JSONArray getCompletion(String presetId)
	{
		return getPreset(presetId).getJSONArray("completion");
	}
	
	protected String getIconId(String presetId,Map variables)
	{
		return State.filter(getPreset(presetId).getString("iconId"),variables);
	}
	
	protected String getName(String presetId,Map variables)
	{
		return State.filter(getPreset(presetId).getString("name"),variables);
	}
	
	protected String getDetail(String presetId,Map variables)
	{
		return State.filter(getPreset(presetId).getString("detail"),variables);
	}
	
	protected String getSummary(String presetId,Map variables)
	{
		return State.filter(getPreset(presetId).getString("summary"),variables);
	}
	
	protected String getAcceptance(String presetId,Map variables)
	{
		return State.filter(getPreset(presetId).getString("acceptance"),variables);
	}
	
	protected String getSuccess(String presetId,Map variables)
	{
		return State.filter(getPreset(presetId).getString("success"),variables);
	}
	
	protected boolean hasItemChoices(String presetId)
	{
		return getPreset(presetId).has("itemChoices");
	}
	
	/**
	 * Prefers choices whose itemId has no item definition yet: with three choices where only
	 * choice 1 is defined, one of 0 or 2 is picked. If every choice is already defined, any index
	 * may be picked.
	 */
	protected int getItemChoiceIndex(String presetId)
	{
		JSONArray				itemChoices=getPreset(presetId).getJSONArray("itemChoices");
		
		List<Integer>	candidates=new ArrayList<Integer>();
		
		for(int i=0;i<itemChoices.length();i++)
		{
			if(!WorldGenerator.getItemDefinitions().itemDefExists(itemChoices.getJSONObject(i).getString("itemId")))
			{
				candidates.add(i);
			}
		}
		
		if(candidates.size()>0)
		{
			return (Integer)FastMath.randomItemFrom(candidates);
		}
		
		return FastMath.randomIndexFrom(itemChoices);
	}
	
	protected JSONObject getItemChoice(String presetId)
	{
		return getPreset(presetId).getJSONArray("itemChoices").getJSONObject(this.itemChoiceIndex);
	}
	
	/**
	 * This getter and the four below read from the chosen itemChoice when the preset has choices,
	 * and from the preset's top level otherwise.
	 */
	protected String getItemTemplateId(String presetId,Map variables)
	{
		if(hasItemChoices(presetId))
		{
			return State.filter(getItemChoice(presetId).getString("itemTemplateId"),variables);
		}
		else
		{
			return State.filter(getPreset(presetId).getString("itemTemplateId"),variables);
		}
	}
	
	protected String getItemId(String presetId,Map variables)
	{
		if(hasItemChoices(presetId))
		{
			return State.filter(getItemChoice(presetId).getString("itemId"),variables);
		}
		else
		{
			return State.filter(getPreset(presetId).getString("itemId"),variables);
		}
	}
	
	protected String getItemIconId(String presetId,Map variables)
	{
		if(hasItemChoices(presetId))
		{
			return State.filter(getItemChoice(presetId).getString("itemIconId"),variables);
		}
		else
		{
			return State.filter(getPreset(presetId).getString("itemIconId"),variables);
		}
	}
	
	protected String getItemName(String presetId,Map variables)
	{
		if(hasItemChoices(presetId))
		{
			return State.filter(getItemChoice(presetId).getString("itemName"),variables);
		}
		else
		{
			return State.filter(getPreset(presetId).getString("itemName"),variables);
		}
	}
	
	protected String getItemDescription(String presetId,Map variables)
	{
		if(hasItemChoices(presetId))
		{
			return State.filter(getItemChoice(presetId).getString("itemDescription"),variables);
		}
		else
		{
			return State.filter(getPreset(presetId).getString("itemDescription"),variables);
		}
	}
	
	@Override
	public void fromJSONObject(JSONObject json)
	{
		// Runs from the super constructor, which is why the presets field carries no initializer.
		super.fromJSONObject(json);

		this.presets=json.getJSONObject("presets");
		this.presetIds=JSONObject.getNames(this.presets);
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject json=super.toJSONObject();
		// presets is added back so that reading the output with fromJSONObject restores the same
		// presets.
		json.put("presets",this.presets);
		return json;
	}
}
