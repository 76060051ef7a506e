/*
 * Completes once the quester visits one configured settlement. init listens to the
 * settlement-visited metric and adds a point of interest at the settlement's center. metricUpdated
 * sets the complete flag when the metric data equals settlementId, and getProps and setProps
 * persist that flag under "complete".
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;
import net.elvolin.state.quest.pointOfInterest.PointOfInterest;
import net.elvolin.util.TextVariable;
import net.elvolin.world.biome.settlement.settlements.Settlement;

import org.json.JSONException;
import org.json.JSONObject;

public class SettlementVisited extends BaseProgress implements IMetricListener {
	private boolean complete=false;

	private String settlementId=null;

	public SettlementVisited() {}

	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.SETTLEMENT.VISITED", this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);

		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.SETTLEMENT.VISITED", this);
		
		// Any failure resolving the settlement only skips the point of interest; the listener is
		// already registered by then.
		try {
			Settlement s=State.instance().getWorld().getSettlements().getSettlement(settlementId);
			
			PointOfInterest poi=new PointOfInterest(getPointOfInterestId("settlement"), "Visit "+s.getName(), "PUNCTUATION_QUES_BLUE", s.getCenterPoint(), progress.getQuestId(), getId());

			addPointOfInterest(poi);
		} catch (Exception e) {
		}
	}

	@Override
	public void metricUpdated(String metric, Object source, Object data) {
		// Checking complete first means later visits do not call updateProgress again. The data is
		// cast to the visited settlement's id String, and settlementId must be set by
		// setConditionProps before any event arrives.
		if(!complete && settlementId.equals(((String)data))) {
			complete=true;
			
			updateProgress();
		}
	}

	@Override
	public void setConditionProps(JSONObject conditionProps) {
		super.setConditionProps(conditionProps);
		
		try {
			if(conditionProps.has("settlementId")) {
				settlementId=conditionProps.getString("settlementId");
			}
		} catch (JSONException e) {}
	}
	
	@Override
	public void setProps(JSONObject props) {
		super.setProps(props);

		try {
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
		// The lookup here is not guarded, so settlementId must resolve to an existing settlement.
		return "Visit "+State.instance().getWorld().getSettlements().getSettlement(settlementId).getName();
	}
	
	@Override
	public TextVariable[] getProgressTextVariables() {
		return null;
	}
}
