/*
 * Builds a map from id to AreaOfEffect out of a JSON array, then adds area effects from each
 * cached mod whose id is not already present, so entries in the array take precedence over mod
 * entries. getAreaOfEffectInstance loads the definition's class by name, creates it through its
 * no-argument constructor and calls init with the definition, location and props.
 */
package net.elvolin.state.aoe;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.elvolin.command.CommandProperties;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemDefinitions;
import net.elvolin.state.mod.Mod;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AreaOfEffectDefinitions implements JSONArraySerializable {
	// Log
	private Logger log = LoggerFactory.getLogger(ItemDefinitions.class);
	// Area of effect definitions
	private Map definitions;
	
	public AreaOfEffectDefinitions(JSONArray src) {
		// Any failure is logged and swallowed, so the map may be left partly filled.
		try {
			this.fromJSONArray(src);
		} catch(Exception e) {
			this.log.error(e.getMessage(), e);
		}
	}
	
	public final Collection listAreaOfEffectDefinitions() {
		return this.definitions.values();
	}
	
	public AreaOfEffect getAreaOfEffectDef(String id) {
		return (AreaOfEffect)this.definitions.get(id);
	}
	
	public AreaOfEffectInstance getAreaOfEffectInstance(String id, Location location, CommandProperties props) {
		AreaOfEffectInstance inst = null;
		
		// Returns null for an unknown id, and also when loading, creating, casting or initialising
		// the class throws, because those exceptions are swallowed.
		if(this.definitions.get(id) != null) {
			try {
				inst = 
					(AreaOfEffectInstance) AreaOfEffectDefinitions.class.getClassLoader().
					loadClass(((AreaOfEffect)this.definitions.get(id)).getClassDef()).newInstance();
				
				inst.init(((AreaOfEffect)this.definitions.get(id)), location, props);
			} catch(Exception e) {}
		}
		
		return inst;
	}

	@Override
	public void fromJSONArray(JSONArray src) {
		int cachedEffectsFound = 0;
		Mod mod;
		
		this.definitions = new HashMap();
		
		for(int i = 0;i < src.length();i++) {
			// If the array repeats an id, the later entry replaces the earlier one.
			this.definitions.put(src.getJSONObject(i).getString("id"), new AreaOfEffect(src.getJSONObject(i)));
		}
		
		for(Object m : State.instance().getWorld().getModCache().listMods()) {
			if(((mod = (Mod) m))!=null) {
				for(Object n : mod.listAreaOfEffectIds()) {
					String eId = (String) n;
					
					// Mods are visited in listMods order and the first one to supply an id wins;
					// with "fire" in the array, mod A offering {fire, ice} and mod B offering
					// {ice}, only A's "ice" is added and cachedEffectsFound ends at 1.
					if(!this.definitions.containsKey(eId)) {
						cachedEffectsFound++;
						
						this.definitions.put(eId, mod.getAreaOfEffect(eId));
					}
				}
			}
		}
		
		this.log.info("AreaOfEffectDefinitions initialized with {} entries ({} from mods).",this.definitions.size(),cachedEffectsFound);
	}

	@Override
	public JSONArray toJSONArray() {
		// Output order follows the HashMap's iteration, not the order of the source array.
		JSONArray aoeArr = new JSONArray();
		
		for(Object o : this.definitions.values()) {
			aoeArr.put(((AreaOfEffect)o).toJSONObject());
		}
		
		return aoeArr;
	}
}
