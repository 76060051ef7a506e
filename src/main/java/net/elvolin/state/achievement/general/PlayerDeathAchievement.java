package net.elvolin.state.achievement.general;

import java.util.ArrayList;
import java.util.Collection;

import net.elvolin.state.achievement.BaseAchievement;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACHIEVEMENT(GENERAL/PLAYERDEATH)
 * 
 * OVERVIEW:
 * 
 * 	This achievement keeps track of player character deaths; this is configured to required
 * 	a certain number of deaths and optionally for a specific environmental cause or
 * 	self-inflicted cause by using/throwing an item(s).
 * 
 * EVALUATION:
 * 
 * 	Metrics observed: CORE.METRIC.GENERAL.PLAYER.DEATH
 * 
 * 	Conditions:
 * 
 * 		1. Checks total number of player character deaths (for selected causes) against
 * 		    required number provided in props via count.
 */
public class PlayerDeathAchievement extends BaseAchievement {
	// The collection of metrics to be observed.
	private Collection observedMetrics;
	// The required number of observed metrics to satisfy
	private int requiredCount;
	// Optional environmental cause.
	private String environmentalCause;
	// Optional self inflicted cause.
	private JSONObject selfInflicted;
	
	/**
	 * The count defaults to 10000. environmentalCause and selfInflicted are both optional.
	 */
	public PlayerDeathAchievement(JSONObject def) {
		super(def);
		
		try {
			this.requiredCount = this.getProps().getInt("count");
		} catch(Exception e) {
			this.requiredCount = 10000;
		}
		
		try {
			this.environmentalCause = this.getProps().getString("environmentalCause");
		} catch(Exception e) {
			this.environmentalCause = null;
		}
		
		try {
			this.selfInflicted = this.getProps().getJSONObject("selfInflicted");
		} catch(Exception e) {
			this.selfInflicted = null;
		}
		
		observedMetrics = new ArrayList();
		
		observedMetrics.add("CORE.METRIC.GENERAL.PLAYER.DEATH");
	}
	
	@Override
	public boolean satisfiesExistingConditions(PlayerCharacter character) {
		return false;
	}

	@Override
	public boolean satisfiesConditions(String metric, Object dataRoot, Object dataContext, PlayerCharacter character) {
		String e = "CORE.METRIC.GENERAL.PLAYER.DEATH";
		
		try {
			// The modes are exclusive and checked in this order: environmentalCause, then
			// selfInflicted, then the plain total.
			if(this.environmentalCause != null) {
				// Environmental deaths are tallied under deaths."0", keyed by cause name, and each
				// cause has its own total.
				if(((JSONObject)dataRoot).has("deaths") && ((JSONObject)dataRoot).getJSONObject("deaths").has("0") &&
						((JSONObject)dataRoot).getJSONObject("deaths").getJSONObject("0").has(this.environmentalCause)) {
					JSONObject ecmh = 
						((JSONObject)dataRoot).getJSONObject("deaths").getJSONObject("0").getJSONObject(this.environmentalCause);
					
					if(e.equals(metric) && ecmh.getInt("total") >= this.requiredCount) {					
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if(this.selfInflicted != null) {
				// Self-inflicted deaths sit under deaths."2", keyed by the item named in
				// selfInflicted.item and then by character name. Without an "item" key this mode
				// never succeeds.
				if(((JSONObject)dataRoot).has("deaths") && ((JSONObject)dataRoot).getJSONObject("deaths").has("2") &&
						this.selfInflicted.has("item") && ((JSONObject)dataRoot).getJSONObject("deaths").getJSONObject("2").has(this.selfInflicted.getString("item"))) {
					
					JSONObject ecmh = 
						((JSONObject)dataRoot).getJSONObject("deaths").getJSONObject("2").getJSONObject(this.selfInflicted.getString("item")).
							getJSONObject("characters");
					
					// Only this character's entry counts, and only when it is typed "PC". Its own
					// total is what gets compared.
					if(ecmh.has(character.getName()) && "PC".equals(ecmh.getJSONObject(character.getName()).getString("type"))) {
						if(e.equals(metric) && ecmh.getJSONObject(character.getName()).getInt("total") >= this.requiredCount) {					
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				// With no cause configured, the overall death total is compared.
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
