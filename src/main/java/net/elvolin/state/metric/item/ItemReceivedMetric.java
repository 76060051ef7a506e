/*
 * Sums received counts per item id under "items" and overall under "total", then passes the
 * updated metric to the listeners.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemReceivedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.received";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.RECEIVED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			String item=((JSONObject)data).getString("itemId");
			int count=((JSONObject)data).getInt("count");
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			// For example, receiving 2 and then 5 of one item stores 7 for it and adds 7 to the
			// total.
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
