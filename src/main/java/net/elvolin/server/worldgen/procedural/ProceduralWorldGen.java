package net.elvolin.server.worldgen.procedural;

import java.util.Random;

import net.elvolin.server.worldgen.BaseWorldGen;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.server.worldgen.ex.WorldGenerationException;
import net.elvolin.state.Manifest;
import net.elvolin.state.World;
import net.elvolin.state.character.NpcDefinitions;
import net.elvolin.state.character.advancement.Advancements;
import net.elvolin.state.character.procedural.ProceduralNpcDefinitions;
import net.elvolin.state.character.stats.ICharacterStatsSystem;
import net.elvolin.state.crafting.CraftingDisciplines;
import net.elvolin.state.deity.Deities;
import net.elvolin.state.dialogue.DialogueDefinitions;
import net.elvolin.state.item.ItemDefinitions;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.mod.Mod;
import net.elvolin.state.mod.ModCache;
import net.elvolin.state.name.ListNameProvider;
import net.elvolin.state.quest.QuestDefinitions;
import net.elvolin.state.recipe.Recipes;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.state.spell.SpellSchools;
import net.elvolin.state.vendor.VendorCache;
import net.elvolin.state.vendor.VendorDefinitions;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.world.environment.IEnvironment;
import net.elvolin.world.politics.Politics;
import net.elvolin.world.politics.map.generator.DelaunayVoronoiGenerator;
import net.elvolin.world.terrain.Terrain;
import net.elvolin.world.terrain.Tileset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The procedural world generator. BaseWorldGen writes world.cfg and the etc files named by
 * ProceduralWorldGen.json: the default world's, then this package's. generateWorld then builds
 * the overworld from the world's seed with WorldGenerator standing in for the world, which is not
 * loaded yet: a wrapping noise height map gives water, shore and grass; each biome of the
 * overworld's layers preset post-processes the maps (the SettlementBiome places its settlements)
 * and is initialised on them (the settlements' placeables and post processors); a
 * DelaunayVoronoiGenerator divides the settlements into provinces and lays the roads. terrain.dat,
 * placeableItemCache.json and politics.json are then written for World.init to load.
 */
public class ProceduralWorldGen extends BaseWorldGen {
	/** Layers of the overworld's preset that the height map gives. */
	private static final int LAYER_SAND = 1, LAYER_GRASS = 5, LAYER_WATER = 9;
	
	/** Biomes of the overworld's preset that the height map gives. */
	private static final byte BIOME_LAND = 0, BIOME_WATER = 1;
	
	/** Heights below which a tile is water, and below which land is shore. */
	private static final float WATER_LEVEL = 0.35f, SHORE_LEVEL = 0.4f;
	
	@Override
	public void generateWorld() {
		// BaseWorldGen writes world.cfg and the etc files first, and every file read below comes
		// from them.
		super.generateWorld();
		
		try {
			String etc = getEtcPath();
			Object seed = getWorldConfigProperty("seed", World.DEFAULT_SEED);
			// The same seed gives the same world only while the draws below keep their order:
			// height map first, then the biomes' post-processing, then their init.
			Random random = FastMath.randomFromSeed(seed);
			JSONArray modIds = FileUtils.getJSONArray(etc + "mods.json");
			ModCache mods = new ModCache(modIds);
			
			// From here on WorldGenerator stands in for the unloaded world; the finally block
			// resets it whether generation succeeds or fails.
			WorldGenerator.setNoState(true);
			WorldGenerator.setActiveWorldGen(this);
			WorldGenerator.setEtcPath(etc);
			WorldGenerator.setRandom(random);
			WorldGenerator.setModCache(mods);
			WorldGenerator.setManifest(new Manifest(FileUtils.getJSONObject(etc + "manifest.json")));
			WorldGenerator.setNameProvider(new ListNameProvider());
			// Environment and stats are instantiated here, while currency and tileset are passed
			// on as class names.
			WorldGenerator.setEnvironment((IEnvironment)newSubsystem(modIds, mods, "ENVIRONMENT"));
			WorldGenerator.setCharacterStatsSystem((ICharacterStatsSystem)newSubsystem(modIds, mods, "CHARACTER.STATS"));
			WorldGenerator.setCurrency(subsystem(modIds, mods, "CURRENCY"));
			WorldGenerator.setItemDefinitions(new ItemDefinitions(FileUtils.getJSONArray(etc + "items.json")));
			WorldGenerator.setNpcDefinitions(new NpcDefinitions(FileUtils.getJSONArray(etc + "npcs.json")));
			WorldGenerator.setProceduralNpcDefinitions(new ProceduralNpcDefinitions(FileUtils.getJSONObject(etc + "proceduralNpcs.json")));
			WorldGenerator.setVendorDefinitions(new VendorDefinitions(FileUtils.getJSONArray(etc + "vendors.json")));
			WorldGenerator.setVendorCache(new VendorCache(FileUtils.getJSONObject(etc + "vendorCache.json")));
			WorldGenerator.setRecipes(new Recipes(FileUtils.getJSONArray(etc + "recipes.json")));
			WorldGenerator.setAdvancements(new Advancements(FileUtils.getJSONArray(etc + "advancements.json")));
			WorldGenerator.setQuestDefinitions(new QuestDefinitions(FileUtils.getJSONObject(etc + "quests.json")));
			WorldGenerator.setDialogueDefinitions(new DialogueDefinitions(FileUtils.getJSONArray(etc + "dialogue.json")));
			WorldGenerator.setSpellSchools(new SpellSchools(FileUtils.getJSONArray(etc + "spellSchools.json")));
			WorldGenerator.setDeities(new Deities(FileUtils.getJSONArray(etc + "deities.json")));
			WorldGenerator.setCraftingDisciplines(new CraftingDisciplines(FileUtils.getJSONArray(etc + "craftingDisciplines.json")));
			
			// With no chunk.size in world.cfg, chunks are 8 tiles wide.
			Tileset tileset = new Tileset(subsystem(modIds, mods, "TILESET"), getWorldConfigProperty("chunk.size", (short)8));
			JSONObject overworld = FileUtils.getJSONObject(getInstancePath(0, "instance.json"));
			
			WorldGenerator.setTileset(tileset);
			WorldGenerator.setIndependentPreset(overworld.getString("terrain"));
			
			// Without terrain.dat the terrain is built flat at the definition's size; the maps
			// below are its own arrays, filled in place.
			Terrain terrain = new Terrain(0L, FileUtils.file(getInstancePath(0, "terrain.dat")), tileset, overworld, seed);
			
			WorldGenerator.setTerrain(terrain);
			
			int size = terrain.getSize();
			float[] map = heightMap(random, size);
			byte[] biomes = new byte[size * size];
			short[] layers = terrain.getTerrainData();
			
			for(int i = 0; i < map.length; i++) {
				// Each tile's layer word has exactly one bit set. For example, height 0.2 gives 1
				// << 9 = 512 (water), 0.37 gives 1 << 1 = 2 (sand) and 0.5 gives 1 << 5 = 32
				// (grass).
				layers[i] = (short)(1 << (map[i] < WATER_LEVEL ? LAYER_WATER : map[i] < SHORE_LEVEL ? LAYER_SAND : LAYER_GRASS));
				// Shore tiles keep the land biome; only heights below the water level become
				// water.
				biomes[i] = map[i] < WATER_LEVEL ? BIOME_WATER : BIOME_LAND;
			}
			
			// Biomes post-process in index order on shared arrays and a shared random, so each one
			// sees what the earlier ones changed.
			for(byte biome : terrain.getBiomeIndices()) {
				terrain.getBiome(biome).postProcess(random, size, map, biomes, terrain.getElevationData(), layers);
			}
			
			for(int i = 0; i < biomes.length; i++) {
				// The biome array is x-major like the height map: i / size is x and i % size is y.
				// It reaches the terrain only after every post-process has run.
				terrain.setBiomeAt(i / size, i % size, biomes[i]);
			}
			
			// Biome init runs after the final biomes are set, so placeables land on the finished
			// map.
			PlaceableItemCache placeables = new PlaceableItemCache(terrain);
			
			WorldGenerator.setPlaceableItemCache(placeables);
			
			for(byte biome : terrain.getBiomeIndices()) {
				terrain.getBiome(biome).init(terrain, placeables);
			}
			
			// Roads are routed around what is impassable.
			for(int chunk = 0; chunk < (size / tileset.getChunkSize()) * (size / tileset.getChunkSize()); chunk++) {
				terrain.getChunk(chunk).recomputeImpassabilityFlags();
			}
			
			DelaunayVoronoiGenerator politicalMap = new DelaunayVoronoiGenerator(new JSONObject());
			
			politicalMap.generate(new Settlements(FileUtils.getJSONArray(etc + "settlements.json")), size);
			
			Politics politics = new Politics(politicalMap);
			
			// Inter-town roads are laid before provincial roads, and both go into the same
			// placeable cache.
			politicalMap.makeInterTownRoads(politics, placeables, terrain);
			politicalMap.makeProvincialRoads(politics, placeables, terrain);
			
			FileUtils.writeJSON(etc + "politics.json", politics.toJSONObject(), true);
			FileUtils.writeJSON(getInstancePath(0, "placeableItemCache.json"), placeables.toJSONObject(), true);
			
			terrain.saveTerrainData();
		} catch(Exception e) {
			// Any failure, including a missing etc file or subsystem class, becomes a
			// WorldGenerationException.
			throw new WorldGenerationException(e);
		} finally {
			WorldGenerator.reset();
		}
	}
	
	/**
	 * The implementation the world's mods give the subsystem; of several, the one of the mod
	 * listed last in mods.json.
	 */
	private static String subsystem(JSONArray modIds, ModCache mods, String key) {
		// This stays null when no listed mod gives an implementation for the key.
		String impl = null;
		
		for(int i = 0; i < modIds.length(); i++) {
			// Precedence follows the order in mods.json, not the order of ModCache's list, and a
			// later match overwrites an earlier one.
			for(Mod mod : mods.listMods()) {
				if(mod.getId().equals(modIds.getString(i)) && mod.getSubsystemImpl(key) != null) {
					impl = mod.getSubsystemImpl(key);
				}
			}
		}
		
		return impl;
	}
	
	private static Object newSubsystem(JSONArray modIds, ModCache mods, String key) throws ReflectiveOperationException {
		// The implementation class needs a no-argument constructor that can be called from here.
		return ProceduralWorldGen.class.getClassLoader().loadClass(subsystem(modIds, mods, key)).getDeclaredConstructor().newInstance();
	}
	
	/**
	 * Heights in [0, 1) per tile, x-major: octaves of value noise, each a lattice of random values
	 * blended smoothly between its points, with half the cell size and half the weight of the one
	 * before. The lattices wrap, as the world does.
	 */
	private static float[] heightMap(Random random, int size) {
		float[] map = new float[size * size];
		float total = 0;
		float weight = 1;
		
		// Octave cells start at size / 4 and halve down to 4. For size 256 that is 64, 32, 16, 8
		// and 4, with weights 1 to 0.0625 adding up to 1.9375. A size below 16 runs no octave and
		// leaves total at 0.
		for(int cell = size / 4; cell >= 4; cell /= 2, weight /= 2) {
			// The lattice lines up with the tiles, and wraps cleanly, only when size is a multiple
			// of cell.
			int cells = size / cell;
			float[] lattice = new float[cells * cells];
			
			for(int i = 0; i < lattice.length; i++) {
				lattice[i] = random.nextFloat();
			}
			
			for(int x = 0; x < size; x++) {
				float px = (float)x * cells / size;
				// px lies in [0, cells). At the last cell x1 wraps to 0, so the east edge blends
				// into the west edge.
				int x0 = (int)px, x1 = (x0 + 1) % cells;
				float fx = smooth(px - x0);
				
				for(int y = 0; y < size; y++) {
					float py = (float)y * cells / size;
					int y0 = (int)py, y1 = (y0 + 1) % cells;
					float fy = smooth(py - y0);
					
					// top blends along x on lattice row y0, and bottom blends along x on row y1.
					float top = lattice[x0 * cells + y0] + (lattice[x1 * cells + y0] - lattice[x0 * cells + y0]) * fx;
					float bottom = lattice[x0 * cells + y1] + (lattice[x1 * cells + y1] - lattice[x0 * cells + y1]) * fx;
					
					map[x * size + y] += weight * (top + (bottom - top) * fy);
				}
			}
			
			total += weight;
		}
		
		for(int i = 0; i < map.length; i++) {
			// Every octave lies in [0, 1) and is a convex blend, so dividing by the sum of the
			// weights keeps heights in [0, 1).
			map[i] /= total;
		}
		
		return map;
	}
	
	private static float smooth(float t) {
		// Smoothstep 3t^2 - 2t^3 is 0 at t = 0 and 1 at t = 1, with zero slope at both ends, so
		// cell borders show no crease. For example, t = 0.25 gives 0.15625.
		return t * t * (3 - 2 * t);
	}
}
