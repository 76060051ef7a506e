/*
 * Answers GET on net/elvolin/system/registeredServerProperties. It returns a "properties" array
 * built from the JSON form of each definition that Server lists as a registered server property.
 */
package net.elvolin.rest.core.system;

import javax.servlet.http.HttpServletRequest;

import net.elvolin.Server;
import net.elvolin.rest.core.RESTHandler;
import net.elvolin.server.PropertyDefinition;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisteredServerPropertiesHandler extends RESTHandler {
	
	public RegisteredServerPropertiesHandler() {}
	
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
		return "net/elvolin/system/registeredServerProperties";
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
		
		// An exception is swallowed, and the reply keeps whatever entries were added before it,
		// since the array is attached before the loop.
		try {
			JSONArray arr = new JSONArray();
			
			ret.put("properties",arr);
			
			// Each entry comes from PropertyDefinition.toJSONObject, so a definition with no
			// default or with empty props has no "default" or "props" key.
			for(PropertyDefinition pd : Server.listRegisteredServerProperties()) {
				arr.put(pd.toJSONObject());
			}
		} 
		catch(Exception e) {
			
		}
		
		return ret;
	}
}
