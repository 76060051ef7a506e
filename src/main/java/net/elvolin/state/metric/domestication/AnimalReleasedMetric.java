package net.elvolin.state.metric.domestication;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

/**
 * Counts releases per animal type. The metric data must be the animal's name as a String; any
 * other type, or any failure in the update, is dropped silently and listeners are not called.
 */
public class AnimalReleasedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.animal.released";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.ANIMAL.RELEASED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object metricData) {
		try {
			// A null animal makes the has/put calls throw, so that event is lost without counting.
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
				// animal already exists in repo
				metric.getJSONObject("animals").getJSONObject(animal).put("total", 1 + metric.getJSONObject("animals").getJSONObject(animal).getInt("total"));
			}

			// Add to general total for all released animals
			if (!metric.has("total")) {
				metric.put("total", 1);
			} else {
				// Running total across all animal types, so it always equals the sum of the
				// per-animal totals if no update failed partway.
				metric.put("total", 1 + metric.getInt("total"));
			}

			// Call all subscribed listeners, passing through data unmodified.
			callListeners(metric, metricData);

		} catch(Exception intentionallySwallowed) {}
	}
}
