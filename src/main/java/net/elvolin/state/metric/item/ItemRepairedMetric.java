/*
 * Sums repair amounts per item id under "items" and overall under "total", then calls the
 * listeners with the updated metric.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemRepairedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.repaired";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.REPAIRED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			String item	=((JSONObject)data).getString("itemId");
			int amount	=((JSONObject)data).getInt("amount");
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			// The amount is added with its sign as read; unlike the damaged metric, no Math.abs is
			// applied.
			if(!metric.getJSONObject("items").has(item))
				metric.getJSONObject("items").put(item, amount);
			else
				metric.getJSONObject("items").put(item, 
					metric.getJSONObject("items").getInt(item)+amount);
				
			if(!metric.has("total"))
				metric.put("total", amount);
			else
				metric.put("total",metric.getInt("total")+amount);
			
			this.callListeners(metric, data);
		}
		catch(Exception e) {
			
		}
	}
}
