/*
 * Counts consumed foods by name: handleMetric casts the payload to a String, increments that name
 * in the store's "foods" object and in "total", then calls the listeners with the updated store.
 */
package net.elvolin.state.metric.action;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

/**
 * The Class FoodConsumedMetric.
 */
public class FoodConsumedMetric extends Metric{

	/** {@inheritDoc} */
	@Override
	public String getMetricNamespace(){
		return "core.metric.action.food.consumed";
	}
	
	/** {@inheritDoc} */
	@Override
	public String getMetricId(){
		return "CORE.METRIC.ACTION.FOOD.CONSUMED";
	}

	/** {@inheritDoc} */
	@Override
	public void handleMetric(JSONObject store,Object metricData){
		try{
			String foodName=(String)metricData;

			if(!store.has("foods")){
				store.put("foods",new JSONObject());
			}

			// Absent names start at 1; present names are read and rewritten plus one, so 2 becomes
			// 3.
			if(!store.getJSONObject("foods").has(foodName)){
				store.getJSONObject("foods").put(foodName,1);
			}
			else{
				store.getJSONObject("foods").put(foodName,(store.getJSONObject("foods").getInt(foodName)+1));
			}

			if(!store.has("total")){
				store.put("total",1);
			}
			else{
				store.put("total",(store.getInt("total")+1));
			}

			// Any exception before this point, such as a non-String payload, skips the listeners.
			callListeners(store,metricData);
		}
		catch(Exception e){
		}
	}

}
