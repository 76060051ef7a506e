package net.elvolin.state.achievement.quest;

import java.util.ArrayList;
import java.util.Collection;

import net.elvolin.state.achievement.BaseAchievement;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACHIEVEMENT(QUEST/QUESTCOMPLETED)
 * 
 * OVERVIEW:
 * 
 * 	This achievement checks for a certain number of quest completed or a particular
 * 	quest ID being completed.
 * 
 * EVALUATION:
 * 
 * 	Metrics observed: CORE.METRIC.QUEST.COMPLETED
 * 
 * 	Conditions:
 * 
 * 		1. Check how many quests have been completed.
 * 		2. Check for a specific quest being completed.
 */
public class QuestCompletedAchievement extends BaseAchievement {
	// The collection of metrics to be observed.
	private Collection observedMetrics;
	// The required number of observed metrics to satisfy
	private int requiredCount;
	// The required quest id being completed.
	private String questId;
	
	/**
	 * A questId prop switches to quest mode, where the count is ignored. Otherwise the count is
	 * read, defaulting to -1 when missing or not an integer.
	 */
	public QuestCompletedAchievement(JSONObject def) {
		super(def);
		
		if(this.getProps().has("questId")) {
			try {
				this.questId = this.getProps().getString("questId");
			} catch(Exception e) {
				this.questId = null;
			}
			
			this.requiredCount = -1;
		} else {
			try {
				this.requiredCount = this.getProps().getInt("count");
			} catch(Exception e) {
				this.requiredCount = -1;
			}
			
			this.questId = null;
		}
		
		observedMetrics = new ArrayList();
		
		observedMetrics.add("CORE.METRIC.QUEST.COMPLETED");
	}
	
	@Override
	public boolean satisfiesExistingConditions(PlayerCharacter character) {
		return false;
	}

	@Override
	public boolean satisfiesConditions(String metric, Object dataRoot, Object dataContext, PlayerCharacter character) {
		String e = "CORE.METRIC.QUEST.COMPLETED";
		
		try {
			if(this.questId != null) {
				// In quest mode dataContext is compared directly with the quest ID, so it must be
				// the completed quest's ID string.
				if(e.equals(metric) && this.questId.equals(dataContext)) {
					return true;
				} else {
					return false;
				}
			} else {
				// In count mode the completed-quest total in dataRoot is compared, e.g. total 5
				// meets count 5.
				if(e.equals(metric) && ((JSONObject)dataRoot).getInt("total") >= this.requiredCount) {
					return true;
				} else {
					return false;
				}
			}
		} catch(JSONException je) {
			return false;
		}
	}

	@Override
	public final Collection getMetricsObserved() {
		return observedMetrics;
	}
}
