package net.elvolin.state.sprite;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.elvolin.Server;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.Manifest;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpriteDefinitions {
	private Logger logger = LoggerFactory.getLogger(SpriteDefinitions.class);
	
	private Map definitions;
	
	/**
	 * Constructs the set of sprite definitions listed in the manifest.
	 */
	public SpriteDefinitions(Manifest manifest) {
		this.definitions = new HashMap();
		
		int     total   = manifest.listManifestEntries("SPR").size();
		int     c       = 0;
		// Progress steps fire at roughly a quarter, half and three quarters, e.g. 8 entries
		// trigger at counts 2, 4 and 6.
		int     chunk   = total / 4; 
		int[]   trigs   = new int[] {chunk,total/2,chunk*3};
		
		for( String id : (Set<String>)manifest.listManifestEntries("SPR")) {
			// The counter only advances when state is in use, so no progress is reported
			// otherwise.
			if(!WorldGenerator.isNoState()) {
				if(c == trigs[0]) {
					Server.sendStartupProgressUpdate(0.61,null);
				} else if(c == trigs[1]) {
					Server.sendStartupProgressUpdate(0.62,null);
				} else if(c == trigs[2]) {
					Server.sendStartupProgressUpdate(0.63,null);
				}
				
				c++;
			}
			
			// SpriteDefinition handles its own load errors, so a failed definition is still stored
			// here.
			try {
				this.definitions.put(id,new SpriteDefinition(id));
			} catch(JSONException e) {
				continue;
			}
		}
		
		logger.info("SpriteDefinitions initialized with {} entries.",this.definitions.size());
	}
	
	/**
	 * Retrieves a sprite definition.
	 * 
	 * @param id The ID of a sprite definition.
	 * 
	 * @return The sprite definition, if any.
	 */
	public final SpriteDefinition getSpriteDef(String id) {
		return (SpriteDefinition)this.definitions.get(id);
	}
	
	/**
	 * @return the IDs of the sprite definitions
	 */
	public final Collection<String> listSpriteDefs() {
		return this.definitions.keySet();
	}
}
