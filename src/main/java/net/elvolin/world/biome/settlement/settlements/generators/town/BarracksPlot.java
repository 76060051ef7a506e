package net.elvolin.world.biome.settlement.settlements.generators.town;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.elvolin.math.Location;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.character.procedural.DefaultProceduralNonPlayerCharacter;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;
import net.elvolin.world.biome.settlement.settlements.generators.town.plot.helper.TerrainAlteration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generates Barracks for towns. Includes a patrolling post-processor
 * 
 */
public class BarracksPlot extends Plot {
	/**
	 * Create a new BarracksPlot Plot
	 * 
	 * @param props
	 */
	public BarracksPlot(JSONObject props) {
		// Point-of-interest coordinates are relative to the plot, so they shift with wherever the
		// plot is placed.
		super(props);
		
		pointsOfInterest=new ArrayList<NamedLocation>();
		pointsOfInterest.add(new NamedLocation(new Location(0,new Point(5,8)),"BARRACKS_ENTRANCE"));
		// The pathing post-processor refers to this entry by name as its streetAddress, so
		// renaming it here breaks that link.
		pointsOfInterest.add(new NamedLocation(new Location(0,new Point(5,12)),
				"BARRACKS_STREET_ADDRESS"));
		pointsOfInterest.add(new NamedLocation(new Location(0,new Point(8,9)),"BARRACKS_SMITHY"));
		
		terrainAlterations=new ArrayList<TerrainAlteration>();
		
		// The 121 entries form an 11 by 11 grid read row by row, one entry per tile.
		terrainAlterations.add(new TerrainAlteration(-1,new int[] {
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x83a,0x83a,0x83a,0x83a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x83a,0x83a,0x83a,0x83a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x81a,0x81a,0x81a,0x83a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x1a,0x1a,0x3a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x1a,0x1a,0x1a,0x3a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x1a,0x1a,0x3a,0x3a,
				0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a,0x3a
		}));
	}
	

	@Override
	public String getRuntimeType() {
		return "net.elvolin.world.biome.settlement.settlements.town.BarracksPlot";
	}
	
	@Override
	public void fromJSONObject(JSONObject props) {
		// Every placeable must be in props before super.fromJSONObject runs, because the
		// superclass reads them from props; moving that call above this code would drop all four.
		JSONArray placeables=new JSONArray();
		
		JSONObject pl1=new JSONObject();
		JSONObject pl2=new JSONObject();
		JSONObject pl3=new JSONObject();
		JSONObject pl4=new JSONObject();
		
		// This always replaces any "placeables" array the caller passed in.
		props.put("placeables",placeables);
		placeables.put(pl1);
		placeables.put(pl2);
		placeables.put(pl3);
		placeables.put(pl4);
		
		pl1.put("placeable","LIGHT.STREETLAMP");
		pl1.put("state","yellow");
		pl1.put("loc",new Point(0,8).toJSONObject());
		
		pl2.put("placeable","LIGHT.STREETLAMP");
		pl2.put("state","yellow");
		pl2.put("loc",new Point(10,8).toJSONObject());
		
		pl3.put("placeable","CRAFT.ANVIL");
		pl3.put("loc",new Point(8,8).toJSONObject());
		
		pl4.put("placeable","SACK.MULTIPLE");
		pl4.put("loc",new Point(1,7).toJSONObject());
		
		super.fromJSONObject(props);
	}
	
	/**
	 * Gets a friendly name for this Plot
	 * 
	 * @return
	 * 					A friendly name for this Plot
	 */
	@Override
	public String getName() {
		return WorldGenerator.getNameProvider().provideName(getTownName()+" Militia Barracks");
	}
	
	
	/**
	 * Return an array of gender codes. Gender code indices correspond to 
	 * guard index. Gender codes are 0 or 1. 
	 * 
	 * @param guardCount
	 * 					The number of guards
	 * @return
	 * 					An array of randomly generated gender codes
	 */
	public int[] getGuardGenders(int guardCount) {
		int[] genders=new int[guardCount];
		
		for(int i=0;i<genders.length;i++) {
			// nextBoolean() being true gives 0 and false gives 1, so each code is 0 or 1 with
			// equal odds.
			genders[i]=WorldGenerator.getRandom().nextBoolean()?0:1;
		}
	
		return genders;
	}
	
	/**
	 * Return an array of names for the given gender codes. Indices correspond to 
	 * guard index.
	 * 
	 * @param genders
	 * 					An array of generated gender codes
	 * @return
	 * 					An array of names matching the provided gender codes
	 */
	public String[] getGuardNames(int[] genders) {
		String[] names=new String[genders.length];
	
		for(int i=0;i<names.length;i++) {
			// Gender 0 gives "Guard {GAULISH_NAME}" and any other value gives "Guard
			// {GAULISH_FEMALE_NAME}"; the braces are left for a later name substitution.
			names[i]="Guard {GAULISH_"+(genders[i]==0?"":"FEMALE_")+"NAME}";
		}
		
		return names;
	}


