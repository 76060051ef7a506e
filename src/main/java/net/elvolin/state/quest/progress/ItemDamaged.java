/*
 * Adds up the damage the quester deals to placeable items with a configured tool, optionally
 * limited to one item id and one item state. Each matching damaged-item event adds its "amount" to
 * the count and calls updateProgress.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDamaged extends CountableBasedProgress implements IMetricListener {
	protected String withTool = null;
	protected String item     = null;
	protected String itemState = null;
	
	@Override
	public void setConditionProps(JSONObject props) {
		super.setConditionProps(props);
		
		try{
			if(props.has("withTool")) {
				withTool = props.getString("withTool");
			}
		} catch(JSONException je) {
			;
		}

		try{
			if(props.has("item")) {
				item = props.getString("item");
			}
		} catch(JSONException je) {
			;
		}


		try{
			if(props.has("itemState")) {
				itemState = props.getString("itemState");
			}
		} catch(JSONException je) {
			;
		}

		// Empty values are treated as absent, so item and itemState act as wildcards in
		// metricUpdated.
		if("".equals(item)) {item=null;}
		if("".equals(itemState)) {itemState=null;}
	}

	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.PLACEABLE.ITEM.DAMAGED",this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.PLACEABLE.ITEM.DAMAGED",this);
	}

	@Override
	public void metricUpdated(String metricId, Object oldValue, Object newValue) {
		try {
			if((withTool.equals(((JSONObject)newValue).getString("toolId"))) &&
			   ((item == null) || (item.equals(((JSONObject)newValue).getString("itemId")))) &&
			   ((itemState == null) || (itemState.equals(((JSONObject)newValue).getString("state")))))  {
				// The count grows by the event's amount, not by one, so a single hit can add
				// several.
				incrementPrevCountBy(((JSONObject)newValue).getInt("amount"));
				updateProgress();
			}
		} catch(Exception e) {
			;
		}
	}
}
