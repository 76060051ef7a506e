/*
 * Builds names from the name lists declared in names.json under the world generator's etc path.
 * Each top-level key becomes a NamesList. provideName expands a pattern in three ways: it picks
 * one of the '|' variants, joins the two sides of '+', and replaces each {key} with a random entry
 * from that list. All of these choices use WorldGenerator's shared random source.
 * provideUniqueName remembers the names it has returned for each pattern so it can avoid repeats.
 * provideNameForGender draws from the list whose JSON carries a matching gender.
 */
package net.elvolin.state.name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.name.list.NamesList;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListNameProvider implements INameProvider {
	
	private static final Logger logger = LoggerFactory.getLogger(ListNameProvider.class);

	//Keep track of unique names returned per type
	private Map uniqueNames = null;
	/**
	 * Maps a list key to its NamesList, filled from the top-level entries of names.json.
	 */
	private Map nameLists = null;
	/**
	 * Maps a gender number to the key of the list that declares it; when two lists share a gender,
	 * the one read later wins.
	 */
	private Map genderNameKeys = null;
	/**
	 * Holds the list keys in the order names() returned them, which is also the order placeholders
	 * are replaced in.
	 */
	private List nameListKeys = null;
	
	public ListNameProvider() {
		JSONArray nameTypes;
		JSONObject namesJson;
		
		try {
			// Every top-level key of names.json is a list name, and its value is the list object.
			nameTypes = (namesJson = FileUtils.getJSONObject(WorldGenerator.getEtcPath()+"names.json")).names();
			
			this.uniqueNames = new HashMap();
			this.nameLists = new HashMap();
			this.genderNameKeys = new HashMap();
			this.nameListKeys = new ArrayList();
			
			for(int i=0;i<nameTypes.length();i++) {
				JSONObject nameListJson = namesJson.getJSONObject(nameTypes.getString(i));
				NamesList namesList = new NamesList(nameListJson);
				
				if(nameListJson.has("gender")) {
					// Only lists with a "gender" field can be reached through
					// provideNameForGender.
					this.genderNameKeys.put(nameListJson.getInt("gender"),nameTypes.getString(i));
				}
				
				this.nameLists.put(nameTypes.getString(i), namesList);
				this.nameListKeys.add(nameTypes.getString(i));
			}
		} catch (JSONException e) {
			logger.error("names.json format is invalid. Ignoring name list declarations.");
		}
	}
	
	private String pickVariant(String variants) {
		if(variants.indexOf('|')>=0) {
			String[] variantList = variants.split("\\|");

			// With "Ann|Bea|{elf}", one of the three parts is picked at random and its
			// placeholders are then filled.
			return substitutePlaceholders((String)FastMath.randomItemFrom(WorldGenerator.getRandom(),(Object[])variantList));
		} else {
			return substitutePlaceholders(variants);
		}
	}
	
	private String substitutePlaceholders(String name) {
		try {
			for(String nameListKey:(List<String>)this.nameListKeys) {
				String base = name;
				
				// String.replace swaps every occurrence, so "{first} {first}" gets the same name
				// twice. A picked name that contains the placeholder of a later key is expanded
				// when that key's turn comes.
				name = (this.nameLists!=null && this.nameLists.size()>0) && base.contains("{"+nameListKey+"}")?base.replace("{"+nameListKey+"}", pickRandomName(nameListKey)):base;
			}
		} catch(Exception e) {
			logger.error("names.json structure is invalid. Ignoring name list declarations.",e);
		}
		
		return name;
	}
	
	private String pickRandomName(String nameListKey) {
		try {
			NamesList namesList = (NamesList)this.nameLists.get(nameListKey);
			
			// An empty list makes nextInt throw; the exception is logged and the placeholder is
			// returned as it was.
			return namesList.getName(WorldGenerator.getRandom().nextInt(namesList.size())).getName();
		} catch (Exception e) {
			logger.error("names.json structure is invalid for '{}'. Ignoring name list declarations.",nameListKey,e);
		}
		
		return "{"+nameListKey+"}";
	}
	
	public String provideUniqueName(String type) {
		String approvedName = null;
		
		int i=0;
		
		if(!this.uniqueNames.containsKey(type)) {
			this.uniqueNames.put(type,new ArrayList());
		}
		
		List list = (List)this.uniqueNames.get(type);
		
		// Makes up to 100 attempts. If every one collides with earlier names, the history for this
		// pattern is cleared and restarted with the last attempt, so that name may repeat.
		while(i++<100) {
			approvedName = provideName(type);
			
			if(!list.contains(approvedName)) {
				list.add(approvedName);
				return approvedName;
			}
		}
		
		list.clear();

		list.add(approvedName);
		
		return approvedName;
	}
	
	public String provideName(String type) {
		if(type.indexOf('|')<0 && type.indexOf('+')<0) {
			return substitutePlaceholders(type);
		} else {
			//'+' joins two parts, '|' picks one of the possible variants
			if(type.indexOf('+')>=0) {
				// Only the first two '+'-separated parts are used, each picked and expanded
				// separately. The limit -1 keeps a trailing empty part, so "{a}+" yields the name
				// from {a} followed by nothing.
				String[] variants = type.split("\\+", -1);
				StringBuilder composite = new StringBuilder();
				
				composite.append(pickVariant(variants[0]));
				composite.append(pickVariant(variants[1]));
				
				return composite.toString();
			} else {
				return pickVariant(type);
			}
		}
	}

	@Override
	public String provideNameForGender(int gender) {
		String nameKey = null;
		
		// A gender with no mapped list gives an empty string.
		return (nameKey=(String)this.genderNameKeys.get(gender))==null?"":this.pickRandomName(nameKey);
	}

	@Override
	public String getNPCNameFilter() {
		// Matches three or more characters drawn from digits, ASCII letters, quotes, |, +, braces,
		// whitespace and underscore.
		return "[0-9A-Za-z\\\"\\'\\|\\+\\{\\}\\s\\_]{3,}";
	}

	@Override
	public String getNPCNameFilterDescription() {
		return "Name must consist of alpha numeric characters,_,\',\",-,{,} (name list signifiers),| (delimitter for multiple name variants),+ (delimitter for multiple name variants),whitespace and must also be longer than 2 characters.";
	}
}
