/*
 * Sums damage amounts per item id under "items" and overall under "total", then passes the updated
 * metric to the listeners.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemDamagedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.damaged";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.DAMAGED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			String item			=((JSONObject)data).getString("itemId");
			// Math.abs makes a reported amount of -5 count as 5, so damage given with either sign
			// adds to the sums in the same way.
			int amount			=Math.abs(((JSONObject)data).getInt("amount"));
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			if(!metric.getJSONObject("items").has(item))
				metric.getJSONObject("items").put(item, amount);
			else
				metric.getJSONObject("items").put(item, 
					metric.getJSONObject("items").getInt(item)+amount);
				
			if(!metric.has("total"))
				metric.put("total", amount);
			else
				metric.put("total", metric.getInt("total")+amount);
			
			this.callListeners(metric, data);
		}
		catch(Exception e) {
			
		}
	}
}
