/*
 * Answers GET on net/elvolin/system/registeredWorldProperties. It returns a "properties" array
 * built from the JSON form of each definition that Server lists as a registered world property.
 */
package net.elvolin.rest.core.system;

import javax.servlet.http.HttpServletRequest;

import net.elvolin.Server;
import net.elvolin.rest.core.RESTHandler;
import net.elvolin.server.PropertyDefinition;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisteredWorldPropertiesHandler extends RESTHandler {
	
	public RegisteredWorldPropertiesHandler() {}
	
	@Override
	public String getName() {
		return "Registered World Properties";
	}
	
	@Override
	public String getDescription() {
		return "Returns the registered world properties.";
	}
	
	@Override
	public String getContext() {
		return "net/elvolin/system/registeredWorldProperties";
	}
	
	@Override
	public boolean handles(String context) {
		return context.equals(getContext());
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.elvolin.rest.core.RESTHandler#handleGet(java.lang.String, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected JSONObject handleGet(String context, HttpServletRequest httpRequest) {
		JSONObject ret = new JSONObject();
		
		// A failure while listing is swallowed. The reply is then partial, because the array is
		// put into ret before any entries are added.
		try {
			JSONArray arr = new JSONArray();
			
			ret.put("properties",arr);
			
			// Entries are added in the order Server lists them. Each one drops "default" when that
			// value is null and drops "props" when it is empty.
			for(PropertyDefinition pd : Server.listRegisteredWorldProperties()) {
				arr.put(pd.toJSONObject());
			}
		} 
		catch(Exception e) {
			
		}
		
		return ret;
	}
}
