/*
 * Counts crop-harvest events per material: handleMetric reads the payload as a String key, adds
 * one to that key under the store's "crops" object and one to the store's "total", then calls the
 * listeners with the updated store.
 */
package net.elvolin.state.metric.action;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

/**
 * The Class CropHarvestedMetric.
 */
public class CropHarvestedMetric extends Metric{

	/** {@inheritDoc} */
	@Override
	public String getMetricNamespace(){
		return "core.metric.action.crop.harvested";
	}
	
	/** {@inheritDoc} */
	@Override
	public String getMetricId(){
		return "CORE.METRIC.ACTION.CROP.HARVESTED";
	}

	/** {@inheritDoc} */
	@Override
	public void handleMetric(JSONObject store,Object metricData){
		try{
			String itemMaterial=(String)metricData;

			// The sub-object is created on first use, so the first event for material X leaves
			// crops {X:1} and total 1.
			if(!store.has("crops")){
				store.put("crops",new JSONObject());
			}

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

			// Listeners run only after both counts are written; any exception, such as a
			// non-String payload, skips them.
			callListeners(store,metricData);
		}
		catch(Exception e){
		}
	}

}
