/*
 * Counts state changes of placed items, split by editor or player mode. Under the chosen mode,
 * each item id has a "total" and a "stateChanges" map keyed by the transition text, and the mode
 * keeps its own "total". The listeners get the whole metric after the updates.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class PlaceableItemAlteredMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.placeable.item.altered";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.PLACEABLE.ITEM.ALTERED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			JSONObject mode=null;
			
			String itemId			=((JSONObject)data).getString("itemId");
			int modeVal				=((JSONObject)data).getInt("mode");
			String previousState	=((JSONObject)data).getString("previousState");
			String state			=((JSONObject)data).getString("state");
			
			// The transition key joins the two states: "closed" then "open" gives "closed ->
			// open".
			String stateChange=previousState+" -> "+state;
			
			// Mode 1 picks "asEditor" and mode 0 picks "asPlayer"; any other value leaves mode
			// null and the event ends in the catch.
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
			
			JSONObject metricItem=null;
			
			// A new item starts at zero and then goes through the same increment as an existing
			// one, so a first change ends with total 1.
			if(!mode.getJSONObject("items").has(itemId)) {
				metricItem=new JSONObject();
				
				metricItem.put("total", 0);
				metricItem.put("stateChanges", new JSONObject());
				
				mode.getJSONObject("items").put(itemId,metricItem);
			}
			else {
				metricItem=mode.getJSONObject("items").getJSONObject(itemId);
			}
			
			metricItem.put("total", metricItem.getInt("total")+1);
			
			JSONObject metricItemStateChanges=metricItem.getJSONObject("stateChanges");
			
			// A missing transition is seeded with 0 so the next step can always add one.
			if(!metricItemStateChanges.has(stateChange))
				metricItemStateChanges.put(stateChange,0);
			
			metricItemStateChanges.put(stateChange, metricItemStateChanges.getInt(stateChange)+1);
			
			// The mode's total counts every change made in that mode, seeded with 0 the same way.
			if(!mode.has("total"))
				mode.put("total", 0);
			
			mode.put("total", mode.getInt("total")+1);
			
			this.callListeners(metric, data);
		}
		catch(Exception e) {
			
		}
	}
}
