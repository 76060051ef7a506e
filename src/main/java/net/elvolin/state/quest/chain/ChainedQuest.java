/*
 * Holds one link of a quest chain read from JSON: the quest id, an optional procedural flag and
 * preset, and raw trigger and resolver objects that each get call wraps in a new QuestHook.
 * toJSONObject writes back the keys that fromJSONObject reads, leaving out procedural when it is
 * false and preset when it is null.
 */
package net.elvolin.state.quest.chain;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.quest.QuestHook;

import org.json.JSONException;
import org.json.JSONObject;

public class ChainedQuest implements JSONObjectSerializable {

	private boolean		procedural;
	private String		preset;
	private String		questId;
	private JSONObject	trigger;
	private JSONObject	resolver;
	
	/**
	 * A JSONException is swallowed, so fields read before the failing key keep their parsed values
	 * and the rest stay at their defaults; for example, a missing questId leaves trigger and
	 * resolver null.
	 */
	public ChainedQuest(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch(JSONException JSONe) { }
	}
	
	public boolean isProcedural() {
		return procedural;
	}

	public String getPreset() {
		return preset;
	}

	public String getQuestId() {
		return questId;
	}

	public QuestHook getTrigger() {
		return new QuestHook(trigger);
	}

	public QuestHook getResolver() {
		return new QuestHook(resolver);
	}

	@Override
	public void fromJSONObject(JSONObject o) {
		procedural = o.has("procedural") ? o.getBoolean("procedural") : false;
		preset     = o.has("preset") ? o.getString("preset") : null;
		questId    = o.getString("questId");
		
		trigger    = o.getJSONObject("trigger");
		resolver   = o.getJSONObject("resolver");
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject rv = new JSONObject();
		
		if(procedural) {
			rv.put("procedural", procedural);
		}
		
		if(preset != null) {
			rv.put("preset", preset);
		}
		
		rv.put("questId"  , questId);
		rv.put("trigger"  , trigger);
		rv.put("resolver" , resolver);
		
		return rv;
	}
	
}
