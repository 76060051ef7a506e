/*
 * Counting progress condition that tracks NPC ids. Each metric event whose value is one of those
 * ids adds one to the current count and reports the change to the quest progress.
 * setConditionProps must run before init, because init marks each overworld NPC spawner able to
 * spawn a tracked NPC as a point of interest. The progress text names the first tracked NPC and
 * shows current/total.
 */
package net.elvolin.state.quest.progress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.action.update.SpawnUpdateAction;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;
import net.elvolin.state.quest.pointOfInterest.PointOfInterest;
import net.elvolin.util.TextVariable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CountableNPCBasedProgress extends CountableBasedProgress implements IMetricListener {
	private static final Logger logger = LoggerFactory.getLogger(CountableNPCBasedProgress.class);
	
	/**
	 * Filled from npcId and npcIds in the condition props. Ids are appended, so a repeated call
	 * adds duplicates.
	 */
	private List npcIds = new ArrayList();
	
	protected List getNPCIds() {
		return this.npcIds;
	}
	
	@Override
    public void init(QuestProgress progress) {
	    super.init(progress);
	    
	    // Every NPC spawner able to spawn one of the tracked NPCs becomes a point of interest
		for(Collection<PlaceableItemInstance> spawnerSet : new Collection[] { 
			State.instance().getWorld().getOverworldInstance().getPlaceableItemCache().listAllNPCSpawners()
		}) {
			for(PlaceableItemInstance spawner : spawnerSet) {
				// The break stops at the first matching NPC id, so each spawner gives at most one
				// point of interest. They all share the id built from "npc".
				for(String npcId : (List<String>)this.npcIds) {
					// Expects each listed spawner's update action to be a SpawnUpdateAction,
					// otherwise the cast throws.
					if(((SpawnUpdateAction)spawner.getUpdateAction()).canSpawnNPC(npcId)) {		
				    	// The marker text is the progress text at init time.
				    	addPointOfInterest(
				    		new PointOfInterest(
				        		this.getPointOfInterestId("npc"),
				        		this.getProgressText(progress.getQuester()), 
				        		"PUNCTUATION_QUES_BLUE",
				    			spawner.getGroundedLocation(),
				    			progress.getQuestId(),
				    			this.getId()
				        	)
				    	);
						
						break;
					}
				}
			}
		}
    }
	
	@Override
	public void setConditionProps(JSONObject props) {
		super.setConditionProps(props);
		
		// Potentially just one
		if(props.has("npcId")) {
			try {
				this.npcIds.add(props.getString("npcId"));
			} catch(JSONException ex) { }
		}
		
		// Potentially many
		if(props.has("npcIds") && !props.isNull("npcIds")) {
			try {
				JSONArray ids = props.getJSONArray("npcIds");
				
				for(int i = 0;i < ids.length();i++) {
					this.npcIds.add(ids.getString(i));
				}
			} catch(JSONException ex) { }
		}
		
		// Both keys may be given, and their ids add together. With neither, an error is logged and
		// no metric value can match.
		if(this.npcIds.size() == 0) {
			logger.error("No NPCs defined for {}, an instance of {}!",this.getId(),this.getClass().getCanonicalName());
		}
	}

    @Override
    public void setProps(JSONObject props) {
    	super.setProps(props);
    	
    	try {
    		// Makes sure the saved props carry a count, 0 when new. super.setProps has already
    		// read any saved value into the current count.
    		if(!getProps().has("count")) {
    			getProps().put("count",0);
    		}
    	} catch(JSONException ex) { }
    }

	@Override
    public void metricUpdated(String metricType, Object source, Object metricVal) {
    	// Events after completion are ignored.
    	if(!isComplete(getProgress().getQuester())) {
    		String npcId = null;
    	
        	if(metricVal instanceof String) {
        		npcId = (String)metricVal;
        	}
        	
        	if(npcId != null) {
        		// Only the first matching id counts, so an id listed twice still adds one.
        		for(String idStr : (List<String>)this.npcIds) {
        			if(npcId.equals(idStr)) {
        				incrementPrevCount();
        	
    					updateProgress();
    					
    					break;
        			}
        		}
        	} else {
        		// A non-string value is logged and not counted, while a string matching no tracked
        		// id is ignored silently.
        		logger.error(
        			"transientValue for metricType '{}' is not a string value: {}",
        			metricType,
        			metricVal
        		);
        	}
    	}
    }
	
	protected int getCurrentNPCCount(PlayerCharacter pc) {
		int currentAmount = 0;
		
		try {
			// getProps is overridden to write the current count first, so this reads the current
			// count and then caps it at the target.
			if(getProps().has("count")) {
				currentAmount = getProps().getInt("count");
			}
		} catch(JSONException ex) { }
		
		if(currentAmount > getCount()) {
			currentAmount = getCount();
		}
		
		return(currentAmount);
	}
	
	@Override
	public boolean isComplete(PlayerCharacter pc) {
		// Equality is enough because the value is capped at the target. For example, target 3 and
		// current 3 gives true, and a target of 0 is complete at once.
		if(getCurrentNPCCount(pc) == getCount()) {
			return(true);
	    }
		
	    return(false);
    }

	@Override
	public String getProgressText(PlayerCharacter pc) {
		// This name is kept when the NPC definition lookup throws JSONException, for example when
		// it has no name.
		String npcName = "Unnamed";
		
		try {
			npcName = (
				State.instance().getWorld().getNpcDefinitions().getNpcDef(
					(String)this.npcIds.get(0)
				).getString(
					"name"
				)
			);
		}catch(JSONException ex) { }
		
		// For example, text "Trap {npcName} {/}" with NPC name Fox and 1 of 3 gives "Trap Fox
		// 1/3".
		return(
    		getText().replace(
    				"{npcName}",
    			npcName
    		).replace(
    			"{/}",
    			String.valueOf(
    				this.getPrevCount()
    			) + "/" + String.valueOf(
    				this.getCount()
    			)
    		)
    	);
	}

	@Override
	public TextVariable[] getProgressTextVariables() {
		return(
			new TextVariable[] {
					new TextVariable("{npcName}","Replaced by the first NPC name provided"),
					new TextVariable("{/}","Replaced by the current progress / total count.")
			}			
		);
	}
}
