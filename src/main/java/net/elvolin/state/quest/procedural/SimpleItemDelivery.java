/*
 * Builds the JSON for a quest that asks for one unique item to be delivered, reading every text
 * and item field from the definition properties. make copies the filter values and adds the item
 * icon and a bold item name to the copy. It then fills each template from that map through
 * State.filter, passes the results to makeSimpleUniqueItemDelivery, and appends each configured
 * completion entry.
 */
package net.elvolin.state.quest.procedural;

import java.util.HashMap;
import java.util.Map;

import net.elvolin.state.State;
import net.elvolin.state.quest.QuestHook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleItemDelivery extends ProceduralQuest {

	public SimpleItemDelivery(JSONObject defProps) {
		super(defProps);
	}

	@Override
	public JSONObject make(String id,Object presets, QuestHook registerHook, QuestHook triggerHook, boolean repeatable,String[] prereqs, Map filterValues) throws JSONException {
		// Works on a copy, so the caller's map never gets itemIconId or itemName entries. A null
		// map gives an empty copy.
		Map filterValsInternal = new HashMap();
		
		if(filterValues != null) {
			filterValsInternal.putAll(filterValues);
		}
		
		// These two entries go in before any other template is filtered, so name, detail, summary
		// and the other texts can use them as placeholders.
		filterValsInternal.put(
			"itemIconId", 
			getItemIconId(filterValsInternal)
		);
		
		// Only the map entry is bold. The item name passed to makeSimpleUniqueItemDelivery below
		// is filtered again from the plain definition.
		filterValsInternal.put(
			"itemName", 
			new StringBuilder()
				.append("<b>")
				.append(getItemName(filterValsInternal))
				.append("</b>")
				.toString()
		);
		
		// completion is required: getJSONArray throws JSONException when the key is missing, as
		// getString does for each required text key.
		JSONArray completion = getCompletion();
		
		JSONObject r = makeSimpleUniqueItemDelivery(
			id, 
			getIconId(filterValsInternal), 
			getName(filterValsInternal), 
			getDetail(filterValsInternal), 
			getSummary(filterValsInternal), 
			getAcceptance(filterValsInternal), 
			getSuccess(filterValsInternal), 
			repeatable, 
			prereqs, 
			registerHook,  
			triggerHook, 
			filterValsInternal,
			getItemTemplateId(filterValsInternal),
			getItemId(filterValsInternal),
			getItemIconId(filterValsInternal),
			getItemName(filterValsInternal), 
			getItemDescription(filterValsInternal),
			getProximityProgress(filterValsInternal)
		);
		
		// Completion entries are added to the finished quest object in definition order.
		for(int i = 0;i < completion.length();i++) {
			addCompletion(r,completion.getJSONObject(i));
		}
		
		return(r);
	}
	
	@SuppressWarnings("unchecked")
	protected String getProximityProgress(Map filterValsInternal) {
		// progressText is optional. Without it, the text is the filtered item name followed by "
		// delivered {/}".
		if(getDefProps().has("progressText")) {
			return(
				State.filter(
					getDefProps().getString(
						"progressText"
					),
					filterValsInternal
				)
			);
		} else {
			// {/} is not filtered here. It is the same token
			// CountableBasedProgress.getProgressText replaces with current/total.
			return(this.getItemName(filterValsInternal) + " delivered {/}");
		}
	}

	protected JSONArray getCompletion() {
	    return getDefProps().getJSONArray("completion");
    }

	@SuppressWarnings("unchecked")
	protected String getIconId(Map filterValsInternal) {
		return State.filter(getDefProps().getString("iconId"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getName(Map filterValsInternal) {
		return State.filter(getDefProps().getString("name"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getDetail(Map filterValsInternal) {
		return State.filter(getDefProps().getString("detail"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getSummary(Map filterValsInternal) {
		return State.filter(getDefProps().getString("summary"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getAcceptance(Map filterValsInternal) {
		return State.filter(getDefProps().getString("acceptance"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getSuccess(Map filterValsInternal) {
		return State.filter(getDefProps().getString("success"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getItemTemplateId(Map filterValsInternal) {
	    return State.filter(getDefProps().getString("itemTemplateId"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getItemId(Map filterValsInternal) {
	    return State.filter(getDefProps().getString("itemId"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getItemIconId(Map filterValsInternal) {
	    return State.filter(getDefProps().getString("itemIconId"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getItemName(Map filterValsInternal) {
	    return State.filter(getDefProps().getString("itemName"), filterValsInternal);
    }

	@SuppressWarnings("unchecked")
	protected String getItemDescription(Map filterValsInternal) {
	    return State.filter(getDefProps().getString("itemDescription"), filterValsInternal);
    }
	
	@Override
	@SuppressWarnings("unchecked")
	public void fromJSONObject(JSONObject obj) {
		// This class adds no state of its own, so loading and saving both go straight to
		// ProceduralQuest.
		super.fromJSONObject(obj);
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		JSONObject obj = super.toJSONObject();
		
		return(obj);
	} 
}
