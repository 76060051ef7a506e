/*
 * Base type for a metric: subclasses supply a namespace, an id and handleMetric, which writes an
 * event into a JSON store. They may notify registered listeners through callListeners, which
 * passes each listener the metric's id.
 */
package net.elvolin.state.metric;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public abstract class Metric {
	/**
	 * Ordered by hashCode, so two listeners with equal hash codes count as one: the second add is
	 * ignored, and remove drops whichever one is stored.
	 */
	private Set listeners;
	
	public Metric() {
		listeners = new TreeSet(new MetricListenerComparator(this));
	}
	
	public abstract String getMetricNamespace();
	public abstract String getMetricId();
	public abstract void handleMetric(JSONObject metrics,Object metricObj);
	
	protected void callListeners(Object subject,Object metricObj) {
		Iterator listeners = this.listeners.iterator();
		
		while(listeners.hasNext()) {
			((IMetricListener)listeners.next()).metricUpdated(this.getMetricId(),subject,metricObj);
		}
	}
	
	public void addListener(IMetricListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(IMetricListener listener) {
		this.listeners.remove(listener);
	}
}
