/*
 * Counts kills of player characters by name. It keeps an array of {name,total} entries under "pcs"
 * plus an overall "total", then notifies listeners.
 */
package net.elvolin.state.metric.combat;

import net.elvolin.state.metric.Metric;

import org.json.JSONArray;
import org.json.JSONObject;

public class PCSlainMetric extends Metric {

	@Override
	public String getMetricNamespace() {
        return "core.metric.combat.pc.slain";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.COMBAT.PC.SLAIN";
	}

	@Override
	public void handleMetric(JSONObject store, Object obj) {
		try {
			String pcName = (String)obj;
			boolean found = false;

			if(!store.has("pcs")) {
				store.put("pcs", new JSONArray());
			}

			// This is a linear scan by name, and only the first matching entry is incremented, so
			// each name gets one entry. A second kill of the same name turns its total from 1 to
			// 2.
			for(int i=0;i<store.getJSONArray("pcs").length();i++) {
				if(pcName.equals(store.getJSONArray("pcs").getJSONObject(i).getString("name"))) {
					store.getJSONArray("pcs").getJSONObject(i).put("total", store.getJSONArray("pcs").getJSONObject(i).getInt("total")+1);

					found = true;
					break;
				}
			}

			if(!found) {
				JSONObject pc = new JSONObject();

				pc.put("name", pcName);
				pc.put("total", 1);

				store.getJSONArray("pcs").put(pc);
			}

			if(!store.has("total")) {
				store.put("total", 1);
			} else {
				store.put("total", store.getInt("total")+1);
			}

			callListeners(store,obj);
		} catch(Exception exception) {

		}
	}

}
