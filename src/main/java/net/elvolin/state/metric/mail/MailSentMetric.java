/*
 * Counts sent mail per recipient in a JSON metric object, keeping a per-recipient tally under
 * "recipients" and an overall "total", then notifies the base class's listeners with the updated
 * metric.
 */
package net.elvolin.state.metric.mail;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class MailSentMetric extends Metric {

    public MailSentMetric() {
        super();
    }

    public String getMetricNamespace() {
        return "core.metric.mail.sent";
    }

    public String getMetricId() {
        return "CORE.METRIC.MAIL.SENT";
    }

    /**
     * Data must be the recipient as a String; other types fail the cast before any write, so the
     * empty catch skips both the update and the listener call. Example: recipients "a", "a", "b"
     * give recipients {"a":2,"b":1} and total 3.
     */
    public void handleMetric(JSONObject metric,Object data) {
        try {
            String recipient = (String)data;

            if(!metric.has("recipients")) {
                metric.put("recipients",new JSONObject());
            }

            if(!metric.getJSONObject("recipients").has(recipient)) {
                metric.getJSONObject("recipients").put(recipient,1);
            } else {
                metric.getJSONObject("recipients").put(recipient,metric.getJSONObject("recipients").getInt(recipient)+1);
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
