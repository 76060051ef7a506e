/*
 * Builds spawn-point placeables for generated town NPCs by copying the NPC definition of the
 * inherited template. Each copy gets a new id, name, appearance, inventory and behavior and is
 * passed to the inherited addSpawnPoint. The guard builders swallow any exception and return null.
 * The vendor and dialogue overloads pick one of four professions from the world generator's random
 * source and delegate to the overloads that take a profession.
 */
package net.elvolin.state.character.procedural;

import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultProceduralNonPlayerCharacter extends ProceduralNonPlayerCharacter {

	public DefaultProceduralNonPlayerCharacter(JSONObject def) {
		super(def);
	}

	public Placeable makeStationaryTownGuard(String spawnerId, int orientation, int farmerappnum,
			String farmerattetar, Point point, String idBase) {

		try {
			new JSONObject(WorldGenerator.getNpcDefinitions().getNpcDef(template).toString());
			
			JSONObject statIncrements = new JSONObject();
			
			JSONObject farmerDefReplace;
			
			(farmerDefReplace = new JSONObject(WorldGenerator.getNpcDefinitions().getNpcDef(template).toString())).remove("appearances");		
			farmerDefReplace.put("id", spawnerId);
			
			// The name provider supplies a unique name for the given attribute string.
			String newGeneratedName = WorldGenerator.getNameProvider().provideUniqueName(farmerattetar);
			
			farmerDefReplace.put("name", newGeneratedName);			
			// props is replaced with an empty object, discarding any props the template definition
			// carried.
			farmerDefReplace.put("props", statIncrements);
			farmerDefReplace.put("appearances", getAppearance(farmerappnum));
			farmerDefReplace.put("inventory", getInventory("guard"));
			farmerDefReplace.put("behavior", getBehavior("guardBase"));
			farmerDefReplace.put("orientation", orientation);
	
			return addSpawnPoint(spawnerId, farmerDefReplace, 30, 0, 1, point, idBase);
		} catch (Exception e) {
			// noop
		}

		return null;
	}
	
	public Placeable makePatrollingTownGuards(int[] farmerappnums, String[] farmerAttrArray, Point point, String idBase) {
		try{
			JSONObject farmerDefReplace = null;
			// These arrays run in parallel, with index i holding guard i's spawner id, definition
			// and weight. A farmerAttrArray shorter than farmerappnums throws inside the loop,
			// which ends up returning null.
			JSONObject[] npcs = new JSONObject[farmerappnums.length];
			String[] spawnerIds = new String[farmerappnums.length];
			double[] weights = new double[farmerappnums.length];
			
			for(int i = 0; i < farmerappnums.length; i++){											
													
				JSONArray behavior = getBehavior("patrollingGuardBase");				

				// Ids are built as idBase + ".GUARD." + i, so a base of X gives X.GUARD.0,
				// X.GUARD.1 and so on.
				spawnerIds[i] = idBase + ".GUARD." + i;
				// Every guard gets an equal weight, so with three guards each has 1/3 and the
				// weights sum to about 1.
				weights[i] = 1d / farmerappnums.length;
				
				(npcs[i] = new JSONObject(WorldGenerator.getNpcDefinitions().getNpcDef(template).toString())).remove("appearances");
				npcs[i].put("id", spawnerIds[i]);
				// Only the patrolling guards set ignoreLongUpdateMode; the stationary guard leaves
				// the template's value unchanged.
				npcs[i].put("ignoreLongUpdateMode", true);
				
				String newPatrollingGuardName = WorldGenerator.getNameProvider().provideUniqueName(farmerAttrArray[i]);
				
				npcs[i].put("name", newPatrollingGuardName);			
				npcs[i].put("appearances", getAppearance(farmerappnums[i]));
				npcs[i].put("inventory", getInventory("guard"));
				npcs[i].put("behavior", behavior);
				
			}
						
			return addSpawnPoint(spawnerIds, npcs, weights, 30, 0, farmerappnums.length, point, idBase);

		}
		catch(Exception e){
			// noop
		}
		
		return null;
	}
	
	public Placeable makeVendor(String spawnerid, String vendName, int orientation, String nameTag, int vendorVariation, Point point, String idBase) {
		// nextInt(4) picks one of the four professions with equal chance on each call.
		String[] professions = {"farmer","smith","miner","woodsman"};	
		return makeVendor(spawnerid, vendName, orientation, nameTag, professions[WorldGenerator.getRandom().nextInt(professions.length)], vendorVariation, point, idBase);
	}
	
	public Placeable makeDialogue(String spawnerid, String vendName, int orientation, String nameTag, int vendorVariation, Point point, String idBase) {
			// The profession is picked the same way as for vendors, one of four with equal chance.
			String[] professions = {"farmer","smith","miner","woodsman"};
			return makeDialogue(spawnerid, vendName, orientation, nameTag, professions[WorldGenerator.getRandom().nextInt(professions.length)], vendorVariation, point, idBase);
	}
}
