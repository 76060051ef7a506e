/*
 * Counts item moves in a JSON metric, both by destination slot and by source slot, plus an overall
 * "total". The "dest" and "source" trees have the same shape: one object per slot type, holding
 * that type's "total" and a count for each slot index. One call adds exactly one to the overall
 * total, and the listeners get the updated metric at the end.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemMovedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.moved";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.MOVED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			// All four slot values are read as ints and turned into strings so they can serve as
			// JSON keys.
			String destSlotType	 =String.valueOf(((JSONObject)data).getInt("destinationSlotType"));
			String destSlotIndex =String.valueOf(((JSONObject)data).getInt("destinationSlotIndex"));
			String sourceSlotType=String.valueOf(((JSONObject)data).getInt("sourceSlotType"));
			String sourceSlotIndex =String.valueOf(((JSONObject)data).getInt("sourceSlotIndex"));
			
			if(!metric.has("dest"))
				metric.put("dest", new JSONObject());
			
			if(!metric.getJSONObject("dest").has(destSlotType)) {
				metric.getJSONObject("dest").put(destSlotType, new JSONObject());
				metric.getJSONObject("dest").getJSONObject(destSlotType).put("total", 1);
			}
			else {
				metric.getJSONObject("dest").getJSONObject(destSlotType).put("total",
						metric.getJSONObject("dest").getJSONObject(destSlotType).getInt("total")
						+1);
			}
			
			// The index count lives inside the slot-type object, so that object must exist first.
			// Moving twice into type 1 index 4 gives dest "1" = {total:2, "4":2}.
			if(!metric.getJSONObject("dest").getJSONObject(destSlotType).has(destSlotIndex))
				metric.getJSONObject("dest").getJSONObject(destSlotType).put(destSlotIndex, 1);
			else {
				metric.getJSONObject("dest").getJSONObject(destSlotType).put(destSlotIndex,
						metric.getJSONObject("dest").getJSONObject(destSlotType).getInt(destSlotIndex)
						+1);
			}
			
			// Source counts are kept apart from destination counts, so a move from type 1 index 4
			// to type 1 index 5 raises both dest "1" and source "1" once.
			if(!metric.has("source"))
				metric.put("source", new JSONObject());
			
			if(!metric.getJSONObject("source").has(sourceSlotType)) {
				metric.getJSONObject("source").put(sourceSlotType, new JSONObject());
				metric.getJSONObject("source").getJSONObject(sourceSlotType).put("total", 1);
			}
			else {
				metric.getJSONObject("source").getJSONObject(sourceSlotType).put("total",
						metric.getJSONObject("source").getJSONObject(sourceSlotType).getInt("total")
						+1);
			}
			
			if(!metric.getJSONObject("source").getJSONObject(sourceSlotType).has(sourceSlotIndex))
				metric.getJSONObject("source").getJSONObject(sourceSlotType).put(sourceSlotIndex, 1);
			else {
				metric.getJSONObject("source").getJSONObject(sourceSlotType).put(sourceSlotIndex,
						metric.getJSONObject("source").getJSONObject(sourceSlotType).getInt(sourceSlotIndex)
						+1);
			}
			
			// One move adds one to the overall total, whatever slots it touched.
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
