/*
 * Holds one instance of each metric registered in the world's Metrics and routes events to them,
 * writing into the single root JSON object given at construction. A metric's namespace is a dotted
 * path that getNamespaceStore walks from the root, creating missing objects, so handleMetric gets
 * the nested object for that path; for example, namespace "combat.damage" maps to
 * root["combat"]["damage"]. Listener registration is forwarded to the manager's own metric
 * instances. Two static helpers decide whether an event's cause counts as a player character and
 * return that character.
 */
package net.elvolin.state.metric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONObject;

public class MetricsManager {
	private JSONObject metrics;
	
	private Map metricsById;
	
	public MetricsManager(JSONObject storedMetrics) {
		// Requires State to be set up with a world, because the metric registry is read from it.
		Metrics metrics = State.instance().getWorld().getMetrics();
		
		this.metrics = storedMetrics;
		
		this.metricsById = new HashMap();
    	
		Iterator metricsClasses = metrics.listMetrics().iterator();
		
		while(metricsClasses.hasNext()) {
			String metricId = (String)metricsClasses.next();
			Metric metricInstance = metrics.getMetricInstance(metricId);
			
			// Metrics whose class can't be instantiated are left out, so later lookups by their id
			// behave like unknown ids.
			if(metricInstance != null) {
			    this.metricsById.put(metricId,metricInstance);
			}
		}
	}
	
	/**
	 * An Account always counts as a player cause; a CharacterItemUse counts only when its user is
	 * a PlayerCharacter.
	 */
	public static boolean causedByPlayerCharacter(Object causeObj) {
		if(causeObj instanceof Account) {
			return(true);
		}
		
		if(causeObj instanceof PlayerCharacter) {
			return(true);
		}
		
		if(causeObj instanceof CharacterItemUse) {
			return(((CharacterItemUse)causeObj).getCharacter() instanceof PlayerCharacter);
		}
		
		return(false);
	}
	
	public static PlayerCharacter causeAsPlayerCharacter(Object causeObj) {
		// For an Account, the result is whatever getActiveCharacter returns.
		if(causeObj instanceof Account) {
			return(((Account)causeObj).getActiveCharacter());
		}
		
		if(causeObj instanceof PlayerCharacter) {
			return((PlayerCharacter)causeObj);
		}
		
		if(causeObj instanceof CharacterItemUse) {
			if(((CharacterItemUse)causeObj).getCharacter() instanceof PlayerCharacter) {
				return((PlayerCharacter)((CharacterItemUse)causeObj).getCharacter());
			}
		}
		
		return(null);
	}
	
	private JSONObject getNamespaceStore(Metric metric) {
		// A null, empty or "." namespace yields null, and handleMetric then receives that null.
		if(metric.getMetricNamespace() == null || "".equals(metric.getMetricNamespace()) || ".".equals(metric.getMetricNamespace().trim())) {
			return(null);
		}
		
		String[] nsParts = metric.getMetricNamespace().trim().split("\\.");
		JSONObject metricStore = this.metrics;
		
		try {
    		for(String ns:nsParts) {
    			if(!metricStore.has(ns)) {
    				metricStore.put(ns,new JSONObject());
    			}
    			
    			metricStore = metricStore.getJSONObject(ns);
    		}
		} catch (Exception e) {}
		
		return(metricStore);
	}
	
	public final JSONObject getMetricStore(String metricId) {
		Metric metric = null;
		
		if((metric = (Metric)metricsById.get(metricId)) != null) {
			return(getNamespaceStore(metric));
		}
		
		return(null);
	}
	
	public void handleMetricUpdate(String id,Object metricObj) {
		Metric metric;
		
		// Ids with no loaded metric are ignored without any signal.
		if((metric = (Metric)metricsById.get(id)) != null) {
			metric.handleMetric(getNamespaceStore(metric),metricObj);
		}
	}
	
	public boolean addListener(String metricId,IMetricListener listener) {
		Metric metric;
		
		if((metric = (Metric)metricsById.get(metricId)) != null) {
			metric.addListener(listener);
			return(true);
		}
		
		return(false);
	}
	
	public boolean removeListener(String metricId,IMetricListener listener) {
		Metric metric;
		
		// Unlike addListener, this refuses a null listener and reports false.
		if(((metric = (Metric)metricsById.get(metricId)) != null)  && listener != null) {
			metric.removeListener(listener);
			return(true);
		}
		
		return(false);
	}
	
	/**
	 * Returns the same root object that was passed to the constructor, which the metrics have been
	 * changing in place.
	 */
	public final JSONObject getMetrics() {
		return(this.metrics);
	}
}
