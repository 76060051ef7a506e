/*
 * Judges heartbeat replies that arrive as plain text; the JSON overloads do nothing.
 */
package net.elvolin;

import net.elvolin.util.CallService.ICallServiceResponseDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

final class HeartbeatResponseDelegate implements ICallServiceResponseDelegate
{
    @Override
    public final void handleResponse(boolean success, int statusCode, JSONObject responseContent)
    {

    }

    @Override
    public final void handleResponse(boolean success, int statusCode, JSONArray responseContent)
    {

    }

    @Override
    public final void handleResponse(boolean success, int statusCode, String responseContent)
    {
        // Each of the three checks reports on its own. A reply counts as healthy only if the call
        // succeeded, returned status 200 and its body is exactly OK.
        if(!success)
        {
            HeartbeatMonitor.heartbeatFailed();
        }

        if(statusCode != 200)
        {
            HeartbeatMonitor.heartbeatFailed();
        }

        if(!responseContent.equals("OK"))
        {
            HeartbeatMonitor.heartbeatFailed();
        }
    }
}
