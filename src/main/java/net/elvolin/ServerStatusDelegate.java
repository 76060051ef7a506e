/*
 * Sets Server.offline from a status reply; text and array replies always mark the server offline.
 */
package net.elvolin;

import net.elvolin.util.CallService.ICallServiceResponseDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServerStatusDelegate implements ICallServiceResponseDelegate
{
    @Override
    public final void handleResponse(boolean success, int statusCode, String responseContent)
    {
        Server.offline = true;
    }

    @Override
    public final void handleResponse(boolean success, int statusCode, JSONArray responseContent)
    {
        Server.offline = true;
    }

    @Override
    public final void handleResponse(boolean success, int statusCode, JSONObject responseContent)
    {
        // Starts offline and clears the flag only when the call succeeded with status 200 and the
        // object has an s key.
        Server.offline = true;

        if(success && (statusCode == 200) && responseContent.has("s"))
        {
            Server.offline = false;
        }
    }
}
