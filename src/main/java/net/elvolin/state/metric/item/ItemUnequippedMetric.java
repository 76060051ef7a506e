/*
 * Counts unequip events per item id, per slot type and index under "slots", and overall under
 * "total", with the same layout as the equip metric. The listeners are called once all counts are
 * updated.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ItemUnequippedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.item.unequipped";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.ITEM.UNEQUIPPED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			// The int slot values become string keys because JSONObject keys are strings.
			String slotType	=String.valueOf(((JSONObject)data).getInt("slotType"));
			String slotIndex=String.valueOf(((JSONObject)data).getInt("slotIndex"));
			String item	=((JSONObject)data).getString("itemId");
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			if(!metric.getJSONObject("items").has(item))
				metric.getJSONObject("items").put(item, 1);
			else
				metric.getJSONObject("items").put(item, 
					metric.getJSONObject("items").getInt(item)+1);
			
			if(!metric.has("slots"))
				metric.put("slots", new JSONObject());
			
			// A slot-type object keeps its "total" next to its per-index counts. Unequipping twice
			// from type 0 index 1 gives slots "0" = {total:2, "1":2}.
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
						metric.getJSONObject("slots").getJSONObject(slotType).getInt(slotIndex)
						+1);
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
