package net.elvolin.state.achievement.crafting;

import java.util.ArrayList;
import java.util.Collection;

import net.elvolin.state.achievement.BaseAchievement;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONObject;

/**
 * Recognizes a character advancement gained in a crafting skill at a given level.
 * 
 * If "level" is set, the levelSuffix string is set to include that, else <code>LEVEL0</code>
 * will be utilized.
 * 
 * If "skill" is set, the skill prefix string is set accordingly, else <code>CRAFTING.SKILL.</code>
 * will be utilized.
 *
 */
public class InitialLearnCraftAchievement extends BaseAchievement {
	private String skillPrefix;
	private String levelSuffix;
	
	private Collection metricsObserved;
	
	public InitialLearnCraftAchievement(JSONObject json) {
		super(json);
		
		try {
			// With "level" set to 2 the suffix becomes "LEVEL2"; a missing level gives "LEVEL0".
			levelSuffix="LEVEL"+getProps().getInt("level");
		}
		catch(Exception e) {
			levelSuffix="LEVEL0";
		}
		
		try {
			// With "skill" set to "X" the prefix becomes "CRAFTING.SKILL.X."; without it, any
			// crafting skill matches.
			skillPrefix="CRAFTING.SKILL."+getProps().getString("skill")+".";
		}
		catch(Exception e) {
			skillPrefix="CRAFTING.SKILL.";
		}
		
		metricsObserved=new ArrayList();
		
		metricsObserved.add("CORE.METRIC.ADVANCEMENT.GAINED");
	}

	@Override
	public boolean satisfiesExistingConditions(PlayerCharacter character) {
		return false;
	}

	@Override
	public boolean satisfiesConditions(String metric, Object value, Object extra, PlayerCharacter character) {
		if("CORE.METRIC.ADVANCEMENT.GAINED".equals(metric)) {
			// The advancement id is taken from extra's string form, so extra must not be null.
			if(extra.toString().startsWith(skillPrefix) && extra.toString().endsWith(levelSuffix)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public final Collection getMetricsObserved() {
		return metricsObserved;
	}
}
