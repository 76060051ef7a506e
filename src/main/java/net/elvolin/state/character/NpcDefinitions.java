package net.elvolin.state.character;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elvolin.Server;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.ItemDefinitions;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State object defining all potential NPCs.
 */
public class NpcDefinitions implements Hashable,JSONArraySerializable,ToBinary {
	
	/**
	 * Logger.
	 */
	private Logger logger = LoggerFactory.getLogger(ItemDefinitions.class);
	
	/**
	 * NPC definitions.
	 */
	private Map npcDefinitions;
	
	/**
	 * MD5 hash of all current NPC definitions.
	 */
	private String md5Hash;
	
	/**
	 * Flag used to determine if the hash calculation needs to be run.
	 */
	private boolean hashDirty = true;
	
	/**
	 * Creates a new instance using the provided JSON. 
	 * 
	 * @param json JSONArray containing all valid definitions.
	 */
	public NpcDefinitions(JSONArray json) {
		// Load errors are only logged. The map is created before the first entry is read, so a
		// failure partway through keeps the entries added so far.
		try {
			fromJSONArray(json);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Returns the number of NPC definitions in the object.
	 * 
	 * @return NPC definition count.
	 */
	public int size() {
		return npcDefinitions.size();
	}
	
	/**
	 * Returns a set containing the IDs of all currently defined NPCs.
	 * 
	 * @return Set containing NPC IDs.
	 */
	public Set<String> list() {
		return npcDefinitions.keySet();
	}
	
	/**
	 * Creates and returns a list of all NPCs that use the
	 * specified sprite type.
	 * 
	 * @param spriteType Sprite type used to filter NPC list.
	 * @return List containing all NPCs with the
	 * specified sprite type.
	 */
	public List listForSpriteType(String spriteType) {
		List<String> filtered = new ArrayList<String>();
		
		// Only the first appearance's spriteDef is compared. Entries without appearances or
		// spriteDef are skipped silently.
		for(String id : (Set<String>)npcDefinitions.keySet()) {
			try {
				if(spriteType.equals(
						((JSONObject)npcDefinitions.get(id)).getJSONArray("appearances").getJSONObject(0).getString("spriteDef")
					)
				) {
					filtered.add(id);
				}
			} catch(Exception e){}
		}
		
		return filtered;
	}
	
	/**
	 * Creates and returns a list of all NPCs that can be domesticated.
	 * 
	 * @return List containing all NPCs that can be domesticated.
	 */
	public List listDomesicated() {
		List<String> filtered = new ArrayList<String>();
		
		for(String id : (Set<String>)npcDefinitions.keySet()) {
			try {
				// A missing flag counts as false. A value that is not a boolean throws and the
				// entry is skipped.
				if(((JSONObject)npcDefinitions.get(id)).has("canBeDomesticated") && 
				   ((JSONObject)npcDefinitions.get(id)).getBoolean("canBeDomesticated")) {
					filtered.add(id);
				}
			} catch(Exception e) {}
		}
		
		return filtered;
	}
	
	/**
	 * Returns a JSON representation of the specified NPC definition.
	 * 
	 * @param id ID specifying the desired NPC.
	 * @return JSON representation of the specified NPC definition.
	 */
	public JSONObject getNpcDef(String id) {
		return (JSONObject)npcDefinitions.get(id);
	}
	
	/**
	 * Returns true if the specified NPC exists, false if it doesn't.
	 * 
	 * @param id ID specifying the desired NPC.
	 * @return True if the specified NPC exists, false if it doesn't.
	 */
	public boolean hasNpcDef(String id) {
		return npcDefinitions.containsKey(id);
	}
	
	/**
	 * Returns a new instance of the specified NPC.
	 * 
	 * @param id ID specifying the desired NPC.
	 * @return New instance of the specified NPC.
	 */
	public NonPlayerCharacter getNpc(String id) {
		return new NonPlayerCharacter(id);
	}
	
	/**
	 * Returns a new instance of the specified NPC.
	 * 
	 * @param id ID specifying the desired NPC.
	 * @return New instance of the specified NPC.
	 */
	public NonPlayerCharacter getNpc(String id, long experience) {
		return new NonPlayerCharacter((JSONObject)npcDefinitions.get(id),experience);
	}
	
	/**
	 * Adds a new NPC definition to state.
	 * 
	 * @param npcId ID to be used to identify the NPC definition.
	 * @param npc NPC to be added to state.
	 */
	public void addNpcDef(String npcId, JSONObject npc) {
		try {
			NonPlayerCharacter npcInstance;
			JSONArray appearances;
			JSONObject appearance;
			// The definition is copied through a string round trip, so later imageHash writes
			// touch only the stored copy and never the caller's object.
			JSONObject npcClone = new JSONObject(npc.toString());
			
			// The definition is stored and the hash marked stale before appearance caching, so it
			// stays registered even if caching fails.
			npcDefinitions.put(npcId, npcClone);
			hashDirty = true;
			
			// In no-state mode, or when there are no appearances, the definition is kept without
			// image hashes.
			if(WorldGenerator.isNoState() || !npcClone.has("appearances")) {
				return;
			}
			
			try {
				appearances = npcClone.getJSONArray("appearances");
				
				for(int i = 0; i < appearances.length(); i++) {
					// Each instance gets its own copy of the definition. That copy already holds
					// the imageHash values written for earlier indices.
					appearance = new JSONObject(npcClone.toString());
					
					(npcInstance = new NonPlayerCharacter(npcId,appearance)).setAppearanceIndex(i);
					
					// The hash is written into the stored definition's appearance entry, so it is
					// part of toJSONArray, toBytes and the MD5 hash.
					appearances.getJSONObject(i).put("imageHash",npcInstance.getAppearance().genImageHash());
					
					logger.info("Pre-caching NPC appearance image hash for {} appearance {}.",
							npcId,
							i
					);
				}
				
			} catch(Exception e){
				// The first failing appearance stops caching. Hashes already written for earlier
				// appearances are kept.
				return;
			}
			
		} catch(Exception e) {}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fromJSONArray(JSONArray json) {
		npcDefinitions = new HashMap();
		
		// Progress points at a quarter, half and three quarters of the entries. For 100 entries
		// they are 25, 50 and 75.
		int[] threshholds = new int[3];
		int index = 0;
		
		threshholds[0] = json.length()/4;
		threshholds[1] = json.length()/2;
		threshholds[2] = (json.length()/4)*3;
		
		for(int i=0;i<json.length();i++) {
			if(!WorldGenerator.isNoState()) {
				if(index==threshholds[0]) {
					Server.sendStartupProgressUpdate(0.67,null);
				} else if(index==threshholds[1]) {
					Server.sendStartupProgressUpdate(0.68,null);
				} else if(index==threshholds[2]) {
					Server.sendStartupProgressUpdate(0.69,null);
				}
				
				index++;
			}
			
			
			// Appearance data is normalised before the entry is stored and hashed.
			Character.fixCharacterAppearanceData(json.getJSONObject(i));
			
			// A repeated id replaces the earlier definition.
			addNpcDef(
					json.getJSONObject(i).getString("id"), json.getJSONObject(i)
			);
		}
		
		logger.info("NpcDefinitions initialized with {} entries.",npcDefinitions.size());

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONArray toJSONArray() {
		JSONArray json = new JSONArray();
		
		for(JSONObject ntivs : (Collection<JSONObject>)npcDefinitions.values()) {
			json.put(ntivs);
		}
		
		return json;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream dos = null;
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			dos = new EnhancedDataOutputStream(bos);
			
			// The count is written as a short, followed by one string per definition in HashMap
			// iteration order.
			dos.writeShort(npcDefinitions.size());
			for(String key : (Set<String>)npcDefinitions.keySet()) {
				dos.writeUTF(((JSONObject)npcDefinitions.get(key)).toString());
			}
			
			return bos.toByteArray();
		} catch(Exception e) {
			logger.error(e.getMessage(),e);
		} finally {
			try {
				dos.close();
			} catch(Exception e) {}
		}
		
		// Reached only after a write failure, so callers receive null.
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMD5Hash() {
		// The cached hash is refreshed only after addNpcDef marks it stale. Changes made through
		// objects returned by getNpcDef do not mark it.
		if(hashDirty) {
			md5Hash = FileUtils.genMD5Hash(toBytes());
			hashDirty = false;
		}
		
		return md5Hash;
	}
	
	/**
	 * Utility method to save npcs.json to file.
	 */
	public static void save() {
		FileUtils.writeJSON(
				WorldGenerator.getEtcPath()+"npcs.json",
				WorldGenerator.getNpcDefinitions().toJSONArray(),
				true
		);
	}
}
