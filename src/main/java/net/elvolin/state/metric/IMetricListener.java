/*
 * Callback that a Metric notifies with its id, the subject and the event object.
 */
package net.elvolin.state.metric;

public interface IMetricListener {
	public void metricUpdated(String id,Object subject,Object metricObj);
}
