/*
 * Counts player transitions into instances from each event's location, keeping an overall total
 * and a per-instance count; an instance id of 0 is not counted, though listeners are still called.
 */
package net.elvolin.state.metric.general;

import net.elvolin.math.Location;
import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class PlayerInstanceTransitionMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.general.player.instance.transition";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.GENERAL.PLAYER.INSTANCE.TRANSITION";
	}

	@Override
	public void handleMetric(JSONObject metric, Object metricData) {
		try {
			Location location = new Location(((JSONObject)metricData).getJSONObject("location"));
			long instanceId   = location.getInstanceId();

			if (instanceId != 0) {
				if (!metric.has("total")) {
					metric.put("total", 0);
				}
	
				metric.put("total", 1        + metric.getLong("total"));
	
				if (!metric.has("instancesVisited")) {
					metric.put("instancesVisited",new JSONObject());
				}

				// Keys are strings, so instance 42 is stored under "42"; a new key starts at 0 and
				// the next line raises it to 1.
				if (!metric.getJSONObject("instancesVisited").has(String.valueOf(instanceId))) {
					metric.getJSONObject("instancesVisited").put(String.valueOf(instanceId),0);
				}
	
				metric.getJSONObject("instancesVisited").put(String.valueOf(instanceId), metric.getJSONObject("instancesVisited").getInt(String.valueOf(instanceId)) + 1);
			}

			// Call all subscribed listeners, passing through data unmodified.
			callListeners(metric, metricData);
		} catch(Exception intentionallySwallowed) {}
	}
}
