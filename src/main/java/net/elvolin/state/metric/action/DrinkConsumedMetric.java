/*
 * Counts consumed drinks by name: handleMetric casts the payload to a String, increments that name
 * under the store's "drinks" object and the store-wide "total", then calls the listeners with the
 * updated store.
 */
package net.elvolin.state.metric.action;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

/**
 * The Class DrinkConsumedMetric.
 */
public class DrinkConsumedMetric extends Metric{
	
	/** {@inheritDoc} */
	@Override
	public String getMetricNamespace(){
		return "core.metric.action.drink.consumed";
	}
	
	/** {@inheritDoc} */
	@Override
	public String getMetricId(){
		return "CORE.METRIC.ACTION.DRINK.CONSUMED";
	}

	/** {@inheritDoc} */
	@Override
	public void handleMetric(JSONObject store,Object metricData){
		try{
			String drinkName=(String)metricData;

			// Lazy creation lets an empty store work; the first "X" event yields drinks {X:1} and
			// total 1.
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

			// Reached only when the cast and every update succeed; otherwise the catch ends the
			// call quietly.
			callListeners(store,metricData);
		}
		catch(Exception e){
		}
	}

}
