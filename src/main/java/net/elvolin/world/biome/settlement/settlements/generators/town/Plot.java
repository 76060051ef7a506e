/*
 * Abstract base for a town plot. It parses a JSON plot config into placeables, points of interest,
 * a fence, terrain alterations and non-player characters, and assignPlot turns them into output
 * for one placed plot. Parsing runs from the constructor through the overridable fromJSONObject,
 * so a subclass can adjust the config first, and its constructor can then replace the parsed
 * lists. assignPlot records the town identity and writes the plot descriptor. Each part then adds
 * entries to the shared placeables array or edits the shared terrain array, positioned by the
 * actual rectangle and the world side.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Dimension;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Rect;
import net.elvolin.state.character.procedural.ProceduralNonPlayerCharacter;
import net.elvolin.util.FastMath;
import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;
import net.elvolin.world.biome.settlement.settlements.generators.town.plot.helper.Fence;
import net.elvolin.world.biome.settlement.settlements.generators.town.plot.helper.TerrainAlteration;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Plot implements JSONObjectSerializable {
	
	protected static final int     X       = 0,
				  				   Y       = 1;
	
	protected double percentage;
	
	protected int limit;
	
	protected Dimension dimension;
	
	protected List<Placeable>      placeables;
	
	protected List<NamedLocation>  pointsOfInterest;
	
	protected Fence 			   fence;
	
	protected List<TerrainAlteration>
								   terrainAlterations;
	
	protected JSONArray   		   postProcessors;
	
	protected List<ProceduralNonPlayerCharacter>
		                           nonPlayerCharacters;
	
	private String townName,
				   townId;
	
	/**
	 * Any exception from parsing is caught and dropped, so a config without "percentage" leaves
	 * every other field at its Java default: null lists, zero limit and null dimension. Subclass
	 * overrides of fromJSONObject run here, before the subclass constructor body.
	 */
	public Plot(JSONObject config) {
		try { fromJSONObject(config); } catch(Exception e) {}
	}
	
	public abstract String getRuntimeType();
	
	public String getTownName() {
		return townName;
	}
	
	public String getTownId() {
		return townId;
	}
	
	public Rect getTownBounds() {
		return null;
	}
	
	public String getName() {
		return "";
	}
	
	public double getPercentage() {
		return percentage;
	}
	
	public int getLimit() {
		return limit;
	}
	
	public Dimension getDimension() {
		return dimension;
	}
	
	public JSONObject assignPlot(
		String 	  plotId,
		String    townId,
		String    townName,
		Rect      bounds,
		JSONArray placeablesOut,
		JSONArray rolesOut,
		JSONArray postProcessorsOut,
		byte[]    splatMap,
		short[]   terrain,
		int       side, 
		Rect      actual,
		Rect      logical
	) {
		JSONObject out   = new JSONObject(),
				   props = new JSONObject();
		
		// The town identity is stored before getName is called below, so subclass names built from
		// getTownName use this town.
		this.townId   = townId;
		this.townName = townName;
		
		out.put("iClass", getRuntimeType());
		out.put("props",  props);
		
		props.put("id",                plotId);
		props.put("name",              getName());
		
		props.put("actualDimensions",  actual.toJSONObject());
		props.put("logicalDimensions", logical.toJSONObject());
		
		// Placeables, the fence and NPCs append to the same placeablesOut array in that order,
		// while terrain alterations write into the terrain array in place.
		if(placeables != null) {
			for(int i = 0; i < placeables.size(); i++) {
				placeables.get(i).process(placeablesOut, actual, side);
			}
		}
		
		if(pointsOfInterest != null) {
			JSONArray poisOut = new JSONArray();
			
			// Each point is rebuilt from its JSON form before it is shifted. For example, a point
			// at (4, 8) in a plot whose actual position is (100, 40) becomes (104, 48), then
			// FastMath.wrap applies the world side.
			for(NamedLocation nlo: pointsOfInterest) {
				NamedLocation nl;
				
				(nl = new NamedLocation(nlo.toJSONObject())).getLocation().setLocation(
					FastMath.wrap(nl.getLocation().getLocation().add(actual.getPosition()), side)
				);
				
				poisOut.put(nl.toJSONObject());
				
				// The same array is put again on each pass, so the key ends up holding every
				// point, and an empty list adds no key.
				props.put("pointsOfInterest", poisOut);
			}
		}
		
		if(fence != null) {
			fence.process(placeablesOut, actual, side);
		}
		
		if(terrainAlterations != null) {
			for(TerrainAlteration alteration: terrainAlterations) {
				alteration.process(terrain, actual, side);
			}
		}
		
		if(nonPlayerCharacters != null) {
			for(ProceduralNonPlayerCharacter npc: nonPlayerCharacters) {
				npc.process(placeablesOut, actual, side);
			}
		}
		
		// Post-processor entries are appended unchanged to the caller's array.
		if(postProcessors != null) {
			for(int i = 0; i < postProcessors.length(); i++) {
				postProcessorsOut.put(postProcessors.get(i));
			}
		}
		
		return out;
	}
	
	protected JSONObject generateInstanceTemplate(
		String    buildingId,
		String    instanceId,
		JSONArray effects
	) {
		return new JSONObject();
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		// percentage is the only key read without a presence check, and getDouble throws if it is
		// absent.
		percentage = json.getDouble("percentage");
		
		// Only presence is checked for these two keys, while the keys below also treat an explicit
		// JSON null as absent.
		JSONArray _placeables          = json.has("placeables")           ? json.getJSONArray("placeables") : null,
				  _pointsOfInterest    = json.has("pointsOfInterest")     ? json.getJSONArray("pointsOfInterest") : null;
		
		if(_placeables != null) {
			placeables = new ArrayList<Placeable>();
			
			for(int i = 0; i < _placeables.length(); i++) {
				placeables.add(new Placeable(_placeables.getJSONObject(i)));
			}
		} else {
			placeables = null;
		}
		
		if(_pointsOfInterest != null) {
			pointsOfInterest = new ArrayList<NamedLocation>();
			
			for(int i = 0; i < _pointsOfInterest.length(); i++) {
				pointsOfInterest.add(new NamedLocation(_pointsOfInterest.getJSONObject(i)));
			}
		} else {
			pointsOfInterest = null;
		}
		
		// Missing or null values fall back to limit 0, a 1 by 1 dimension, and null for the fence,
		// terrain alterations and NPCs, which assignPlot then skips.
		if(json.has("limit") && !json.isNull("limit")) {
			limit = json.getInt("limit");
		} else {
			limit = 0;
		}
		
		if(json.has("dimension") && !json.isNull("dimension")) {
			dimension = new Dimension(json.getJSONObject("dimension"));
		} else {
			dimension = new Dimension(1, 1);
		}
		
		if(json.has("fence") && !json.isNull("fence")) {
			fence = new Fence(json.getJSONObject("fence"));
		} else {
			fence = null;
		}
		
		if(json.has("terrainAlteration") && !json.isNull("terrainAlteration")) {
			JSONArray alterations = json.getJSONArray("terrainAlteration");
			
			terrainAlterations = new ArrayList<TerrainAlteration>();
			
			for(int i = 0; i < alterations.length(); i++) {
				terrainAlterations.add(new TerrainAlteration(alterations.getJSONObject(i)));
			}
		} else {
			terrainAlterations = null;
		}
		
		if(json.has("nonPlayerCharacters") && !json.isNull("nonPlayerCharacters")) {
			JSONArray npcs = json.getJSONArray("nonPlayerCharacters");
			
			nonPlayerCharacters = new ArrayList<ProceduralNonPlayerCharacter>();
			
			for(int i = 0; i < npcs.length(); i++) {
				nonPlayerCharacters.add(new ProceduralNonPlayerCharacter(npcs.getJSONObject(i)));
			}
		} else {
			nonPlayerCharacters = null;
		}
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}
}
