/*
 * Builds and holds the loaded Mod objects, keyed by id, from a JSON array of mod id strings,
 * loading each in array order; listMods returns them in HashMap order.
 */
package net.elvolin.state.mod;

import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.JSONArraySerializable;
import net.elvolin.state.State;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModCache implements JSONArraySerializable {
	private Logger logger;
	
	private Map mods;
	
	public ModCache(JSONArray array) {
		logger=LoggerFactory.getLogger(ModCache.class);
		
		try {
			// A null array is treated as empty, so the mods map is still created.
			if (array==null)
				array=new JSONArray();
			
			fromJSONArray(array);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	public final Iterable<Mod> listMods() {
		return mods.values();
	}
	
	@Override
	public void fromJSONArray(JSONArray jsonArr) {
		mods=new HashMap();
		
		for (int i=0;i<jsonArr.length();i++) {
			try {
				Mod mod=new Mod(jsonArr.getString(i));
				
				// A repeated id loads the mod again and replaces the earlier entry.
				mods.put(mod.getId(),mod);
				
				logger.info("Mod '({}) {} v{}' loaded.",new String[] {
					mod.getName(),
					mod.getId(),
					mod.getVersion()
				});
			} catch (Exception e) {
				// Errors inside Mod loading are logged there; this path mostly handles a
				// non-string array element.
				logger.error("Mod '{}' failed to load.",jsonArr.getString(i));
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}
	}

	@Override
	public JSONArray toJSONArray() {
		// Always returns null.
		return null;
	}
}
