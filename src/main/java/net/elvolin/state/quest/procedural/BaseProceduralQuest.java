/*
 * Template for procedural quests that are driven by a property set. make picks the property set,
 * lets the subclass fill template variables in preProcess, builds the quest JSON through init,
 * then lets the subclass add requirements and completion steps in postProcess. Subclasses may keep
 * state from preProcess in fields for use in postProcess.
 */
package net.elvolin.state.quest.procedural;

import java.util.HashMap;
import java.util.Map;

import net.elvolin.state.quest.QuestHook;
import net.elvolin.util.FastMath;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProceduralQuest extends ProceduralQuest
{
	public BaseProceduralQuest(JSONObject data)
	{
		super(data);
	}
	
	public abstract void preProcess(JSONObject questJson,Object questDef,JSONObject propset,Map variables);
	
	public abstract void postProcess(JSONObject questJson,Object questDef,JSONObject propset,Map variables);
	
	@Override
	public JSONObject make(String questId,Object questDef,QuestHook startHook,QuestHook endHook,boolean repeatable,String[] prereqs,Map variables) throws JSONException
	{
		// The caller's variables are copied so that the subclass's puts stay in this quest's map.
		Map local_variables=new HashMap();
		
		if(variables!=null)
		{
			local_variables.putAll(variables);
		}
		
		// A quest definition with "propSets" gets one of them picked by FastMath.randomItemFrom;
		// otherwise the single "propSet" is used.
		JSONObject propset=((JSONObject)questDef).has("propSets")?
										(JSONObject)FastMath.randomItemFrom(((JSONObject)questDef).getJSONArray("propSets")):
											((JSONObject)questDef).getJSONObject("propSet");
		
		// questJson is null at this point because the quest does not exist yet; preProcess runs
		// first so variables such as itemName are in place for the texts passed to init.
		preProcess(null,questDef,propset,local_variables);
		
		JSONObject retVal=init(questId,propset.getString("iconId"),
				propset.has("name")?propset.getString("name"):getDefProps().getString("name"),
				propset.has("detail")?propset.getString("detail"):getDefProps().getString("detail"),
				propset.has("summary")?propset.getString("summary"):getDefProps().getString("summary"),
				propset.has("acceptance")?propset.getString("acceptance"):getDefProps().getString("acceptance"),
				propset.has("success")?propset.getString("success"):getDefProps().getString("success"),
				repeatable,prereqs,startHook,endHook,local_variables);
		
		// "completion" is set before postProcess so subclasses can append to it.
		retVal.put("completion",		propset.getJSONArray("completion"));
		
		postProcess(retVal,questDef,propset,local_variables);
		
		if(propset.has("pointsOfInterest"))
		{
			// Both point-of-interest calls receive the caller's variables map, not
			// local_variables.
			makePointsOfInterest(retVal,propset.getJSONArray("pointsOfInterest"),questDef,variables);
		}

		if(getDefProps().has("pointsOfInterest"))
		{
			makePointsOfInterest(retVal,getDefProps().getJSONArray("pointsOfInterest"),questDef,variables);
		}
		
		return retVal;
	}
}