	/**
	 * Build and return a JSONArray containing five path entries, each with a
	 * randomly chosen type of 0 or 1. The count argument is not used.
	 * 
	 * <pre> 
	 * [{
	 * 	"type":0
	 * },
	 *  ...
	 * ]
	 * </pre>
	 * 
	 * @param count
	 * 				requested number of entries
	 * 
	 * @return
	 * 				JSONArray of path entries
	 */
	private static JSONArray makeTypeEntries(int count) {
		JSONArray types=new JSONArray();
		
		JSONObject type;
		
		// The loop always runs five times whatever count is, so callers get five entries even when
		// they ask for another number.
		for(int i=0;i<5;i++) {
			types.put(type=new JSONObject());
			
			try {
				type.put("type",WorldGenerator.getRandom().nextBoolean()?0:1);
			} catch(Exception e) {
			}
		}
		
		return types;
	}
	
	
	/**
	 * Assign Plot details to a given Tile within a Settlement
	 * 
	 * Creates five Guards, sets up their patrolling post-processor, and adds them to (npcIds)
	 * 
	 * @param plotId
	 * 					This Plot's id.
	 * @param settlementId
	 * 					The containing Settlement's id.
	 * @param townName
	 * 					The containing Town's name. 
	 * @param tileRect
	 * 					A Rect describing how big this Plot's Tile is
	 * @param placeables
	 * 					This Plot's placeables.
	 * @param npcIds
	 * 					This Plot's npcIds.
	 * @param postProcessors
	 * 					This Plot's postProcessors.
	 * @param terrain
	 * 					This Plot's underlying terrain
	 * @param objects
	 * 					This Plot's objects
	 * @param boundaryFlags
	 * 					Boundary flags for this Plot
	 * @param plotBoundary
	 * 					Plot's bounding rect
	 * @param tileBoundary
	 * 					Tile's bounding rect
	 * 
	 * @return
	 * 					The properties of this Plot
	 */
	@Override
	public JSONObject assignPlot(String plotId,String settlementId, String townName, Rect tileRect,
			JSONArray placeables,JSONArray npcIds,JSONArray postProcessors,byte[] terrain,short[] objects,int boundaryFlags,
			Rect plotBoundary, Rect tileBoundary) {
		JSONObject pathingPostProcessor;
		
		JSONObject ppProps;
		
		Placeable pathingNpcPlaceable;
		
		JSONArray logisticIds;
		
		// The superclass builds the returned props and processes the shared placeables first;
		// guards and the barracks building are added after it.
		JSONObject props=super.assignPlot(plotId,settlementId,townName,tileRect,
				placeables,npcIds,postProcessors,terrain,objects,boundaryFlags,plotBoundary,tileBoundary);
		
		// This count must match the five path types built below so that each guard gets a path
		// entry.
		int mc=5;
		
		int[] genders=getGuardGenders(mc);
		String[] names=getGuardNames(genders);
		
		JSONArray types=makeTypeEntries(5);
		
		Point spawnLoc=new Point(5,9);
		
			// If makePatrollingTownGuards returns null, no guards, pathing post-processor or npc
			// ids are added for this plot.
			if((pathingNpcPlaceable=((DefaultProceduralNonPlayerCharacter)WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc(
					"genericNpc")).makePatrollingTownGuards(genders,names,spawnLoc,settlementId))!=null) {
				try {
					// The post-processor goes into postProcessors before its props are filled in;
					// if a put fails partway, a partly filled entry stays in the list.
					postProcessors.put(pathingPostProcessor=new JSONObject());
					pathingPostProcessor.put("iClass","net.elvolin.world.biome.settlement.post.TownPathingPostProcessor");
					pathingPostProcessor.put("props",ppProps=new JSONObject());
					ppProps.put("settlementId",settlementId);
					ppProps.put("plotId",plotId);
					ppProps.put("spawnLoc",new Point(5,9).toJSONObject());
					ppProps.put("streetAddress","BARRACKS_STREET_ADDRESS");
					
					ppProps.put("npcIds",logisticIds=collectNpcIds(pathingNpcPlaceable));
					
					ppProps.put("paths",types);
					
					// Patrolling guard ids are added to npcIds before the building is made, so the
					// instance template gets them in npcIdList.
					for(int i=0;i<logisticIds.length();i++) {
						npcIds.put(logisticIds.getString(i));
					}
				} catch(Exception e) {
					;
				}

				pathingNpcPlaceable.process(placeables,plotBoundary,boundaryFlags);
			}
	
		// This must run after the guards, because generateInstanceTemplate both reads npcIds and
		// appends the interior NPC ids to it.
		new Placeable(
				"BARRACKS",
				new int[] {1,-2},
				generateInstanceTemplate(settlementId,plotId,npcIds)
			).process(placeables,plotBoundary,boundaryFlags);
		
		return props;
	}

