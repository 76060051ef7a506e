/*
 * Groups procedural quests under a hub id, loaded from one JSON object that holds an id and a
 * procedural map of definitions. QuestDefinitions reads each hub from its own file and resolves
 * ids of the form hubId.localId by passing the local part to getProceduralQuest here.
 */
package net.elvolin.state.quest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.State;
import net.elvolin.state.quest.procedural.ProceduralQuest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestHub implements JSONObjectSerializable {

	private Logger logger;
	
	private String hubId;
	private Map    proceduralQuests;
	
	public QuestHub(
			JSONObject questHubJSON
	) {
		// Created before fromJSONObject runs, because that method logs the loaded count.
		logger = LoggerFactory.getLogger(QuestHub.class);
		
		try {
			// A JSONException, such as a missing id or procedural key, is swallowed and leaves
			// only what was set before it.
			fromJSONObject(questHubJSON);
		} catch (JSONException e) {}
	}
	
	// Currently does nothing.
	public void makeQuestsForSettlement(String
			settlementId,
			Map filterValues,
			JSONArray settlementPois,
			JSONArray settlementPlaceables,
			JSONArray settlementCharacters,
			JSONArray settlementPostProcessors
	) {
		
	}
	
	public String getId() {
		return this.hubId;
	}
	
	public ProceduralQuest getProceduralQuest(String proceduralQuestId) {
		return (ProceduralQuest)this.proceduralQuests.get(proceduralQuestId);
	}

	@Override
	public void fromJSONObject(JSONObject questHubJSON) {
		this.proceduralQuests = new HashMap();

		this.hubId = questHubJSON.getString("id");
		
		JSONObject proceduralJSON = questHubJSON.getJSONObject("procedural");
		JSONArray  keys           = proceduralJSON.names();
		
		// names() is null when the procedural object is empty
		if(keys != null) {
			for(int i=0;i<keys.length();i++) {
				try {
					// An entry that fails to build is skipped without logging, so the logged count
					// covers only entries that loaded.
					this.proceduralQuests.put(
							keys.getString(i), 
							(ProceduralQuest)State.makeObjectFromJSONDefinition(proceduralJSON.getJSONObject(keys.getString(i)))
					);
				}catch(Exception e) {
					
				}
			}
		}
		
		logger.info("QuestHub with id '{}' initialized with {} procedural quest entries.", this.hubId, this.proceduralQuests.size());
		
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject questHubJSON  = new JSONObject();
		JSONObject proceduralsJSON = new JSONObject();
		
		questHubJSON.put("id", this.hubId);
		
		questHubJSON.put("procedural", proceduralsJSON);
			
		for(String key : (Set<String>)this.proceduralQuests.keySet()) {
			// Writes the same id and procedural shape that fromJSONObject reads, wrapping each
			// quest with makeJSONDefinitionFromObject to match makeObjectFromJSONDefinition on
			// load.
			proceduralsJSON.put(key, State.makeJSONDefinitionFromObject((JSONObjectSerializable)this.proceduralQuests.get(key)));
		}
		
		return questHubJSON;
	}

}
