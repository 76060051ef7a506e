/*
 * Counts a configured modifier being gained by or expiring on the quester. A condition prop
 * selects which of the two counts, and an optional NPC definition must match the actor. init
 * subscribes to both the gained and the expired metric, and metricUpdated drops events of the
 * unselected kind. Matching events add one and call updateProgress until the required count is
 * reached. getProgressText fills the modifier, verb and NPC placeholders in the parent's text from
 * the world's definitions.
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

public class ModifierGainOrLose extends CountableBasedProgress implements IMetricListener {
	/**
	 * Values expected in the "gainOrLose" condition prop. GAIN is the default when the prop is
	 * absent.
	 */
	public static final int GAIN = 0;
	public static final int LOSE = 1;

	private String modifierId = null;
	private String npcDefId   = null;
	private int gainOrLose = GAIN;

	private PlayerCharacter quester = null;
	
	@Override
	public void setConditionProps(JSONObject props) {
		super.setConditionProps(props);
		
		try {
			if(props.has("modifierId")) {
				modifierId = props.getString("modifierId");
			}
		} catch(JSONException je) {
			;
		}

		try {
			if(props.has("npcDefId")) {
				npcDefId = props.getString("npcDefId");
			}
		} catch(JSONException je) {
			;
		}

		try{
			if(props.has("gainOrLose")) {
				gainOrLose = props.getInt("gainOrLose");
			}
		} catch(JSONException je) {
			;
		}
	}

	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.SPELL.MODIFIER.GAINED" ,this);
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.SPELL.MODIFIER.EXPIRED",this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		quester = progress.getQuester();
		
		quester.getMetricsManager().addListener("CORE.METRIC.SPELL.MODIFIER.GAINED" ,this);
		quester.getMetricsManager().addListener("CORE.METRIC.SPELL.MODIFIER.EXPIRED",this);
	}

	@Override
	public void metricUpdated(String metricId, Object oldValue, Object newValue) {
		if(((gainOrLose == GAIN && "CORE.METRIC.SPELL.MODIFIER.GAINED".equals(metricId)) || 
		    (gainOrLose == LOSE && "CORE.METRIC.SPELL.MODIFIER.EXPIRED".equals(metricId))) && 
			(getPrevCount() < getCount())) {
			try {
				String modId  = null;
				net.elvolin.state.character.Character cha = null;
				
				// The payload may be a ModifierWithActor or a plain modifier id string. With a
				// plain id, the actor stays null.
				if(newValue instanceof ModifierWithActor) {
					modId  = ((ModifierWithActor)newValue).getModifier();
					cha    = ((ModifierWithActor)newValue).getActor();
				} else {
					modId = (String)newValue;
				}
				
				if(modifierId.equals(modId)) {
					// With an NPC filter, a null actor, a non-NPC actor or a different NPC
					// definition returns without counting. As a result, plain-id events never
					// count when npcDefId is set.
					if(npcDefId != null) {
						if(((cha == null) || (!(cha instanceof NonPlayerCharacter)) || 
								(!npcDefId.equals(((NonPlayerCharacter)cha).getNpcDef()))) ){
							return;
						}
					}
					
					incrementPrevCount();
					updateProgress();
				}
			} catch(Exception e) {
				;
			}
		}
	}
	
	@Override
	public String getProgressText(PlayerCharacter activePc) {
		try {
			// For example, with GAIN and an NPC definition named N, "{npc}" becomes " From N".
			// With LOSE it becomes " Thanks To N", and when no definition is found it becomes
			// empty. A JSON error while reading a name returns the fixed error text instead.
			return super.getProgressText(activePc).replace(
					"{modifier}", 
					State.instance().getWorld().getModifierDefinitions().getModifierDef(modifierId).getString("name")).replace(
					"{gain|lose}", 
					gainOrLose == GAIN ? "Gained" : "Lost").replace(
					"{npc}",
					((State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDefId) == null) ? "" : (
							gainOrLose == GAIN ? " From " : " Thanks To ") + 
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
				new TextVariable("{gain|lose}","Replaced by 'Gained' or 'Lost' depending which is being tracked."),
				new TextVariable("{npc}","Replaced by ' From/Thanks To NPC Name' if npc is present.")
		};
	}
}
