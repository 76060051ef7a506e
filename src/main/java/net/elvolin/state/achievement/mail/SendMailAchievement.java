package net.elvolin.state.achievement.mail;

import java.util.ArrayList;
import java.util.Collection;

import net.elvolin.state.achievement.BaseAchievement;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACHIEVEMENT(MAIL/SENDMAIL)
 * 
 * OVERVIEW:
 * 
 * 	This achievement monitors for when a player character sends N pieces of mail.
 * 
 * EVALUATION:
 * 
 * 	Metrics observed: CORE.METRIC.MAIL.SENT
 * 
 * 	Conditions:
 * 
 * 		1. Checks total number of pieces of mail sent against required number, provided in props via count.
 */
public class SendMailAchievement extends BaseAchievement {
	// The collection of metrics to be observed.
	private Collection observedMetrics;
	// The required number of observed metrics to satisfy
	private int requiredCount;
	
	/**
	 * Reads the threshold from the "count" prop. If it is missing or not an integer, it falls back
	 * to 10000.
	 */
	public SendMailAchievement(JSONObject def) {
		super(def);
		
		try {
			this.requiredCount = this.getProps().getInt("count");
		} catch(Exception e) {
			this.requiredCount = 10000;
		}
		
		observedMetrics = new ArrayList();
		
		observedMetrics.add("CORE.METRIC.MAIL.SENT");
	}
	
	/**
	 * Never satisfied from stored state alone, so only a matching metric event can award this.
	 */
	@Override
	public boolean satisfiesExistingConditions(PlayerCharacter character) {
		return false;
	}

	/**
	 * True when the metric matches and the running "total" in dataRoot has reached the threshold,
	 * e.g. total 50 meets count 50. A missing total gives false.
	 */
	@Override
	public boolean satisfiesConditions(String metric, Object dataRoot, Object dataContext, PlayerCharacter character) {
		String e = "CORE.METRIC.MAIL.SENT";
		
		try {
			if(e.equals(metric) && ((JSONObject)dataRoot).getInt("total") >= this.requiredCount) {
				return true;
			} else {
				return false;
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
