/*
 * Counts placed items separately for the editor and player modes. Each mode object holds its own
 * "items" counts and "total", and there is no top-level total. The listeners get the whole metric
 * afterwards.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemPlacedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.placed";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.PLACED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			JSONObject mode=null;
			
			String item		=((JSONObject)data).getString("itemId");
			int modeVal		=((JSONObject)data).getInt("mode");
			
			// A mode of 1 picks the "asEditor" bucket and 0 picks "asPlayer". Any other value
			// leaves mode null, so the access below throws and the catch drops the event.
			if(modeVal==1) {
				if(!metric.has("asEditor"))
					metric.put("asEditor", new JSONObject());
				
				mode=metric.getJSONObject("asEditor");
			}
			else if(modeVal==0) {
				if(!metric.has("asPlayer"))
					metric.put("asPlayer", new JSONObject());
				
				mode=metric.getJSONObject("asPlayer");
			}
			
			if(!mode.has("items"))
				mode.put("items", new JSONObject());
			
			if(!mode.getJSONObject("items").has(item))
				mode.getJSONObject("items").put(item, 1);
			else
				mode.getJSONObject("items").put(item, 
					mode.getJSONObject("items").getInt(item)+1);
				
			if(!mode.has("total"))
				mode.put("total", 1);
			else
				mode.put("total", mode.getInt("total")+1);
			
			this.callListeners(metric, data);
		}
		catch(Exception e) {
			
		}
	}
}
