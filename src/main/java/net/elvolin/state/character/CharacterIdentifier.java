package net.elvolin.state.character;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.State;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

/**
 * A storable reference to a player or non-player character. Players are found again by name,
 * NPCs by instance and NPC id. toString gives the "TYPE|id" form of
 * Character.characterIdentifier, for example "PC|name" or "NPC|npcDef".
 */
public class CharacterIdentifier implements JSONObjectSerializable {
	private String type;
	private String id;
	private long   npcId;
	private long   instanceId;
	
	/**
	 * Characters that are neither players nor NPCs leave the type null, and toString then gives
	 * null.
	 */
	public CharacterIdentifier(Character character) {
		// The instance id is kept for players too, but only NPC lookup uses it.
		this.instanceId = character.getInstanceId();
		// -1 means no NPC id, the same value fromJSONObject gives when the key is missing.
		this.npcId      = -1;
		
		if(character instanceof NonPlayerCharacter) {
			this.type  = "NPC";
			this.id    = ((NonPlayerCharacter)character).getNpcDef();
			this.npcId = ((NonPlayerCharacter)character).getNpcId();
		}
		else if(character instanceof PlayerCharacter) {
			this.type  = "PC";
			this.id    = character.getName();
		}
	}
	
	public CharacterIdentifier(JSONObject json) {
		fromJSONObject(json);
	}
	
	/**
	 * Returns null when the character is not loaded: a player whose account is not loaded, an NPC
	 * that was removed, or an instance whose NPC cache is still being built.
	 */
	public Character getCharacter() {
		if("PC".equals(type)) {
			// Players are looked up by name alone, whatever instance id was stored.
			return State.instance().findCharacter(id);
		}
		
		if("NPC".equals(type)) {
			Instance instance = State.instance().getWorld().getInstance(instanceId);
			
			if(instance == null || instance.getNpcCache() == null) {
				return null;
			}
			
			return instance.getNpcCache().getNpc(npcId);
		}
		
		return null;
	}
	
	@Override
	public void fromJSONObject(JSONObject json) {
		// Missing keys give a null type, npcId -1 and instanceId 0; a null type makes getCharacter
		// and toString return null.
		type       = json.has("type") ? json.getString("type") : null;
		id         = json.has("id") ? json.getString("id") : null;
		npcId      = json.has("npcId") ? json.getLong("npcId") : -1;
		instanceId = json.has("instanceId") ? json.getLong("instanceId") : 0;
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		
		// Null values leave their keys out, which fromJSONObject reads back as null.
		json.put("type",       type);
		json.put("id",         id);
		// A player's npcId of -1 is written out and read back unchanged.
		json.put("npcId",      npcId);
		json.put("instanceId", instanceId);
		
		return json;
	}
	
	@Override
	public String toString() {
		if(type == null) {
			return null;
		}
		
		return type + "|" + id;
	}
}
