/*
 * Counts drink-use events by name: handleMetric casts the payload to a String key, increments it
 * in the store's "drinks" object and in "total", then calls the listeners with the changed store.
 */
package net.elvolin.state.metric.action;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

/**
 * The Class DrinkUsedMetric.
 */
public class DrinkUsedMetric extends Metric{
	
	/** {@inheritDoc} */
	@Override
	public String getMetricNamespace(){
		return "core.metric.action.drink.used";
	}
	
	/** {@inheritDoc} */
	@Override
	public String getMetricId(){
		return "CORE.METRIC.ACTION.DRINK.USED";
	}

	/** {@inheritDoc} */
	@Override
	public void handleMetric(JSONObject store,Object metricData){
		try{
			String drinkName=(String)metricData;

			// The nested object exists only after the first event, so it is created here before
			// the per-name count is read.
			if(!store.has("drinks")){
				store.put("drinks",new JSONObject());
			}

			if(!store.getJSONObject("drinks").has(drinkName)){
				store.getJSONObject("drinks").put(drinkName,1);
			}
			else{
				store.getJSONObject("drinks").put(drinkName,(store.getJSONObject("drinks").getInt(drinkName)+1));
			}

			if(!store.has("total")){
				store.put("total",1);
			}
			else{
				store.put("total",(store.getInt("total")+1));
			}

			// Called last, so listeners observe the incremented counts.
			callListeners(store,metricData);
		}
		catch(Exception e){
		}
	}

}
