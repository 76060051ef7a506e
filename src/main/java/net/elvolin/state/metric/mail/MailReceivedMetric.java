/*
 * Counts received mail per sender in a JSON metric object, keeping a per-sender tally under
 * "senders" and an overall "total", then notifies the base class's listeners with the updated
 * metric.
 */
package net.elvolin.state.metric.mail;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class MailReceivedMetric extends Metric {

    public MailReceivedMetric() {
        super();
    }

    public String getMetricNamespace() {
        return "core.metric.mail.received";
    }

    public String getMetricId() {
        return "CORE.METRIC.MAIL.RECEIVED";
    }

    /**
     * Data must be the sender as a String; other types fail the cast before anything is written,
     * so the empty catch leaves the metric unchanged and listeners are not called. Example: two
     * calls with "x" give senders {"x":2} and total 2.
     */
    public void handleMetric(JSONObject metric,Object data) {
        try {
            String sender = (String)data;

            if(!metric.has("senders")) {
                metric.put("senders",new JSONObject());
            }

            if(!metric.getJSONObject("senders").has(sender)) {
                metric.getJSONObject("senders").put(sender,1);
            } else {
                metric.getJSONObject("senders").put(sender,metric.getJSONObject("senders").getInt(sender)+1);
            }

            if(!metric.has("total")) {
                metric.put("total",1);
            } else {
                metric.put("total",metric.getInt("total")+1);
            }

            callListeners(metric,data);
        } catch(Exception e) {
        }
    }
}
