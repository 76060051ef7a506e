/*
 * Generates settlements for this biome during world generation and prepares the saved ones when
 * the world loads. fromJSONObject reads the filtered biome ids and builds the settlement
 * generators by class name. postProcess runs each generator, collects what they produce and writes
 * the settlement, NPC and vendor files. init reloads settlements.json, hands each entry's
 * placeables to the cache, and builds its post-processors. It runs those processors only after
 * every entry is read, then rewrites the file without those keys. While the game runs, location
 * text and visit metrics come from the world's settlements.
 */
package net.elvolin.world.biome.settlement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.Biome;
import net.elvolin.world.biome.settlement.post.SettlementPostProcessor;
import net.elvolin.world.biome.settlement.settlements.Settlement;
import net.elvolin.world.biome.settlement.settlements.generators.SettlementGenerator;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettlementBiome extends Biome {
	
	private static Logger logger = LoggerFactory.getLogger(SettlementBiome.class);
	
	/**
	 * Kept in a TreeSet, so generators run in their natural ordering and two that compare as equal
	 * are kept only once.
	 */
	private SortedSet generators;
	
	/**
	 * Biome ids handed to every generator; the last slot always holds this biome's own id.
	 */
	private byte[] filteredBiomeIds;
	
	/**
	 * Collects the output of every generator across calls to postProcess and is never cleared
	 * here, so a second call would write the earlier settlements again.
	 */
	private JSONArray generatedSettlements = new JSONArray();
	
	public SettlementBiome(JSONObject jsonDefinition) {
		super(jsonDefinition);
	}
	
	public void postProcess(Random rand, int size, float[] map,
			byte[] biomeMap, byte[] waterMap, short[] heightMap) {
    	for(Iterator it=generators.iterator(); it.hasNext();) {
    		SettlementGenerator generator = (SettlementGenerator)it.next();
    		
    		// A JSONException from one generator is logged and the loop goes on with the next,
    		// keeping whatever earlier generators produced.
    		try {
    			JSONArray ret = generator.makeSettlements(
					getId(), rand, size, biomeMap, waterMap, heightMap, filteredBiomeIds
				);
 
    			for(int i=0; i<ret.length(); i++) {
    				generatedSettlements.put(ret.get(i));
    			}
    		}
    		catch(JSONException e) {
    			logger.error("Error occurred while making settlements using settlement generator {}.", generator.getClass().getCanonicalName(), e);
    		}
    	}
    	
    	// settlementsCache.json and settlements.json receive the same array; init later rewrites
    	// only settlements.json, so the cache keeps the placeables and postProcessors keys.
    	try {
    		FileUtils.writeJSON(WorldGenerator.getEtcPath() + "settlementsCache.json", generatedSettlements, true);
    		FileUtils.writeJSON(WorldGenerator.getEtcPath() + "settlements.json", generatedSettlements, true);
    		FileUtils.writeJSON(WorldGenerator.getEtcPath() + "npcs.json", WorldGenerator.getNpcDefinitions().toJSONArray(), true);
    		FileUtils.writeJSON(WorldGenerator.getEtcPath() + "vendorCache.json", WorldGenerator.getVendorCache().toJSONObject(), true);
    	}
    	catch(JSONException e) {
    		logger.error("Error occurred while making settlements.", e);
    	}	 	
	}
	
	public JSONObject getLocationText(Point loc) {
		return State.instance().getWorld().getSettlements().getLocationText(loc);
	}
	
	public void init(Terrain terrain, PlaceableItemCache placeableCache) {
		super.init(terrain, placeableCache);
				
		JSONArray settlements = FileUtils.getJSONArray(WorldGenerator.getEtcPath() + "settlements.json");
		
		// Gathered from all entries first and run only after the loop, so each processor runs once
		// every entry has been loaded and stripped.
		List postProcessors = new ArrayList();
		
		// Built from the raw array before the loop removes any keys.
		Settlements loadedSettlements = new Settlements(settlements);
		
		for(int i=0; i<settlements.length(); i++) {			
			try {
				JSONObject settlement = settlements.getJSONObject(i);
				
				JSONObject props = settlement.getJSONObject("props");
				
				// Placeables and post-processor definitions are removed once consumed, so the file
				// rewritten at the end no longer carries them and a later init does not process
				// them again.
				if(props.has("placeables")) {
					placeableCache.processPlaceables(props.getJSONArray("placeables"));
					
					props.remove("placeables");
				}
				
				if(props.has("postProcessors")) {
					JSONArray postProcs = props.getJSONArray("postProcessors");
					
					List entryProcessors = new ArrayList();
					
					for(int j=0; j<postProcs.length(); j++) {
						entryProcessors.add(State.<SettlementPostProcessor>makeObjectFromJSONDefinition(postProcs.getJSONObject(j)));
					}
					
					props.remove("postProcessors");
					
					postProcessors.addAll(entryProcessors);
				}
			}
			catch(Exception e) {
				logger.error("Error occurred while loading settlement entry {}.", i, e);
			}
		}
		
		// Processors run in entry order, and in listed order within each entry.
		for(Iterator it=postProcessors.iterator(); it.hasNext();) {
			((SettlementPostProcessor)it.next()).process(loadedSettlements, terrain, placeableCache);
		}
		
		FileUtils.writeJSON(WorldGenerator.getEtcPath() + "settlements.json", settlements, true);
	}
	
	public void handlePlayerMovement(PlayerCharacter player, Point zone) {
		Settlements settlements = State.instance().getWorld().getSettlements();
		
		Settlement settlementDef = settlements.getSettlementAt(zone);
		
		// Only zones inside a settlement count; the metric is reported with that settlement's id.
		if(settlementDef!=null) {
			player.getMetricsManager().handleMetricUpdate(
				"CORE.METRIC.SETTLEMENT.VISITED", settlementDef.getId()
			);
		}
	}
	
	public void fromJSONObject(JSONObject jsonDefinition) {
		super.fromJSONObject(jsonDefinition);

		JSONObject implJSON = jsonDefinition.getJSONObject("impl");

		JSONObject argsJSON = implJSON.getJSONObject("args");

		JSONArray filteredBiomesJSON = argsJSON.getJSONArray("filteredBiomes");
		JSONArray settlementGeneratorsJSON = argsJSON.getJSONArray("settlements");
		
		// One extra slot holds this biome's id, e.g. filteredBiomes [3, 5] gives {3, 5, id}; each
		// value is cast to byte, so ids outside -128..127 wrap.
		filteredBiomeIds = new byte[filteredBiomesJSON.length()+1];
		
		for(int i=0;i<filteredBiomesJSON.length(); i++) {
			filteredBiomeIds[i] = (byte)(filteredBiomesJSON.getInt(i));
		}
		
		filteredBiomeIds[filteredBiomesJSON.length()] = getId();
		
		generators = new TreeSet();
		
		// Each generator is loaded by class name and built through its public constructor that
		// takes the "args" object; one that fails is logged and left out.
		for(int i=0; i<settlementGeneratorsJSON.length(); i++) {
			JSONObject generatorJSON = settlementGeneratorsJSON.getJSONObject(i);

			try {
				generators.add(
					(SettlementGenerator)SettlementBiome.class.getClassLoader().loadClass(
						generatorJSON.getString("class")
					).getConstructor(
						new Class[] { JSONObject.class }
					).newInstance(
						new Object[] { generatorJSON.getJSONObject("args") }
					));
			}
			catch(Exception e) {
				logger.error("Error occurred while instantiating settlement generator {}.", generatorJSON.getString("class"), e);
			}			
		}
	}
}
