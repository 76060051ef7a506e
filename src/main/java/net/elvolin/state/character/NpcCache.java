package net.elvolin.state.character;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.State;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the NPCs of one instance by NPC id and hands out new ids. Saved as
 * {"nextNpcId": n, "npcs": {"&lt;id&gt;": npc, ...}}; the counter is kept so removed ids are not
 * handed out again.
 */
public class NpcCache implements JSONObjectSerializable {
	private Logger logger = LoggerFactory.getLogger(NpcCache.class);
	
	private Map<Long,NonPlayerCharacter> npcsById;
	
	private long nextNpcId;
	
	private Instance instance;
	
	/**
	 * A null or empty json gives an empty cache. NPCs are not registered as updateables here;
	 * Instance does that once the cache is built.
	 */
	public NpcCache(JSONObject json, Instance instance) {
		this.instance = instance;
		
		fromJSONObject(json == null ? new JSONObject() : json);
	}
	
	/**
	 * A snapshot, so callers may iterate it while NPCs are spawned or removed.
	 */
	public Collection<NonPlayerCharacter> list() {
		return new ArrayList<NonPlayerCharacter>(npcsById.values());
	}
	
	/**
	 * Null when no NPC has that id.
	 */
	public NonPlayerCharacter getNpc(long npcId) {
		return npcsById.get(npcId);
	}
	
	/**
	 * Creates an NPC from its definition under the next free id and registers it for updates.
	 * Returns null for an unknown definition. The caller places it.
	 */
	public NonPlayerCharacter newNpc(String npcDef, long spawnerId) {
		if(!State.instance().getWorld().getNpcDefinitions().hasNpcDef(npcDef)) {
			return null;
		}
		
		NonPlayerCharacter npc = new NonPlayerCharacter(npcDef, allocateNpcId(), spawnerId, instance.getInstanceId());
		
		npcsById.put(npc.getNpcId(), npc);
		
		instance.registerUpdateable(npc);
		
		return npc;
	}
	
	/**
	 * Stops updating the NPC and deletes the items it holds. An unknown id is ignored, since a
	 * dead NPC can be asked to be removed more than once.
	 */
	public void deleteNpc(long npcId) {
		// Remove on the concurrent map is atomic, so when two calls race on one id only one of
		// them gets the NPC and tears it down.
		NonPlayerCharacter npc = npcsById.remove(npcId);
		
		if(npc != null) {
			// Unregistered first, so the instance stops updating the NPC before its items are
			// deleted.
			instance.unregisterUpdateable(npc);
			
			npc.prepForRemoval();
		}
	}
	
	/**
	 * Synchronized so concurrent spawns never get the same id. The counter only grows, so ids of
	 * deleted NPCs are not reused.
	 */
	private synchronized long allocateNpcId() {
		return nextNpcId++;
	}
	
	/**
	 * NPCs that fail to load are logged and left out. Once all are loaded, each one restores its
	 * saved behavior context and path; references to other characters that are not loaded yet
	 * resolve to nothing.
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		// A concurrent map, because NPCs are spawned and deleted while list, getNpc and saving
		// read it.
		npcsById  = new ConcurrentHashMap<Long,NonPlayerCharacter>();
		nextNpcId = json.has("nextNpcId") ? json.getLong("nextNpcId") : 0;
		
		JSONObject npcs = json.has("npcs") ? json.getJSONObject("npcs") : new JSONObject();
		
		// The key is only used in the log. The NPC takes its id from its own data.
		for(String key : npcs.keySet()) {
			try {
				NonPlayerCharacter npc = new NonPlayerCharacter(npcs.getJSONObject(key), instance.getInstanceId());
				
				npcsById.put(npc.getNpcId(), npc);
				
				// An id at or above the saved counter moves the counter past it.
				if(npc.getNpcId() >= nextNpcId) {
					// A saved counter of 5 with an NPC of id 9 leaves the counter at 10.
					nextNpcId = npc.getNpcId() + 1;
				}
			} catch(Exception e) {
				logger.error("Error loading NPC {} (for instance {})", key, instance.getInstanceId(), e);
			}
		}
		
		// Run after the loading loop, so every NPC of this cache is in the map before any of them
		// restores its references.
		for(NonPlayerCharacter npc : npcsById.values()) {
			npc.handlePostLoadInitialization();
		}
		
		logger.info("NpcCache initialized with {} entries.", npcsById.size());
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		JSONObject npcs = new JSONObject();
		
		// list() is a snapshot, so NPCs may be spawned or removed during the save.
		for(NonPlayerCharacter npc : list()) {
			npcs.put(String.valueOf(npc.getNpcId()), npc.toJSONObject());
		}
		
		json.put("nextNpcId", nextNpcId);
		json.put("npcs",      npcs);
		
		return json;
	}
}
