/*
 * Records damage dealt to placeables. Each call counts one hit and adds the amount in four places:
 * per item under "items", per tool under "tools", per tool-and-item pair under
 * "toolsOnPlaceables", and at the top level. Each entry keeps a hit count "total" and a summed
 * "totalDamage". The listeners get the metric after all four places are updated.
 */
package net.elvolin.state.metric.item;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class PlaceableItemDamagedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.placeable.item.damaged";
	}
	
	@Override
	public String getMetricId() {
		return "CORE.METRIC.PLACEABLE.ITEM.DAMAGED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object data) {
		try {
			// modeMetric is declared but never read.
			JSONObject modeMetric=null;
			
			String toolId	=((JSONObject)data).getString("toolId");
			String itemId	=((JSONObject)data).getString("itemId");
			int amount		=((JSONObject)data).getInt("amount");
			
			JSONObject metricItem=null;
			
			if(!metric.has("items"))
				metric.put("items", new JSONObject());
			
			// New entries start at zero, so a first hit goes through the same additions as later
			// ones.
			if(!metric.getJSONObject("items").has(itemId)) {
				metricItem=new JSONObject();
				
				metricItem.put("total", 0);
				metricItem.put("totalDamage", 0);
				
				metric.getJSONObject("items").put(itemId, metricItem);
			}
			else {
				metricItem=metric.getJSONObject("items").getJSONObject(itemId);
			}
			
			metricItem.put("total", metricItem.getInt("total")+1);
			// totalDamage is read as a long while hit counts are read as ints, so the summed
			// damage can grow past the int range.
			metricItem.put("totalDamage", metricItem.getLong("totalDamage")+amount);
			
			JSONObject metricTool=null;
			
			if(!metric.has("tools"))
				metric.put("tools", new JSONObject());
			
			// Tool entries mirror the item entries but are keyed by tool id, so one tool's hits on
			// different items add up together.
			if(!metric.getJSONObject("tools").has(toolId)) {
				metricTool=new JSONObject();
				
				metricTool.put("total", 0);
				metricTool.put("totalDamage", 0);
				
				metric.getJSONObject("tools").put(toolId, metricTool);
			}
			else {
				metricTool=metric.getJSONObject("tools").getJSONObject(toolId);
			}
			
			metricTool.put("total", metricTool.getInt("total")+1);
			metricTool.put("totalDamage", metricTool.getLong("totalDamage")+amount);
			
			JSONObject metricToolOnItem=null;
			
			if(!metric.has("toolsOnPlaceables"))
				metric.put("toolsOnPlaceables", new JSONObject());
			
			// The pair key joins tool and item ids: two hits of 10 from "axe" on "door" give "axe
			// -> door" = {total:2, totalDamage:20}.
			if(!metric.getJSONObject("toolsOnPlaceables").has(toolId+" -> "+itemId)) {
				metricToolOnItem=new JSONObject();
				
				metricToolOnItem.put("total", 0);
				metricToolOnItem.put("totalDamage", 0);
				
				metric.getJSONObject("toolsOnPlaceables").put(toolId+" -> "+itemId, metricToolOnItem);
			}
			else {
				metricToolOnItem=metric.getJSONObject("toolsOnPlaceables").getJSONObject(toolId+" -> "+itemId);
			}
			
			metricToolOnItem.put("total", metricToolOnItem.getInt("total")+1);
			metricToolOnItem.put("totalDamage", metricToolOnItem.getLong("totalDamage")+amount);
			
			// The top-level total counts hits, and totalDamage sums their amounts over all tools
			// and items.
			if(!metric.has("total"))
				metric.put("total", 0);
			
			metric.put("total", metric.getInt("total")+1);
			
			if(!metric.has("totalDamage"))
				metric.put("totalDamage", 0);
			
			metric.put("totalDamage", metric.getLong("totalDamage")+amount);
			
			this.callListeners(metric, data);
		}
		catch(Exception e) {
			
		}
	}
}
