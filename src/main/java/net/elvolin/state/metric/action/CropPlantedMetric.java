/*
 * Counts crop-planting events per material: handleMetric treats the payload as a String key,
 * increments it under the store's "crops" object and increments "total", then calls the listeners
 * with the updated store.
 */
package net.elvolin.state.metric.action;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

/**
 * The Class CropPlantedMetric.
 */
public class CropPlantedMetric extends Metric{

	/** {@inheritDoc} */
	@Override
	public String getMetricNamespace(){
		return "core.metric.action.crop.planted";
	}
	
	/** {@inheritDoc} */
	@Override
	public String getMetricId(){
		return "CORE.METRIC.ACTION.CROP.PLANTED";
	}

	/** {@inheritDoc} */
	@Override
	public void handleMetric(JSONObject store,Object metricData){
		try{
			String itemMaterial=(String)metricData;

			if(!store.has("crops")){
				store.put("crops",new JSONObject());
			}

			// A key seen before has its stored int read and rewritten plus one; for example, 4
			// becomes 5.
			if(!store.getJSONObject("crops").has(itemMaterial)){
				store.getJSONObject("crops").put(itemMaterial,1);
			}
			else{
				store.getJSONObject("crops").put(itemMaterial,(store.getJSONObject("crops").getInt(itemMaterial)+1));
			}

			if(!store.has("total")){
				store.put("total",1);
			}
			else{
				store.put("total",(store.getInt("total")+1));
			}

			// Runs only after both counters change, so listeners always see the new counts.
			callListeners(store,metricData);
		}
		catch(Exception e){
		}
	}

}