	@Override
	protected JSONObject generateInstanceTemplate(String settlementId, String plotId, JSONArray npcIdList) {
		JSONObject instanceTemplate=super.generateInstanceTemplate(settlementId, plotId, npcIdList);
		
		// The trigger id and the copied directory name both use "BARRACKS_" plus plotId, so each
		// barracks plot gets its own interior copy.
		instanceTemplate.put("instanceTriggerTemplateId","BARRACKS_"+plotId);
		
		try {
			String instanceTemplatePath=WorldGenerator.getEtcPath()+"instanceTemplates/BARRACKS_"+plotId;
			
			// The shared BARRACKS template directory is copied first, and the copy's instance.json
			// is then edited, so the shared template itself is never changed.
			FileUtils.copyFile(
					new File(FileUtils.getActualPath(WorldGenerator.getEtcPath()+"instanceTemplates/BARRACKS")),
					new File(FileUtils.getActualPath(instanceTemplatePath)));
			
			JSONObject instance=FileUtils.getJSONObject(instanceTemplatePath+"/instance.json");
			
			JSONArray placeables=new JSONArray();
			
			// Any placeables already in the copied instance.json are replaced by the NPCs built
			// below.
			instance.put("placeables",placeables);
		
			// plotId is passed as the settlementId parameter, so NPC ids take the form plotId plus
			// key, for example "p1.RECEPTION".
			makeGuard(
				plotId,
				".RECEPTION",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				2,
				new Point(7,127),
				npcIdList
			).process(placeables);
			
			makeGuard(
				plotId,
				".GUARD.1",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				2,
				new Point(14,96),
				npcIdList
			).process(placeables);
			
			makeGuard(
				plotId,
				".GUARD.2",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				2,
				new Point(18,101),
				npcIdList
			).process(placeables);
			
			makeGuard(
				plotId,
				".GUARD.ILL",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				2,
				new Point(24,101),
				npcIdList
			).process(placeables);
			
			makeCaptain(
				plotId,
				".CAPTAIN.ILL",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				2,
				new Point(24,89),
				npcIdList
			).process(placeables);

			makeChef(
				plotId,
				".CHEF",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				0,
				new Point(24,126),
				npcIdList
			).process(placeables);

			makeCaptain(
				plotId,
				".HUNGRY",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				3,
				new Point(24,4),
				npcIdList
			).process(placeables);
			
			makeGuard(
				plotId,
				".BASEMENT.DESK",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				3,
				new Point(7,32),
				npcIdList
			).process(placeables);
			
			// quest givers

			makeGuard(
				plotId,
				".QUEST.GUARD",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				1,
				new Point(5,47),
				npcIdList
			).process(placeables);
			
			makeCaptain(
				plotId,
				".QUEST.CAPTAIN",
				WorldGenerator.getRandom().nextBoolean()?0:1,
				3,
				new Point(10,47),
				npcIdList
			).process(placeables);
			
			// Only an IOException is caught here; if one happens, the template still comes back
			// with its trigger id but the interior file may be missing or unedited.
			FileUtils.writeJSON(instanceTemplatePath+"/instance.json",instance,true);
		} catch (IOException e) {
			
		}
		
		return instanceTemplate;
	}
	
	public Placeable makeChef(String settlementId, String chefKey, int gender, int level, Point spawnLoc, JSONArray npcIds) {
		// The id is put in npcIds before the NPC is made, so it is listed even if make fails.
		npcIds.put(settlementId+chefKey);
		
		return WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc(
				"genericNpc").make(
						settlementId+chefKey,
						gender,
						"Chef {GAULISH_"+(gender==0?"":"FEMALE_")+"NAME}",
						null,
						100,
						"chef",
						"barracksChef",
						level,
						spawnLoc,
						getTownId());
	}
	
	public Placeable makeGuard(String settlementId, String guardKey, int gender, int level, Point spawnLoc, JSONArray npcIds) {
		npcIds.put(settlementId+guardKey);
		
		return WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc(
				"genericNpc").make(
						settlementId+guardKey,
						gender,
						"Guard {GAULISH_"+(gender==0?"":"FEMALE_")+"NAME}",
						null,
						100,
						"guard",
						"docile",
						level,
						spawnLoc,
						getTownId());
	}
	
	public Placeable makeCaptain(String settlementId, String captainKey, int gender, int level, Point spawnLoc, JSONArray npcIds) {
		npcIds.put(settlementId+captainKey);
		
		return WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc(
				"genericNpc").make(
						settlementId+captainKey,
						gender,
						"Captain {GAULISH_"+(gender==0?"":"FEMALE_")+"NAME}",
						null,
						100,
						"guardCaptain",
						"docile",
						level,
						spawnLoc,
						getTownId());
	}
	
	
	/**
	 * Entries without an "id" stop collection at that point; the ids gathered so far are still
	 * returned.
	 */
	private static JSONArray collectNpcIds(Placeable pathingNpcPlaceable) {
		JSONArray npcIds=new JSONArray();
		
		try {
			JSONArray npcs=pathingNpcPlaceable.getUserDefinedData().getJSONArray("npcs");
			
			for(int i=0;i<npcs.length();i++) {
				npcIds.put(npcs.getJSONObject(i).getString("id"));
			}
		} catch (Exception e) {
		}
		
		return npcIds;
	}
}
