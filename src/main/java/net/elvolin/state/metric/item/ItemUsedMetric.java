/*
 * Keeps use counts in a JSON metric: one object per item holds the item's "total" and a count for
 * each action type, and a top-level "total" counts every use. The listeners are called after the
 * updates.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

/**
 * Counts uses per item and overall, plus per action type of each item.
 */
public class ItemUsedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.used";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.USED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			// Both keys are read before anything is written, so data lacking either one changes
			// nothing; the catch takes the exception.
			String item			=((JSONObject)data).getString("item");
			String actionType	=((JSONObject)data).getString("actionType");
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			// The first use of an item sets its "total" and its action type's count to 1.
			if(!metric.getJSONObject("items").has(item)) {
				metric.getJSONObject("items").put(item, new JSONObject());
				metric.getJSONObject("items").getJSONObject(item).put("total", 1);
				metric.getJSONObject("items").getJSONObject(item).put(actionType, 1);
			}
			else {
				metric.getJSONObject("items").getJSONObject(item).put("total",
						metric.getJSONObject("items").getJSONObject(item).getInt("total")
						+1);
				
				// An item seen before but used with a new action type starts that action type's
				// count at 1. Using one item for "eat" twice and "throw" once gives {total:3,
				// eat:2, throw:1}.
				if(!metric.getJSONObject("items").getJSONObject(item).has(actionType)) {
					metric.getJSONObject("items").getJSONObject(item).put(actionType, 1);
				}
				else {
					metric.getJSONObject("items").getJSONObject(item).put(actionType,
							metric.getJSONObject("items").getJSONObject(item).getInt(actionType)
							+1);
				}
			}
			
			// The top-level total grows by one on every call, whether the item is new or not.
			if(!metric.has("total"))
				metric.put("total", 1);
			else
				metric.put("total", metric.getInt("total")+1);
			
			this.callListeners(metric, data);
		}
		catch(Exception e) {
			
		}
	}
}
