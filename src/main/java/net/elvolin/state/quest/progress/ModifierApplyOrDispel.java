/*
 * Counts events involving a configured modifier. A condition prop selects whether applications or
 * dispels count, and an optional NPC definition restricts the actor. init subscribes to both the
 * applied and the dispelled metric, and metricUpdated discards events of the unselected kind.
 * Matching events add one and call updateProgress until the required count is reached.
 * getProgressText fills the modifier, verb and NPC placeholders in the parent's text from the
 * world's definitions.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.metric.spell.ModifierWithActor;
import net.elvolin.state.quest.QuestProgress;
import net.elvolin.util.TextVariable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifierApplyOrDispel extends CountableBasedProgress implements IMetricListener {
    /**
     * Values expected in the "applyOrDispel" condition prop. APPLY is the default when the prop is
     * absent.
     */
    public static final int APPLY  = 0;
    public static final int DISPEL = 1;
    
	private String modifierId = null;
	private String npcDefId   = null;
	private int applyOrDispel = APPLY;

	private PlayerCharacter quester = null;
    
	@Override
	public void setConditionProps(JSONObject props) {
		super.setConditionProps(props);
		
		try{
			if(props.has("modifierId")) {
				modifierId = props.getString("modifierId");
			}
		} catch(JSONException je) {
			;
		}

		try{
			if(props.has("npcDefId")) {
				npcDefId = props.getString("npcDefId");
			}
		} catch(JSONException je) {
			;
		}

		try{
			if(props.has("applyOrDispel")) {
				applyOrDispel = props.getInt("applyOrDispel");
			}
		} catch(JSONException je) {
			;
		}
	}

	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.SPELL.MODIFIER.APPLIED",  this);
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.SPELL.MODIFIER.DISPELLED",this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		quester = progress.getQuester();
		
		quester.getMetricsManager().addListener("CORE.METRIC.SPELL.MODIFIER.APPLIED",  this);
		quester.getMetricsManager().addListener("CORE.METRIC.SPELL.MODIFIER.DISPELLED",this);
	}

	@Override
	public void metricUpdated(String metricId, Object oldValue, Object newValue) {
		if(((applyOrDispel == APPLY  && "CORE.METRIC.SPELL.MODIFIER.APPLIED".equals(metricId)) || 
		    (applyOrDispel == DISPEL && "CORE.METRIC.SPELL.MODIFIER.DISPELLED".equals(metricId))) && 
			(getPrevCount() < getCount())) {
			try {
				// Payloads that are not a ModifierWithActor are ignored, since they carry no
				// modifier or actor to compare.
				if(newValue instanceof ModifierWithActor) {
					String modId  = ((ModifierWithActor)newValue).getModifier();
					
					if(modifierId.equals(modId)) {
						// With an NPC filter, the actor must be a NonPlayerCharacter whose NPC
						// definition equals npcDefId. Any other actor, a player included, returns
						// without counting.
						if(npcDefId != null) {
							net.elvolin.state.character.Character cha  = ((ModifierWithActor)newValue).getActor();
							
							if(((!(cha instanceof NonPlayerCharacter)) || (!npcDefId.equals(((NonPlayerCharacter)cha).getNpcDef()))) ){
								return;
							}
						}
						
						incrementPrevCount();
						updateProgress();
					}
				}
			} catch(Exception e) {
				;
			}
		}
	}
	
	@Override
	public String getProgressText(PlayerCharacter activePc) {
		try {
			// For example, with APPLY and an NPC definition named N, "{npc}" becomes " To N". With
			// DISPEL it becomes " From N", and when no NPC definition is found it becomes empty. A
			// JSON error while reading a name returns the fixed error text instead.
			return super.getProgressText(activePc).replace(
					"{modifier}", 
					State.instance().getWorld().getModifierDefinitions().getModifierDef(modifierId).getString("name")).replace(
					"{apply|dispel}", 
					applyOrDispel == APPLY ? "Applied" : "Dispelled").replace(
					"{npc}",
					((State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDefId) == null) ? "" : (
							applyOrDispel == APPLY ? " To " : " From ") + 
							State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDefId).getString("name")));
		} catch(JSONException je) {
			return "Error Parsing Progress Text. Check Server Log...";
		}
	}

	@Override
	public TextVariable[] getProgressTextVariables() {
		// Keeps only the parent's first variable and adds the three placeholders that
		// getProgressText replaces.
		return new TextVariable[] {
				super.getProgressTextVariables()[0],
				new TextVariable("{modifier}","Replaced by the modifier name being tracked."),
				new TextVariable("{apply|dispel}","Replaced by 'Applied' or 'Dispelled' depending which is being tracked."),
				new TextVariable("{npc}","Replaced by ' To/From NPC Name' if npc is present.")
		};
	}
}
