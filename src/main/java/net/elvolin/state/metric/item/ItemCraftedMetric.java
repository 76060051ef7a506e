/*
 * Sums crafted quantities in a JSON metric, grouped by craft type and then by item. The stack size
 * is added both to the item's "total" inside its craft-type object and to the top-level "total",
 * and then the listeners are called with the updated metric.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemCraftedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.crafted";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.CRAFTED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			String item			=((JSONObject)data).getString("item");
			String craftType	=((JSONObject)data).getString("craftType");
			int stackSize		=((JSONObject)data).getInt("stackSize");
			
			if(!metric.has(craftType))
				metric.put(craftType, new JSONObject());
			
			// For example, crafting 4 and then 3 of one item under one craft type leaves that
			// item's total at 7 and adds 7 to the top-level total.
			if(!metric.getJSONObject(craftType).has(item)) {
				metric.getJSONObject(craftType).put(item, new JSONObject());
				metric.getJSONObject(craftType).getJSONObject(item).put("total", stackSize);
			}
			else {
				metric.getJSONObject(craftType).getJSONObject(item).put("total",
						metric.getJSONObject(craftType).getJSONObject(item).getInt("total")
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
