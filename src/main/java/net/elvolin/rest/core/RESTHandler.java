/*
 * Base class for the REST endpoints. Each subclass says which contexts it accepts, gives a display
 * name and description, and overrides the per-verb hooks it serves. A caller passes a context and
 * a request to handle, which picks a hook by the request's HTTP method. Any hook that is not
 * overridden, and any method outside the eight listed, returns a JSON object holding only an
 * "error" message. getUnsupportedHandlerJSON builds a similar reply for a context that no handler
 * accepts.
 */
package net.elvolin.rest.core;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class RESTHandler {	
	public abstract boolean handles(String context);
	
	public abstract String getContext();
	
	public abstract String getName();
	
	public abstract String getDescription();
	
	/**
	 * The method name is compared case-sensitively, so a lower-case "get" is not routed to
	 * handleGet and gets the unsupported reply instead.
	 */
	public JSONObject handle(String context, HttpServletRequest httpRequest) {
		if("OPTIONS".equals(httpRequest.getMethod())) {
			return handleOptions(context, httpRequest);
		}
		else if("GET".equals(httpRequest.getMethod())) {
			return handleGet(context, httpRequest);
		}
		else if("HEAD".equals(httpRequest.getMethod())) {
			return handleHead(context, httpRequest);
		}
		else if("POST".equals(httpRequest.getMethod())) {
			return handlePost(context, httpRequest);
		}
		else if("PUT".equals(httpRequest.getMethod())) {
			return handlePut(context, httpRequest);
		}
		else if("DELETE".equals(httpRequest.getMethod())) {
			return handleDelete(context, httpRequest);
		}
		else if("TRACE".equals(httpRequest.getMethod())) {
			return handleTrace(context, httpRequest);
		}
		else if("CONNECT".equals(httpRequest.getMethod())) {
			return handleConnect(context, httpRequest);
		}
		
		return unsupportedJSON(context, httpRequest.getMethod());
	}
	
	/**
	 * Each default hook returns the error for its own verb. Subclasses override only the verbs
	 * they serve and can call super to fall back to this error.
	 */
	protected JSONObject handleOptions(String context, HttpServletRequest httpRequest) {
		return unsupportedJSON(context, "OPTIONS");
	}
	
	protected JSONObject handleGet(String context, HttpServletRequest httpRequest) {
		return unsupportedJSON(context, "GET");
	}
	
	protected JSONObject handleHead(String context, HttpServletRequest httpRequest) {
		return unsupportedJSON(context, "HEAD");
	}
	
	protected JSONObject handlePost(String context, HttpServletRequest httpRequest) {
		return unsupportedJSON(context, "POST");
	}
	
	protected JSONObject handlePut(String context, HttpServletRequest httpRequest) {
		return unsupportedJSON(context, "PUT");
	}
	
	protected JSONObject handleDelete(String context, HttpServletRequest httpRequest) {
		return unsupportedJSON(context, "DELETE");
	}
	
	protected JSONObject handleTrace(String context, HttpServletRequest httpRequest) {
		return unsupportedJSON(context, "TRACE");
	}
	
	protected JSONObject handleConnect(String context, HttpServletRequest httpRequest) {
		return unsupportedJSON(context, "CONNECT");
	}
	
	/**
	 * The message names both the verb and the context, for example "PUT is unsupported for
	 * net/elvolin/players".
	 */
	private static JSONObject unsupportedJSON(String context, String type) {
		JSONObject ret = new JSONObject();
		
		ret.put("error", type+" is unsupported for "+context);
		
		return ret;
	}
	
	/**
	 * Unlike unsupportedJSON, the message names no verb: context "foo" gives "foo is unsupported
	 * on this server.".
	 */
	public static JSONObject getUnsupportedHandlerJSON(String context) {
		JSONObject ret = new JSONObject();
		ret.put("error", context+" is unsupported on this server.");
		return ret;
	}
}
