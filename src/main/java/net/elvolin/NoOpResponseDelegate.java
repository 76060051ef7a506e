/*
 * Satisfies ICallServiceResponseDelegate with empty handlers for JSON object, JSON array and text
 * replies, discarding every reply whatever its success or status.
 */
package net.elvolin;

import net.elvolin.util.CallService.ICallServiceResponseDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

final class NoOpResponseDelegate implements ICallServiceResponseDelegate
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

    }
}
