package net.elvolin.state.metric.domestication;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

/**
 * Same counting scheme as releases, keyed by the trapped animal's name. The metric data must be a
 * String; anything else is swallowed and skipped.
 */
public class AnimalTrappedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.animal.trapped";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.ANIMAL.TRAPPED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object metricData) {
		try {
			String animal = (String) metricData;

			// Set up initial metric data
			if (!metric.has("animals")) {
				metric.put("animals",new JSONObject());
			}

			// Initialize an animal entry when seeing a new animal in the metrics
			if (!metric.getJSONObject("animals").has(animal)) {
				metric.getJSONObject("animals").put(animal, new JSONObject());
				metric.getJSONObject("animals").getJSONObject(animal).put("total", 1);
			} else {
				// Only the total is tracked per animal; no names or other fields are stored.
				metric.getJSONObject("animals").getJSONObject(animal).put("total", 1 + metric.getJSONObject("animals").getJSONObject(animal).getInt("total"));
			}

			// Add to general total for all trapped animals
			if (!metric.has("total")) {
				metric.put("total", 1);
			} else {
				metric.put("total", 1 + metric.getInt("total"));
			}

			// Call all subscribed listeners, passing through data unmodified.
			callListeners(metric, metricData);

		} catch(Exception intentionallySwallowed) {}
	}
}
