/*
 * Achievement met when a character's running count of slain NPCs reaches a configured threshold.
 * The check runs only on live "CORE.METRIC.COMBAT.NPC.SLAIN" metric events, reading the "total"
 * field of the metric value.
 */
package net.elvolin.state.achievement.combat;

import java.util.ArrayList;
import java.util.Collection;

import net.elvolin.state.achievement.BaseAchievement;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

public class NPCKillAchievement extends BaseAchievement {
	private int requiredCount;
	
	private Collection metricsObserved;
	
	public NPCKillAchievement(JSONObject json) {
		super(json);
		
		try {
			requiredCount=getProps().getInt("count");
		}
		catch(Exception e) {
			// Applies when "count" is absent or unreadable.
			requiredCount=10*1000;
		}
		
		metricsObserved=new ArrayList();
		
		metricsObserved.add("CORE.METRIC.COMBAT.NPC.SLAIN");
	}

	@Override
	public boolean satisfiesExistingConditions(PlayerCharacter character) {
		// Always false, so past progress never completes this achievement; only a new metric event
		// can.
		return false;
	}

	@Override
	public boolean satisfiesConditions(String metric, Object value, Object extra, PlayerCharacter character) {
		try {
			// value must be a JSONObject. With count 50, a total of 49 fails and 50 passes. A
			// missing "total" is caught and yields false.
			if("CORE.METRIC.COMBAT.NPC.SLAIN".equals(metric) && ((JSONObject)value).getInt("total")>=requiredCount) {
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
