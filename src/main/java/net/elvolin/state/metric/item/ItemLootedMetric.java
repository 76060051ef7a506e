/*
 * Sums looted stack sizes per item under "items" and overall under "total", keeping each item as
 * an object with a "total" field, and then calls the listeners.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemLootedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.looted";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.LOOTED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			String item			=((JSONObject)data).getString("item");
			int stackSize		=((JSONObject)data).getInt("stackSize");
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			// For example, looting stacks of 3 and 10 of one item leaves its total at 13, and the
			// top-level total also grows by 13.
			if(!metric.getJSONObject("items").has(item)) {
				metric.getJSONObject("items").put(item, new JSONObject());
				metric.getJSONObject("items").getJSONObject(item).put("total", stackSize);
			}
			else {
				metric.getJSONObject("items").getJSONObject(item).put("total",
						metric.getJSONObject("items").getJSONObject(item).getInt("total")
						+stackSize);
			}
			
			if(!metric.has("total"))
				metric.put("total", stackSize);
			else
				metric.put("total", metric.getInt("total")+stackSize);
			
			this.callListeners(metric, data);
		}
		catch(Exception e) {
			
		}
	}
}
