package net.elvolin.state.metric.domestication;

import net.elvolin.state.metric.Metric;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts renames per animal and keeps every name used. Names are appended to the lists with no
 * de-duplication, so the same name given twice appears twice.
 */
public class AnimalRenamedMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.animal.renamed";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.ANIMAL.RENAMED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object metricData) {
		try {
			// Both "animal" and "name" must be present strings; if either is missing, getString
			// throws and nothing is recorded.
			String animal = ((JSONObject)metricData).getString("animal");
			String name   = ((JSONObject)metricData).getString("name");

			// Set up initial metric data
			if (!metric.has("animals")) {
				metric.put("animals",new JSONObject());
			}

			if (!metric.has("names")) {
				metric.put("names",new JSONArray());
			}

			// Add to general array of all used names
			metric.getJSONArray("names").put(name);

			// Initialize an animal entry when seeing a new animal in the metrics
			if (!metric.getJSONObject("animals").has(animal)) {
				// A new entry gets total and names together; the else branch relies on both
				// existing.
				metric.getJSONObject("animals").put(animal, new JSONObject());
				// This is the first rename of this animal
				metric.getJSONObject("animals").getJSONObject(animal).put("total", 1);
				metric.getJSONObject("animals").getJSONObject(animal).put("names", new JSONArray());
				metric.getJSONObject("animals").getJSONObject(animal).getJSONArray("names").put(name);
			} else {
				// animal already exists in repo
				// Add to the per animal total count for renaming
				metric.getJSONObject("animals").getJSONObject(animal).put("total", 1 + metric.getJSONObject("animals").getJSONObject(animal).getInt("total"));
				// Add to the per animal available name list.
				metric.getJSONObject("animals").getJSONObject(animal).getJSONArray("names").put(name);
			}

			// Add to general total for all renamed animals
			if (!metric.has("total")) {
				metric.put("total", 1);
			} else {
				// For example, three renames of two animals leave total at 3 and the names array
				// with 3 entries.
				metric.put("total", 1 + metric.getInt("total"));
			}

			// Call all subscribed listeners, passing through data unmodified.
			callListeners(metric, metricData);

		} catch(Exception intentionallySwallowed) {}
	}
}
