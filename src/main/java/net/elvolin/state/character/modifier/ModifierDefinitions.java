/*
 * Builds a registry of modifier definitions keyed by id, first from the given JSON array and then
 * from every loaded mod. A mod entry replaces a base entry that has the same id. After the merge,
 * the registry is serialized by toBytes and hashed with MD5, so the hash includes mod
 * contributions. newModifier and applyModifier turn a definition into a live modifier by loading
 * the class named in its "modifier" key.
 */
package net.elvolin.state.character.modifier;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.character.stats.ICharacterStats;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModifierDefinitions implements Hashable, JSONArraySerializable, ToBinary{
	private Logger logger = LoggerFactory.getLogger(ModifierDefinitions.class);
	
	private Map definitions;
	private String md5Hash;
	
	public ModifierDefinitions(JSONArray jsonArr){
		try{
			fromJSONArray(jsonArr);
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
	}
	
	public final Collection listModifierDefinitions(){
		return definitions.values();
	}
	
	/**
	 * Returns the stored object itself, so changes made by the caller alter the registry's
	 * definition. Returns null for an unknown id.
	 */
	public JSONObject getModifierDef(String id){
		return (JSONObject)definitions.get(id);
	}
	
	public BaseModifier newModifier(ICharacterStats stats,String modifierId){
		return applyModifier(stats,getModifierDef(modifierId),false);
	}
	
	/**
	 * Returns null when the definition is null or the class cannot be loaded or constructed. The
	 * error is logged, not thrown.
	 */
	public BaseModifier applyModifier(ICharacterStats stats,JSONObject jsonObj,boolean sendModifiedItemStatsEvent){
		BaseModifier modifier = null;
		
		if(jsonObj != null){
			try{
				Class modifierClass = ModifierDefinitions.class.getClassLoader().loadClass(jsonObj.getString("modifier"));
				
				modifier = (BaseModifier)modifierClass.getConstructor(ICharacterStats.class,JSONObject.class,boolean.class).newInstance(stats,jsonObj,sendModifiedItemStatsEvent);
			}catch(Exception e){
				logger.error("Error occurred while loading modifier with class: {}",jsonObj.getString("modifier"),e);
			}
		}
		
		return modifier;
	}
	
	@Override
	public void fromJSONArray(JSONArray jsonArr) {
		definitions = new HashMap();
		int modEntries = 0;
		
		for(int i=0;i < jsonArr.length();i++){
			definitions.put(jsonArr.getJSONObject(i).getString("id"), jsonArr.getJSONObject(i));
		}
		
		for(Mod mod : State.instance().getWorld().getModCache().listMods()){
			if(mod != null){
				for(String id : (Iterable<String>)mod.listModifierDefIds()){
					// Counts every mod id, including ones that replace a base entry. For example,
					// 10 base entries and 3 mod ids with one overlap log 12 entries, 3 from mods.
					++modEntries;
					
					definitions.put(id, mod.getModifierDef(id));
				}
			}
		}
		
		md5Hash = FileUtils.genMD5Hash(toBytes());
		
		logger.info("ModifierDefinitions initialized with {} entries ({} from mods).",definitions.size(),modEntries);
	}

	@Override
	public JSONArray toJSONArray() {
		return null;
	}
	
	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream dos = null;
		
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			dos = new EnhancedDataOutputStream(baos);
			
			// The entry count comes before the definitions, each written as its full JSON text.
			// Null is returned on failure.
			dos.writeShort(definitions.size());
			
			for(String key : (Set<String>)definitions.keySet()){
				dos.writeLargeUTF(((JSONObject)definitions.get(key)).toString());
			}
			
			return baos.toByteArray();
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}finally{
			try{
				dos.close();
			}catch(Exception e){}
		}
		
		return null;
	}

	@Override
	public String getMD5Hash() {
		return md5Hash;
	}
}
