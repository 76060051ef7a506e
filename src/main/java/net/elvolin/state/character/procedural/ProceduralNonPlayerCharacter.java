/*
 * Turns one NPC template plus weighted appearance sets and keyed behavior and inventory sets into
 * concrete NPC definitions, each wrapped in an "NPC.SPAWN" Placeable. Each make method deep-copies
 * the template definition from WorldGenerator, replaces its appearance, inventory and behavior
 * with picked entries and a unique name, then hands it to addSpawnPoint, which registers it under
 * the new id and builds the spawn value. fromJSONObject, run by the constructor, must fill the
 * sets first because every getter reads them. Any exception inside a make method makes it return
 * null.
 */
package net.elvolin.state.character.procedural;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProceduralNonPlayerCharacter implements JSONObjectSerializable {
	
	/**
	 * Entries carry "chance", optional "gender", "spriteDef", "layers" and optional "alpha";
	 * getAppearance picks one by cumulative chance.
	 */
	private JSONArray  appearanceSets;
	/**
	 * Keyed by behavior id, each value an array; getBehavior falls back to a random key.
	 */
	private JSONObject behaviorSets;
	private JSONObject inventorySets;
	
	/**
	 * Key looked up in WorldGenerator's NPC definitions to get the base definition that every make
	 * method copies.
	 */
	String               template;
	
	/**
	 * A missing key stops fromJSONObject at that point, so fields after it stay null, and later
	 * make calls fail inside their try blocks and return null.
	 */
	public ProceduralNonPlayerCharacter(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch(JSONException jsone) {
			
		}
	}
	
	/**
	 * Builds a docile NPC whose props carry "repair": true; the settlement id goes only into the
	 * spawn point, not into the definition.
	 */
	public Placeable makeRepair(String defId, int gender, String name, String inventoryId, int orientation, Point location, String settlementId) {
		try {
			// The toString round trip makes a deep copy, so the removes and puts below leave the
			// registered template unchanged.
			JSONObject baseDefinition=new JSONObject(WorldGenerator.getNpcDefinitions().getNpcDef(template).toString());
			JSONObject props=new JSONObject();
			
			baseDefinition.remove("appearances");
			
			baseDefinition.put("id",defId);

			baseDefinition.put("orientation",orientation);

			baseDefinition.put("name",WorldGenerator.getNameProvider().provideUniqueName(name));
			
			// props is attached while still empty; the repair flag set later still shows because
			// the definition holds this same object.
			baseDefinition.put("props",props);

			baseDefinition.put("appearances",getAppearance(gender));
			
			baseDefinition.put("inventory",getInventory(inventoryId));
			
			baseDefinition.put("behavior",getBehavior("docile"));
			
			// marks this NPC as a repair NPC
			props.put("repair",true);
			
			Placeable placeable=addSpawnPoint(defId,baseDefinition,location,settlementId);
			
			return placeable;
		} catch(Exception e) {}
		
		return null;
		
	}
	
	
	/**
	 * Null props, inventory id and behavior id make the full overload leave props out and pick a
	 * random inventory and behavior.
	 */
	public Placeable make(String defId, int gender, String name, int baseHealth, int orientation, Point location, String settlementId) {
		return make(defId,gender,name,null,baseHealth,(String)null,(String)null,orientation,location,settlementId);
	}
	
	/**
	 * Unlike the other builders, this one also strips inventory, behavior and baseHealth from the
	 * copy and writes settlementId into the definition itself.
	 */
	public Placeable make(String defId, int gender, String name, JSONObject props, int baseHealth, String inventoryId, String behaviorId, int orientation, Point location, String settlementId) {
		try {			
			JSONObject baseDefinition=new JSONObject(WorldGenerator.getNpcDefinitions().getNpcDef(template).toString());
			
			baseDefinition.remove("appearances");
			baseDefinition.remove("inventory");
			baseDefinition.remove("behavior");
			baseDefinition.remove("baseHealth");
			
			baseDefinition.put("id",defId);

			baseDefinition.put("orientation",orientation);
			
			if (props!=null) {
				baseDefinition.put("props",props);
			}
			
			if (settlementId!=null) {
				baseDefinition.put("settlementId",settlementId);
			}

			baseDefinition.put("name",WorldGenerator.getNameProvider().provideUniqueName(name));

			baseDefinition.put("appearances",getAppearance(gender));
			
			baseDefinition.put("inventory",getInventory(inventoryId));
			
			baseDefinition.put("behavior",getBehavior(behaviorId));
			
			baseDefinition.put("baseHealth",baseHealth);
			
			Placeable placeable=addSpawnPoint(
				defId,
				baseDefinition,
				location,
				settlementId
			);
			
			return placeable;
			
		} catch(Exception e) {}
		
		return null;
	}
	
	/**
	 * Registers the definition before creating the vendor-cache entry that links vendorId to
	 * defId; addSpawnPoint then registers it again under the same id.
	 */
	public Placeable makeVendor(String defId, String vendorId, int gender, String name, String inventoryId, int orientation, Point location, String settlementId) {
		try {
			
			JSONObject baseDefinition=new JSONObject(WorldGenerator.getNpcDefinitions().getNpcDef(template).toString());
			
			baseDefinition.remove("appearances");
			
			baseDefinition.put("id",defId);

			baseDefinition.put("orientation",orientation);

			baseDefinition.put("name",WorldGenerator.getNameProvider().provideUniqueName(name));

			baseDefinition.put("appearances",getAppearance(gender));
			
			baseDefinition.put("inventory",getInventory(inventoryId));
			
			baseDefinition.put("behavior",getBehavior("docile"));
			
			WorldGenerator.getNpcDefinitions().addNpcDef(defId,baseDefinition);
			
			WorldGenerator.getVendorCache().newVendor(vendorId,defId);
			
			return addSpawnPoint(
				defId,
				baseDefinition,
				location,
				settlementId
			);
			
		} catch(Exception e) {}
		
		return null;		
	}
	
	/**
	 * Same steps as makeVendor without the vendor-cache entry.
	 */
	public Placeable makeDialogue(String defId, String dialogueId, int gender, String name, String inventoryId, int orientation, Point location, String settlementId) {
		try {
			
			JSONObject baseDefinition=new JSONObject(WorldGenerator.getNpcDefinitions().getNpcDef(template).toString());
			
			baseDefinition.remove("appearances");
			
			baseDefinition.put("id",defId);

			baseDefinition.put("orientation",orientation);

			baseDefinition.put("name",WorldGenerator.getNameProvider().provideUniqueName(name));

			baseDefinition.put("appearances",getAppearance(gender));
			
			baseDefinition.put("inventory",getInventory(inventoryId));
			
			baseDefinition.put("behavior",getBehavior("docile"));
			
			WorldGenerator.getNpcDefinitions().addNpcDef(defId,baseDefinition);
			
			return addSpawnPoint(
				defId,
				baseDefinition,
				location,
				settlementId
			);
			
		} catch(Exception e) {}
		
		return null;		
	}
	
	/**
	 * A null, absent or JSON-null id falls back to a uniformly random key; an empty set has no
	 * names and throws, which the make methods turn into null.
	 */
	protected JSONArray getBehavior(String behaviorId) {
		if (behaviorId==null || !behaviorSets.has(behaviorId) || behaviorSets.isNull(behaviorId)) {
			JSONArray behaviors=behaviorSets.names();
			behaviorId=behaviors.getString(WorldGenerator.getRandom().nextInt(behaviors.length()));
		}

		return behaviorSets.getJSONArray(behaviorId);
	}
	
	/**
	 * Same fallback rule as getBehavior, applied to inventory sets.
	 */
	protected JSONArray getInventory(String inventoryId) {
		if (inventoryId==null || !inventorySets.has(inventoryId) || inventorySets.isNull(inventoryId)) {
			JSONArray inventories=inventorySets.names();
			inventoryId=inventories.getString(WorldGenerator.getRandom().nextInt(inventories.length()));
		}
		
		return inventorySets.getJSONArray(inventoryId);
	}
	
	/**
	 * Weighted pick: with chances 0.3 and 0.5 for gender 1, the sum is 0.8, and a roll of 0.5
	 * scales to 0.4; the running sum 0.3 is below it and 0.8 reaches it, so the second entry wins.
	 * Entries without "gender" count as 2, and -1 uses every entry unscaled. If no entry matches,
	 * appearance stays null and the method throws; if the chances sum below the roll, the last
	 * entry is used.
	 */
	protected JSONArray getAppearance(int gender) throws JSONException {
		JSONArray apps;
		JSONArray resultAppearances=new JSONArray();
		JSONObject appearance=null;
		JSONObject resultAppearance=new JSONObject();
		JSONObject layers=new JSONObject();
		JSONObject images=null;
		double totalChance=WorldGenerator.getRandom().nextDouble();
		double sumChance=0;
		
		if (gender==-1) {
			apps=appearanceSets;
		} else {
			double genderChance=0;
			apps=new JSONArray();
			
			for (int i=0; i<appearanceSets.length(); i++) {
				JSONObject potential=appearanceSets.getJSONObject(i);
				int g=2;
				
				if (potential.has("gender")) {
					g=potential.getInt("gender");
				}
					
				if (g==gender) {
					apps.put(potential);
					
					genderChance+=potential.getDouble("chance");
				}
			}
			
			// scale the roll to the summed chances of the matching appearances
			totalChance*=genderChance;
		}
		
		for (int i=0; i<apps.length(); i++) {
			appearance=apps.getJSONObject(i);
			
			if ((sumChance+=appearance.getDouble("chance"))>=totalChance) {
				break;
			}
		}
		
		images=appearance.getJSONObject("layers");
		
		JSONArray layerNames=images.names();
		
		// The appearance object is added before it is filled; the later puts still show because
		// the array holds the same reference.
		resultAppearances.put(resultAppearance);
		resultAppearance.put("layers",layers);
		resultAppearance.put("spriteDef",appearance.getString("spriteDef"));
		resultAppearance.put("alpha",appearance.has("alpha") ? appearance.getDouble("alpha") : 1.0D);
		
		// Each layer picks one random image, whose object maps region names to the color-map names
		// allowed for that region.
		for (int i=0; i<layerNames.length(); i++) {
			JSONObject layer=new JSONObject();
			JSONArray layerImages;
			JSONObject layerImage;
			JSONArray colorMaps=new JSONArray();
			String layerName=layerNames.getString(i);
			JSONObject layerImageSet=images.getJSONObject(layerName);
			JSONArray layerImageNames=layerImageSet.names();
			String image=layerImageNames.getString(WorldGenerator.getRandom().nextInt(layerImageNames.length()));
			layerImage=layerImageSet.getJSONObject(image);				
			layerImages=layerImage.names();
			
			String[] randomizedImages=new String[layerImages.length()];
			String primaryColorMapName=null;
			
			// shuffle the image map names into random slots
			for (int j=0; j<layerImages.length(); j++) {
				int rn=WorldGenerator.getRandom().nextInt(layerImages.length());
				
				if (randomizedImages[rn]==null) {
					randomizedImages[rn]=layerImages.getString(j);
				} else {
					j--;
				}
			}
			
			layer.put("palette",colorMaps);
			layer.put("image",image);
			
			layers.put(layerName,layer);
			
			JSONArray colorIndices;
			
			// The manifest entry for "SPRITE.<spriteDef>.<image>" under "IMG" has every dot turned
			// into a slash and ".json" appended to form the resource path.
			JSONObject spriteDef1=FileUtils.getJSONObject(FileUtils.resourceAsStream(WorldGenerator.getManifest().getManifestEntry("IMG","SPRITE."+appearance.getString("spriteDef")+"."+image).replace(".","/")+".json"));
			
			for (String imageMap : randomizedImages) {
			
				colorIndices=null;
				JSONArray ci=layerImage.getJSONArray(imageMap);
				
				JSONObject colorMapping=spriteDef1.getJSONObject("paletteRegions");
				JSONObject presetPalettes=spriteDef1.getJSONObject("presetPalettes");
				
				colorIndices=colorMapping.getJSONObject(imageMap).getJSONArray("indices");
	
				JSONArray recoloring=null;
				
				JSONArray presetColors=presetPalettes.getJSONArray(imageMap);
				String colorMapName=null;
				
				// The first region in shuffled order picks the layer's primary color map at
				// random; later regions reuse it when their list contains it and otherwise pick
				// their own at random.
				if (primaryColorMapName==null) {
					colorMapName=primaryColorMapName=ci.getString(WorldGenerator.getRandom().nextInt(ci.length()));
				} else {
					for (int c=0; c<ci.length(); c++) {
						if (primaryColorMapName.equals(ci.getString(c))) {
							colorMapName=primaryColorMapName;
						}
					}
					
					if (colorMapName==null) {
						colorMapName=ci.getString(WorldGenerator.getRandom().nextInt(ci.length()));
					}
				}
				
				String colorMappingName=colorMapName;
				
				// Only the first preset whose name matches counts; if none matches or it has no
				// "palette", this region writes nothing to the palette.
				for (int cMap=0; cMap<presetColors.length(); cMap++) {
					JSONObject cm=presetColors.getJSONObject(cMap);
					
					if (colorMappingName.equals(cm.getString("name"))) {
						if (cm.has("palette")) {
							recoloring=cm.getJSONArray("palette");
						}	
						
						break;
					}
				}
				
				// Writes each palette entry at the index listed for the region; for indices
				// [4,5,6] and a two-entry recoloring, slots 4 and 5 get entries and 6 gets null,
				// and JSONArray.put pads any gap below an index with nulls.
				if (recoloring != null) {
					for (int cMap=0; cMap<colorIndices.length(); cMap++) {
						if (recoloring.length()>cMap && !recoloring.isNull(cMap)) {		
							colorMaps.put(colorIndices.getInt(cMap),recoloring.getJSONObject(cMap));
						} else {
							colorMaps.put(colorIndices.getInt(cMap),(Object)null);
						}
					}
				}
			}
		}
			
		return resultAppearances;
	}

	
	/**
	 * Defaults: respawn rate 300, radius 0, at most one NPC.
	 */
	public Placeable addSpawnPoint(String mobId, JSONObject mobDef, Point location, String settlementId) {
		return addSpawnPoint(mobId,mobDef,300,0,1,location,settlementId);
	}
	
	/**
	 * Registers the definition first, then builds a spawn value naming that single id with chance
	 * 1 and immediate spawning.
	 */
	public Placeable addSpawnPoint(String mobId, JSONObject mobDef, int rate, int radius, int maxToSpawn, Point location, String settlementId) {
		WorldGenerator.getNpcDefinitions().addNpcDef(mobId,mobDef);
		
		JSONObject value=new JSONObject();
		JSONObject npcs=new JSONObject();
		JSONArray npcTypes=new JSONArray();
		
		npcTypes.put(npcs);
		
		npcs.put("id",mobId);
		npcs.put("chance",1);
		
		value.put("npcs",npcTypes);
		value.put("respawnRate",rate);
		value.put("respawnRadius",radius);
		value.put("respawnLimit",maxToSpawn);
		value.put("immediateSpawn",true);
		
		if (settlementId!=null) {
			value.put("settlementId",settlementId);
		}
		
		return new Placeable("NPC.SPAWN",null,new int[][] { location.toArray() },value);
	}
	
	public Placeable addSpawnPoint(String[] mobId, JSONObject[] mobDef, double[] chances, Point location, String settlementId) {
		return addSpawnPoint(mobId,mobDef,chances,300,0,1,location,settlementId);
	}
	
	/**
	 * The arrays are parallel, so mobDef and chances must be at least as long as mobId or indexing
	 * throws; an empty mobId gives an empty "npcs" array.
	 */
	public Placeable addSpawnPoint(String[] mobId, JSONObject[] mobDef, double[] chances, int rate, int radius, int maxToSpawn, Point location, String settlementId) {
		JSONObject value=new JSONObject();
		JSONArray npcTypes=new JSONArray();
		Placeable p=null;
		
		for (int i=0; i<mobId.length; i++) {
			JSONObject npcs;
			
			WorldGenerator.getNpcDefinitions().addNpcDef(mobId[i],mobDef[i]);
			
			(npcs=new JSONObject()).put("id",mobId[i]);
			
			npcs.put("chance",chances[i]);
			
			npcTypes.put(npcs);
		}
		
		value.put("npcs",npcTypes);
		value.put("respawnRate",rate);
		value.put("respawnRadius",radius);
		value.put("respawnLimit",maxToSpawn);
		value.put("immediateSpawn",true);
		
		if (settlementId!=null) {
			value.put("settlementId",settlementId);
		}
		
		p=new Placeable("NPC.SPAWN",null,new int[][] { location.toArray() },value);
		
		return p;
	}
	
	public void process(JSONArray npcsToProcess, Rect limit, int stage) {}

	protected JSONObject constructNovelNPC() {
		return null;
	}
	
	/*
	 * Serializable interface methods
	 */
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		return null;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		// Reads in this order and throws JSONException at the first missing key, leaving the
		// fields read earlier set.
		template = json.getString("template");
		
		appearanceSets = json.getJSONArray("appearanceSets");		
		behaviorSets = json.getJSONObject("behaviorSets");
		inventorySets = json.getJSONObject("inventorySets");
		
		// required key; its value is not used
		json.getJSONArray("dropSets");
	}

}
