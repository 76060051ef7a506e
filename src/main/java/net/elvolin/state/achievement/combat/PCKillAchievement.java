/*
 * Achievement met when a character's running count of slain player characters reaches a configured
 * threshold. It reacts only to "CORE.METRIC.COMBAT.PC.SLAIN" events and compares their "total"
 * field.
 */
package net.elvolin.state.achievement.combat;

import java.util.ArrayList;
import java.util.Collection;

import net.elvolin.state.achievement.BaseAchievement;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

public class PCKillAchievement extends BaseAchievement {
	private int requiredCount;
	
	private Collection metricsObserved;
	
	public PCKillAchievement(JSONObject json) {
		super(json);
		
		try {
			requiredCount=getProps().getInt("count");
		}
		catch(Exception e) {
			// The fallback of 10000 is used whenever "count" is missing or not an int.
			requiredCount=10*1000;
		}
		
		metricsObserved=new ArrayList();
		
		metricsObserved.add("CORE.METRIC.COMBAT.PC.SLAIN");
	}

	@Override
	public boolean satisfiesExistingConditions(PlayerCharacter character) {
		// Never true, so only incoming metric events can complete this achievement.
		return false;
	}

	@Override
	public boolean satisfiesConditions(String metric, Object value, Object extra, PlayerCharacter character) {
		try {
			// With count 3, a total of 2 returns false and 3 or more returns true. A value lacking
			// "total" returns false through the caught JSONException.
			if("CORE.METRIC.COMBAT.PC.SLAIN".equals(metric) && ((JSONObject)value).getInt("total")>=requiredCount) {
				return true;
			}
		} catch (JSONException e) {}
		
		return false;
	}

	@Override
	public final Collection getMetricsObserved() {
		return metricsObserved;
	}
}
