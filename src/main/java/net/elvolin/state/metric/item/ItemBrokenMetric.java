/*
 * Counts broken items in a JSON metric object: each call adds one to the item's entry under
 * "items" and one to the top-level "total", then hands the updated metric to the listeners.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemBrokenMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.broken";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.BROKEN";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			// The data must be the item key itself as a String; if the cast fails, the catch drops
			// the event.
			String item=(String)data;
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			if(!metric.getJSONObject("items").has(item))
				metric.getJSONObject("items").put(item, 1);
			else
				metric.getJSONObject("items").put(item, 
						metric.getJSONObject("items").getInt(item)+1);
			
			if(!metric.has("total"))
				metric.put("total", 1);
			else
				metric.put("total",metric.getInt("total")+1);
			
			this.callListeners(metric, data);
		}
		catch(Exception e) {
			
		}
	}
}
