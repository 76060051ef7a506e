/*
 * Sums removed counts per item id under "items" and overall under "total", then calls the
 * listeners with the updated metric.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemRemovedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.removed";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.REMOVED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			String item=((JSONObject)data).getString("itemId");
			int count=((JSONObject)data).getInt("count");
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			// The count is added as given, so removing 4 and then 1 of one item records 5 for it.
			if(!metric.getJSONObject("items").has(item))
				metric.getJSONObject("items").put(item, count);
			else
				metric.getJSONObject("items").put(item, 
					metric.getJSONObject("items").getInt(item)+count);
				
			if(!metric.has("total"))
				metric.put("total", count);
			else
				metric.put("total",metric.getInt("total")+count);
			
			this.callListeners(metric, data);
		}
		catch(Exception e) {
			
		}
	}
}
