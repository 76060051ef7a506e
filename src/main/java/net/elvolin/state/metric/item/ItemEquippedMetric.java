/*
 * Counts equip events in a JSON metric three ways: per item id under "items", per slot type and
 * slot index under "slots", and overall under "total". The listeners are called after all three
 * counts are updated.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemEquippedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.equipped";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.EQUIPPED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			// Slot type and index arrive as ints but are turned into strings, because JSONObject
			// keys are strings.
			String slotType	=String.valueOf(((JSONObject)data).getInt("slotType"));
			String slotIndex=String.valueOf(((JSONObject)data).getInt("slotIndex"));
			String item		=((JSONObject)data).getString("itemId");
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			if(!metric.getJSONObject("items").has(item))
				metric.getJSONObject("items").put(item, 1);
			else
				metric.getJSONObject("items").put(item, 
						metric.getJSONObject("items").getInt(item)+1);
			
			if(!metric.has("slots"))
				metric.put("slots", new JSONObject());
			
			// Each slot-type object holds its own "total" next to per-index counts. Equipping
			// twice into type 2 index 0 and once into index 3 gives slots "2" = {total:3, "0":2,
			// "3":1}.
			if(!metric.getJSONObject("slots").has(slotType)) {
				metric.getJSONObject("slots").put(slotType, new JSONObject());
				metric.getJSONObject("slots").getJSONObject(slotType).put("total", 1);
			}
			else {
				metric.getJSONObject("slots").getJSONObject(slotType).put("total",
						metric.getJSONObject("slots").getJSONObject(slotType).getInt("total")
					+1);
			}
			
			// This step relies on the slot-type object that the step before has just made or
			// found.
			if(!metric.getJSONObject("slots").getJSONObject(slotType).has(slotIndex))
				metric.getJSONObject("slots").getJSONObject(slotType).put(slotIndex, 1);
			else {
				metric.getJSONObject("slots").getJSONObject(slotType).put(slotIndex,
						metric.getJSONObject("slots").getJSONObject(slotType).getInt(slotIndex)+1);
			}
			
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
