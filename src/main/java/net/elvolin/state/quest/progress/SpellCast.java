/*
 * Completes once the quester casts the spell with the configured id, tracked through the
 * spell-cast metric. A persisted complete flag records success, and unlike the settlement progress
 * no point of interest is added.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;
import net.elvolin.util.TextVariable;

import org.json.JSONException;
import org.json.JSONObject;

public class SpellCast extends BaseProgress implements IMetricListener {
	private boolean complete=false;

	private String spellId=null;

	public SpellCast() {}

	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.SPELL.CAST", this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);

		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.SPELL.CAST", this);
	}

	@Override
	public void metricUpdated(String metric, Object source, Object data) {
		// The metric data is cast to String and compared with spellId, which must be set
		// beforehand. Once complete, further casts are ignored, so updateProgress fires only once.
		if(!complete && spellId.equals(((String)data))) {
			complete=true;
			
			updateProgress();
		}
	}

	@Override
	public void setConditionProps(JSONObject conditionProps) {
		super.setConditionProps(conditionProps);
		
		try {
			if(conditionProps.has("spellId")) {
				spellId=conditionProps.getString("spellId");
			}
		} catch (JSONException e) {}
	}
	
	@Override
	public void setProps(JSONObject props) {
		super.setProps(props);

		try {
			// Restores the flag that getProps writes under "complete", so a finished cast survives
			// a save and reload.
			if(props.has("complete")) {
				complete=props.getBoolean("complete");
			}
		} catch (JSONException e) {}
	}
	
	@Override
	public JSONObject getProps() {
		JSONObject props=super.getProps();
		
		try {
			props.put("complete", complete);
		} catch (JSONException e) {}
		
		return props;
	}
	
	@Override
	public boolean isComplete(PlayerCharacter quester) {
		return complete;
	}
	
	@Override
	public String getProgressText(PlayerCharacter quester) {
		// The spellId is the spell's item id; an unknown one throws.
		return "Cast "+State.instance().getWorld().getItemDefinitions().getItemDef(spellId).getName();
	}
	
	@Override
	public TextVariable[] getProgressTextVariables() {
		return null;
	}
}
