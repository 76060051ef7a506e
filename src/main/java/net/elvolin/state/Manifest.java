/*
 * Maps asset type codes and entry keys to resource definition paths, with an extra property object
 * per entry. It is built from JSON whose keys are types and whose values are arrays of objects
 * holding key, def and other fields. The constructor loads the base JSON, applies each mod's
 * manifest into the same maps (same type and key overwrite), and then hashes the key/def JSON
 * form. generateByteRepresentation must run before toBytes returns data; it writes only the
 * entries the asset manager does not mark as server-side only.
 */
package net.elvolin.state;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Manifest implements Hashable,JSONObjectSerializable,ToBinary{
	/**
	 * Type codes used as the type argument of the lookup methods; other types may come from the
	 * JSON.
	 */
	public static final String AUDIO="AUD";
	public static final String IMAGE="IMG";
	public static final String SPRITE="SPR";
	
	private Logger logger=LoggerFactory.getLogger(Manifest.class);
	/**
	 * Type, then entry key, then definition path.
	 */
	private Map manifestEntries;
	/**
	 * Type, then entry key, then the JSONObject of that entry's fields other than key and def.
	 */
	private Map entryProps;
	
	/**
	 * Stays null until generateByteRepresentation succeeds.
	 */
	private byte[] byteRepresentation;
	
	private String md5Hash;
	
	/**
	 * Errors are only logged, so a partly loaded manifest can remain and md5Hash stays null if
	 * hashing was not reached.
	 */
	public Manifest(JSONObject json){
		try{
			fromJSONObject(json);
			
			applyModManifests();
			
			md5Hash=FileUtils.genMD5Hash(toJSONObject());
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Returns the number of array items processed. Each item's fields other than key and def
	 * become its properties, e.g. {key:"a", def:"x", w:2} stores a→x with properties {w:2}. With
	 * extProps true, the properties start from the classpath file "/<path of def>.json" and the
	 * inline fields are merged over it.
	 */
	private int loadEntries(JSONObject json){
		int i;
		Iterator iterator;
		JSONArray array;
		String currentKey;
		boolean extProps;
		int count;
		
		iterator=json.keys();
		count=0;
		
		while(iterator.hasNext()){
			currentKey=(String)iterator.next();
			array=json.getJSONArray(currentKey);
			
			for(i=0;i<array.length();i++){
				extProps=false;
				
				// The copy lets key, def and extProps be removed without changing the source
				// array.
				JSONObject o = new JSONObject(array.getJSONObject(i).toString());
				
				if(o.has("extProps")){
					extProps=o.getBoolean("extProps");
				}

				o.remove("key");
				o.remove("def");
				if(extProps){ o.remove("extProps"); }
								
				if(!manifestEntries.containsKey(currentKey))
					manifestEntries.put(currentKey,new HashMap());
				
				// A type's property map is created only once some entry has properties.
				if(!entryProps.containsKey(currentKey)&&(extProps||o.names()!=null))
					entryProps.put(currentKey,new HashMap());
				
				((Map)manifestEntries.get(currentKey)).put(array.getJSONObject(i).getString("key"),array.getJSONObject(i).getString("def"));
				
				if(extProps){
					try{
						JSONObject extPropsObj=FileUtils.getJSONObject(Manifest.class.getResourceAsStream("/"+FileUtils.resourceToPath(array.getJSONObject(i).getString("def")+".json")));
						
						if(extPropsObj!=null)
							((Map)entryProps.get(currentKey)).put(array.getJSONObject(i).getString("key"),extPropsObj);
						else
							throw new ManifestLoadException();
					}catch(Exception e1){
						logger.info("Error loading /{}.json",FileUtils.resourceToPath(array.getJSONObject(i).getString("def")));
						// Failing to load an extended properties file is handed to the fatal error
						// handler.
						State.instance().getFatalErrorHandler().handleFatalError(e1);
					}
					
					if(o.names()!=null)
						for(int nAIter=0;nAIter < o.names().length();nAIter++)
							((JSONObject)((Map)entryProps.get(currentKey)).get(array.getJSONObject(i).getString("key"))).put(o.names().getString(nAIter),o.get(o.names().getString(nAIter)));
				}else{
					// Without extProps, the stripped copy itself is stored as the entry's
					// properties.
					if(o.names()!=null)
						((Map)entryProps.get(currentKey)).put(array.getJSONObject(i).getString("key"),o);
				}
				
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Each mod manifest goes through loadEntries into the same maps; a failure in one mod is
	 * ignored, and the entries that mod had already loaded remain.
	 */
	private void applyModManifests(){
		Mod currentMod;
		JSONObject modManifest; 
		
		for(Mod m : WorldGenerator.getModCache().listMods()){
			currentMod = m;
			modManifest = currentMod.getManifest();
			
			if(modManifest!=null){
				try{
					logger.info("Mods altered manifest by {} entries.",loadEntries(modManifest));
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Changes only the maps; md5Hash and byteRepresentation are not updated here.
	 */
	public void setManifestEntry(String type,String key,String resourcePath){
		
		if(manifestEntries.get(type)==null)
			manifestEntries.put(type,new HashMap());
			
		((Map)manifestEntries.get(type)).put(key,resourcePath);
	}
	
	public JSONObject getProps(String type,String key){
		if(entryProps.get(type)!=null)
			return (JSONObject)((Map)entryProps.get(type)).get(key);
			
		return null;
	}
	
	public String getManifestEntry(String type,String key){
		if(manifestEntries.get(type)!=null)
			return (String)((Map)manifestEntries.get(type)).get(key);
			
		return null;
	}
	
	/**
	 * An unknown type gives a new empty set; a known type gives the live key set of its map.
	 */
	public Set listManifestEntries(String type){
		if(manifestEntries.get(type)!=null)
			return ((Map)manifestEntries.get(type)).keySet();
			
		return new TreeSet();
	}
	
	/**
	 * Format: a short count of types, then for each type its UTF name, a short count of entries
	 * sent, and that many UTF key and def pairs. Types left with no client entries are still
	 * written, with a count of 0.
	 */
	public void generateByteRepresentation(){
		Set types;
		Map manifestEntriesCurrent;
		Iterator typeIterator;
		
		ByteArrayOutputStream keyedByteOut;
		EnhancedDataOutputStream out;
		
		out = null;
		
		try{
			String type;
			String entryKey;
			keyedByteOut = new ByteArrayOutputStream();
			out = new EnhancedDataOutputStream(keyedByteOut);
			int clientEntryCount;
			
			// The count includes every type, even those whose entries are all server-side only.
			out.writeShort(manifestEntries.size());
			types = manifestEntries.keySet();
			typeIterator = types.iterator();
			
			while(typeIterator.hasNext()){
				type = (String)typeIterator.next();
				
				manifestEntriesCurrent=(Map)manifestEntries.get(type);
				
				out.writeUTF(type);
				// This counts the entries that are sent: those not server-side only. Both passes
				// use the same filter so the count matches the pairs written.
				clientEntryCount=0;
				
				for(Object key : manifestEntriesCurrent.keySet()){
					if(!State.instance().getWorld().getAssetManager().isServerSideOnly((String)manifestEntriesCurrent.get(key))){
						clientEntryCount++;
					}
				}
				
				out.writeShort(clientEntryCount);
				
				for(Object key : manifestEntriesCurrent.keySet()){
					if(!State.instance().getWorld().getAssetManager().isServerSideOnly((String)manifestEntriesCurrent.get(key))){
						entryKey = (String)key;
						
						out.writeUTF(entryKey);
						out.writeUTF((String)manifestEntriesCurrent.get(entryKey));
					}
				}
			}
			
			// On error this assignment is skipped, so the previous byte form is kept.
			byteRepresentation=keyedByteOut.toByteArray();
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}finally{
			// The catch also covers out being null when the stream could not be made.
			try{ out.close(); }catch(Exception e2){ }
		}
	}
	
	@Override
	public void fromJSONObject(JSONObject json){
		// Fresh maps, so loading discards anything held before.
		manifestEntries = new HashMap();
		entryProps = new HashMap();

		logger.info("Manifest initialized with {} entries.",loadEntries(json));
	}

	@Override
	public JSONObject toJSONObject(){
		String type;
		String entryKey = null;
		JSONObject json;
		JSONObject temp;
		Map currentManifest = null;
		Set manifestKeys;
		
		json = new JSONObject();
		manifestKeys = manifestEntries.keySet();
		
		// Writes one array per type holding only key and def; entry properties are left out, so
		// they are not part of md5Hash either.
		for(Object key : manifestKeys){
			type = (String)key;
			
			for(Object key2 : (currentManifest = (Map)manifestEntries.get(type)).keySet()){
				entryKey = (String)key2;
				
				temp = new JSONObject();
				temp.put("key",entryKey);
				temp.put("def",currentManifest.get(entryKey));
				
				if(!json.has(type)){
					json.put(type,new JSONArray());
				}
				
				json.getJSONArray(type).put(temp);
			}
		}
		
		return json;
	}
	
	@Override
	public byte[] toBytes(){
		return byteRepresentation;
	}

	@Override
	public String getMD5Hash(){
		return md5Hash;
	}
}
