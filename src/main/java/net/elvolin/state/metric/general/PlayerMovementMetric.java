/*
 * Classifies each player movement event by the distance between its previous and current points on
 * the instance's terrain: under 2 units it counts as an ordinary step, otherwise as a warp whose
 * distance is accumulated. The instance is looked up through the global State, so an unknown
 * instance id throws, records nothing and skips the listeners.
 */
package net.elvolin.state.metric.general;

import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.metric.Metric;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

public class PlayerMovementMetric extends Metric {
    @Override
    public String getMetricNamespace() {
        return "core.metric.general.player.movement";
    }

    @Override
    public String getMetricId() {
        return "CORE.METRIC.GENERAL.PLAYER.MOVEMENT";
    }

    @Override
    public void handleMetric(JSONObject metric, Object metricData) {
        try {
            Instance instance     = State.instance().getWorld().getInstance(((JSONObject)metricData).getLong("instance"));
            Point    prevLocation = new Point(((JSONObject)metricData).getJSONObject("prevLocation"));
            Point    location     = new Point(((JSONObject)metricData).getJSONObject("location"));
            double   distance     = FastMath.distance(prevLocation,location,instance.getTerrain().getSize());

            // Short steps count as normal movement, longer jumps as warps
            if (FastMath.distance(prevLocation,location,instance.getTerrain().getSize()) < 2) {
                // Example: a move of 1.5 raises total by one; a move of 30 instead raises warps by
                // one and warpDistance by 30, leaving total unchanged.
                if (!metric.has("total")) {
                    metric.put("total",0);
                }

                metric.put("total",1l + metric.getLong("total"));
            } else {
                if (!metric.has("warps")) {
                    metric.put("warps", 0);
                }

                if (!metric.has("warpDistance")) {
                    metric.put("warpDistance", 0d);
                }
    
                metric.put("warps",1l          + metric.getLong("warps"));
                metric.put("warpDistance",distance + metric.getDouble("warpDistance")); 
            }
            
			// Call all subscribed listeners, passing through data unmodified.
			callListeners(metric, metricData);
		} catch(Exception intentionallySwallowed) {}
    }
}
