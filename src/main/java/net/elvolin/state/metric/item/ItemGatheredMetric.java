/*
 * Sums gathered stack sizes per item and overall. Each item entry is an object with its own
 * "total" rather than a plain number, and the listeners get the metric after both sums are
 * updated.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemGatheredMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.gathered";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.GATHERED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			String item			=((JSONObject)data).getString("item");
			int stackSize		=((JSONObject)data).getInt("stackSize");
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			// An item's first gathering creates its object with the stack size as its total, and
			// later gatherings add to it: stacks of 5 and 2 give 7.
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
