/*
 * Counts advancements gained by id: handleMetric casts the payload to a String id, increments it
 * under the store's "advancements" object and in "total", then calls the listeners with the store.
 * Repeated ids keep counting up rather than being treated as one.
 */
package net.elvolin.state.metric.advancement;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

/**
 * The Class AdvancementGainedMetric.
 */
public class AdvancementGainedMetric extends Metric{
	
	/** {@inheritDoc} */
	@Override
	public String getMetricNamespace(){
		return "core.metric.advancement.gained";
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricId(){
		return "CORE.METRIC.ADVANCEMENT.GAINED";
	}

	/** {@inheritDoc} */
	@Override
	public void handleMetric(JSONObject store,Object metricData){
		try{
			String advancementId=(String)metricData;

			if(!store.has("advancements")){
				store.put("advancements",new JSONObject());
			}

			// A first-seen id starts at 1; a repeat reads the stored count and writes it plus one,
			// so 1 becomes 2.
			if(!store.getJSONObject("advancements").has(advancementId)){
				store.getJSONObject("advancements").put(advancementId,1);
			}
			else{
				store.getJSONObject("advancements").put(advancementId,(store.getJSONObject("advancements").getInt(advancementId)+1));
			}

			if(!store.has("total")){
				store.put("total",1);
			}
			else{
				store.put("total",(store.getInt("total")+1));
			}

			// Reached only if every step above succeeded; a failed cast ends the call through the
			// empty catch.
			callListeners(store,metricData);
		}
		catch(Exception e){
		}
	}

}
