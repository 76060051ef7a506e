/*
 * Answers GET on the empty context with a "services" array. It has one entry per handler returned
 * by the world's handler listing, giving that handler's path, name and description.
 */
package net.elvolin.rest.core;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.elvolin.state.State;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A RESTful service handler that returns data related to all registered
 * services.
 */
public class RESTServiceEnumeratorHandler extends RESTHandler {
	@Override
	public String getName() {
		return "Registered Server Properties";
	}
	
	@Override
	public String getDescription() {
		return "Returns the registered server properties.";
	}
	
	@Override
	public String getContext() {
		return "";
	}
	
	/**
	 * Only the empty string matches, so this handler answers the root of the REST path.
	 */
	@Override
	public boolean handles(String context) {
		return context.equals(getContext());
	}
	
	@Override
	protected JSONObject handleGet(String context, HttpServletRequest httpRequest) {
		JSONObject ret = new JSONObject();
		
		// Any exception while listing is swallowed. Because the array is attached before the loop,
		// the reply then holds the entries added so far.
		try {
			JSONArray arr = new JSONArray();
			
			ret.put("services", arr);
			
			for(RESTHandler handler : (List<RESTHandler>) State.instance().getWorld().listRESTHanders()) {
				JSONObject tmp = new JSONObject();
				
				// The "/rest/" prefix makes the full path. For this handler's own empty context,
				// the entry reads "/rest/".
				tmp.put("context", "/rest/"+handler.getContext());
				tmp.put("name", handler.getName());
				tmp.put("description", handler.getDescription());
				
				arr.put(tmp);
			}
		} 
		catch(Exception e) {}
		
		return ret;
	}
}
