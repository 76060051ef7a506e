/*
 * Holds static overrides for the data a world generator reads, such as item definitions, recipes,
 * terrain, the random source and the name provider. Most getters return their override when one
 * has been set, and otherwise fall back to the matching object from State.instance().getWorld() or
 * from the given world instance, so generation code works both inside a running server and
 * standalone. reset clears every override, but leaves serverModCache and the values main reads
 * untouched. main runs generation as a separate process: it reads a JSON configuration,
 * initialises a ServerModCache, creates the named IWorldGen by reflection and exits with one of
 * the EXIT_ codes.
 */
package net.elvolin.server.worldgen;

import java.util.Random;

import javax.xml.bind.DatatypeConverter;

import net.elvolin.server.mod.ServerModCache;
import net.elvolin.state.Manifest;
import net.elvolin.state.State;
import net.elvolin.state.character.NpcDefinitions;
import net.elvolin.state.character.advancement.Advancements;
import net.elvolin.state.character.procedural.ProceduralNpcDefinitions;
import net.elvolin.state.character.stats.ICharacterStatsSystem;
import net.elvolin.state.crafting.CraftingDisciplines;
import net.elvolin.state.deity.Deities;
import net.elvolin.state.dialogue.DialogueDefinitions;
import net.elvolin.state.item.ItemDefinitions;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.mod.ModCache;
import net.elvolin.state.name.INameProvider;
import net.elvolin.state.quest.QuestDefinitions;
import net.elvolin.state.recipe.Recipes;
import net.elvolin.state.spell.SpellSchools;
import net.elvolin.state.sprite.SpriteDefinitions;
import net.elvolin.state.vendor.VendorCache;
import net.elvolin.state.vendor.VendorDefinitions;
import net.elvolin.util.FileUtils;
import net.elvolin.world.environment.IEnvironment;
import net.elvolin.world.terrain.Terrain;
import net.elvolin.world.terrain.Tileset;

import org.json.JSONObject;

/**
 * All state is static, so an override set here is shared by every caller in the JVM until reset
 * runs.
 */
public class WorldGenerator {
	/**
	 * Null means no override, and the getter then asks the live world; the same rule holds for
	 * every reference field down to placeableItemCache.
	 */
	private static IWorldGen activeWorldGen						= null;
	
	private static String layersPreset							= null;
	private static String etcPath								= null;
	
	private static ICharacterStatsSystem characterStatsSystem	= null;
	private static IEnvironment environment						= null;
	private static String currency								= null;
	private static ModCache modCache							= null;
	
	private static ItemDefinitions itemDefinitions				= null;
	private static Recipes recipes								= null;
	private static Advancements advancements					= null;
	private static DialogueDefinitions dialogueDefinitions		= null;
	private static QuestDefinitions questDefinitions			= null;
	private static Manifest manifest							= null;
	private static SpriteDefinitions spriteDefinitions			= null;
	private static NpcDefinitions npcDefinitions				= null;
	private static ProceduralNpcDefinitions proceduralNpcDefinitions		= null;
	private static VendorDefinitions vendorDefinitions			= null;
	private static VendorCache vendorCache						= null;
	private static SpellSchools spellSchools					= null;
	private static Deities deities								= null;
	private static CraftingDisciplines craftingDisciplines		= null;
	private static INameProvider nameProvider					= null;
	
	/**
	 * A seeded Random set here makes generation follow that sequence instead of the world's random
	 * source.
	 */
	private static Random random								= null;
	private static Terrain terrain								= null;
	
	/**
	 * A plain flag with no State fallback; it starts false and reset puts it back to false.
	 */
	private static boolean noState								= false;
	
	private static Tileset tileset								= null;
	private static PlaceableItemCache placeableItemCache		= null;
	
	public static void setTileset(Tileset tileset) {
		WorldGenerator.tileset = tileset;
	}
	
	/**
	 * Without an override, the fallback goes through State.instance().getWorld(), so a world must
	 * be loaded when nothing has been set.
	 */
	public static Tileset getTileset() {
		if(tileset!=null) { return tileset; }
		
		return State.instance().getWorld().getTileset();
	}
	
	public static void setPlaceableItemCache(PlaceableItemCache cache) {
		placeableItemCache = cache;
	}
	
	/**
	 * While an override is set, instanceId is ignored and one cache serves every instance; with no
	 * override, an unknown instance id gives null instead of failing.
	 */
	public static PlaceableItemCache getPlaceableItemCache(long instanceId) {
		if(placeableItemCache!=null) { return placeableItemCache; }
		
		if(State.instance().getWorld().getInstance(instanceId)!=null) {
			return State.instance().getWorld().getInstance(instanceId).getPlaceableItemCache();
		}
		
		return null;
	}
	
	public static void setNameProvider(INameProvider nameProvider) {
		WorldGenerator.nameProvider = nameProvider;
	}
	
	public static INameProvider getNameProvider() {
		if(nameProvider!=null) { return nameProvider; }
		
		return State.instance().getWorld().getNameProvider();
	}
	
	public static void setCharacterStatsSystem(ICharacterStatsSystem characterStatsSystem) {
		WorldGenerator.characterStatsSystem = characterStatsSystem;
	}
	
	public static ICharacterStatsSystem getCharacterStatsSystem() {
		if(characterStatsSystem!=null) { return characterStatsSystem; }
		
		return State.instance().getWorld().getSubsystems().getCharacterStatsSystem();
	}
	
	public static void setActiveWorldGen(IWorldGen activeWorldGen) {
		WorldGenerator.activeWorldGen = activeWorldGen;
	}
	
	public static IWorldGen getActiveWorldGen() {
		if(activeWorldGen!=null) { return activeWorldGen; }
		
		return State.instance().getWorld().getActiveWorldGen();
	}
	
	public static void setEnvironment(IEnvironment environment) {
		WorldGenerator.environment = environment;
	}
	
	public static IEnvironment getEnvironment() {
		if(environment!=null) { return environment; }
		
		return State.instance().getWorld().getSubsystems().getEnvironment();
	}

	public static void setCurrency(String currency) {
		WorldGenerator.currency = currency;
	}
	
	/**
	 * Without an override, the currency is the implementation name registered for the CURRENCY
	 * subsystem.
	 */
	public static String getCurrency() {
		if(currency!=null) { return currency; }
		
		return State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY");
	}
	
	public static void setModCache(ModCache modCache) {
		WorldGenerator.modCache = modCache;
	}
	
	public static ModCache getModCache() {
		if(modCache!=null) { return modCache; }
		
		return State.instance().getWorld().getModCache();
	}
	
	/**
	 * Sets the value getLayersPreset returns for every instance id, in place of each instance's
	 * own preset.
	 */
	public static void setIndependentPreset(String layersPreset) {
		WorldGenerator.layersPreset = layersPreset;
	}
	
	public static void setManifest(Manifest manifest) {
		WorldGenerator.manifest = manifest;
	}
	
	public static void setSpriteDefinitions(SpriteDefinitions spriteDefinitions) {
		WorldGenerator.spriteDefinitions = spriteDefinitions;
	}
	
	public static void setNpcDefinitions(NpcDefinitions npcDefinitions) {
		WorldGenerator.npcDefinitions = npcDefinitions;
	}

	public static void setProceduralNpcDefinitions(ProceduralNpcDefinitions proceduralNpcDefinitions) {
		WorldGenerator.proceduralNpcDefinitions = proceduralNpcDefinitions;
	}
	
	public static void setVendorDefinitions(VendorDefinitions vendorDefinitions) {
		WorldGenerator.vendorDefinitions = vendorDefinitions;
	}
	
	public static void setVendorCache(VendorCache vendorCache) {
		WorldGenerator.vendorCache = vendorCache;
	}
	
	public static void setItemDefinitions(ItemDefinitions itemDefinitions) {
		WorldGenerator.itemDefinitions = itemDefinitions;
	}
	
	public static void setRecipes(Recipes recipes) {
		WorldGenerator.recipes = recipes;
	}
	
	public static void setAdvancements(Advancements advancements) {
		WorldGenerator.advancements = advancements;
	}
	
	public static void setDialogueDefinitions(DialogueDefinitions dialogueDefinitions) {
		WorldGenerator.dialogueDefinitions = dialogueDefinitions;
	}
	
	public static void setQuestDefinitions(QuestDefinitions questDefinitions) {
		WorldGenerator.questDefinitions = questDefinitions;
	}
	
	public static void setSpellSchools(SpellSchools spellSchools) {
		WorldGenerator.spellSchools = spellSchools;
	}
	
	public static void setDeities(Deities deities) {
		WorldGenerator.deities = deities;
	}
	
	public static void setCraftingDisciplines(CraftingDisciplines craftingDisciplines) {
		WorldGenerator.craftingDisciplines = craftingDisciplines;
	}
	
	public static void setEtcPath(String etcPath) {
		WorldGenerator.etcPath = etcPath;
	}
	
	public static void setRandom(Random random) {
		WorldGenerator.random = random;
	}
	
	public static void setTerrain(Terrain terrain) {
		WorldGenerator.terrain = terrain;
	}
	
	public static void setNoState(boolean noState) {
		WorldGenerator.noState = noState;
	}
	
	/**
	 * Any exception while resolving the path, including one from the State lookups, gives null
	 * instead of propagating.
	 */
	public static String getEtcPath() {
		try {
			if(etcPath!=null) { return etcPath; }
			
			return State.instance().getWorld().getActiveWorldGen().getEtcPath();
		} catch (Exception ex) { 
		}
		
		return null;
	}
	
	/**
	 * With no override the instance must exist, because the result of its lookup is used directly.
	 */
	public static String getLayersPreset(long instanceId) {
		if(layersPreset!=null) { return layersPreset; }
		
		return State.instance().getWorld().getInstance(instanceId).getLayersPreset();
	}
	
	public static ItemDefinitions getItemDefinitions() {
		if(itemDefinitions!=null) { return itemDefinitions; }
		
		return State.instance().getWorld().getItemDefinitions();
	}
	
	public static Recipes getRecipes() {
		if(recipes!=null) { return recipes; }
		
		return State.instance().getWorld().getRecipes();
	}
	
	public static Advancements getAdvancements() {
		if(advancements!=null) { return advancements; }
		
		return State.instance().getWorld().getAdvancements();
	}
	
	public static DialogueDefinitions getDialogueDefinitions() {
		if(dialogueDefinitions!=null) { return dialogueDefinitions; }
		
		return State.instance().getWorld().getDialogueDefinitions();
	}
	
	public static QuestDefinitions getQuestDefinitions() {
		if(questDefinitions!=null) { return questDefinitions; }
		
		return State.instance().getWorld().getQuestDefinitions();
	}
	
	public static Manifest getManifest() {
		if(manifest!=null) { return manifest; }
		
		return State.instance().getWorld().getManifest();
	}
	
	public static SpriteDefinitions getSpriteDefinitions() {
		if(spriteDefinitions!=null) { return spriteDefinitions; }
		
		return State.instance().getWorld().getSpriteDefinitions();
	}
	
	public static NpcDefinitions getNpcDefinitions() {
		if(npcDefinitions!=null) { return npcDefinitions; }
		
		return State.instance().getWorld().getNpcDefinitions();
	}
	
	public static ProceduralNpcDefinitions getProceduralNpcDefinitions() {
		if(proceduralNpcDefinitions!=null) { return proceduralNpcDefinitions; }
		
		return State.instance().getWorld().getProceduralNpcDefinitions();
	}
	
	public static VendorDefinitions getVendorDefinitions() {
		if(vendorDefinitions!=null) { return vendorDefinitions; }
		
		return State.instance().getWorld().getVendorDefinitions();
	}
	
	public static VendorCache getVendorCache() {
		if(vendorCache!=null) { return vendorCache; }
		
		return State.instance().getWorld().getVendorCache();
	}
	
	public static SpellSchools getSpellSchools() {
		if(spellSchools!=null) { return spellSchools; }
		
		return State.instance().getWorld().getSpellSchools();
	}
	
	public static Deities getDeities() {
		if(deities!=null) { return deities; }
		
		return State.instance().getWorld().getDeities();
	}
	
	public static CraftingDisciplines getCraftingDisciplines() {
		if(craftingDisciplines!=null) { return craftingDisciplines; }
		
		return State.instance().getWorld().getCraftingDisciplines();
	}
	
	public static Random getRandom() {
		if(random!=null) { return random; }
		
		return State.instance().getWorld().getRandom();
	}
	
	/**
	 * As with getLayersPreset, one override serves all instance ids; otherwise the instance must
	 * exist.
	 */
	public static Terrain getTerrain(long instanceId) {
		if(terrain!=null) { return terrain; }
		
		return State.instance().getWorld().getInstance(instanceId).getTerrain();
	}

	public static boolean isNoState() {
		return noState;
	}
	
	/**
	 * After this call every getter reads from State again and isNoState returns false.
	 */
	public static void reset() {
		layersPreset 			= null;
		etcPath					= null;
		
		itemDefinitions			= null;
		recipes					= null;
		advancements			= null;
		dialogueDefinitions		= null;
		questDefinitions		= null;
		manifest				= null;
		spriteDefinitions		= null;
		npcDefinitions			= null;
		proceduralNpcDefinitions= null;
		vendorDefinitions		= null;
		vendorCache				= null;
		spellSchools			= null;
		deities					= null;
		craftingDisciplines		= null;
		
		random					= null;
		noState					= false;
		
		terrain					= null;
		
		characterStatsSystem 	= null;
		environment				= null;
		currency				= null;
		modCache				= null;
		nameProvider			= null;
		
		activeWorldGen			= null;
		
		tileset					= null;
		placeableItemCache		= null;
	}
	
	/**
	 * Exit codes main passes to System.exit: 0 after generation finishes, 1 when no complete
	 * configuration was read, and 2 when creating or running the generator throws.
	 */
	public static final int EXIT_SUCCESS				= 0;
	public static final int EXIT_FAIL_INVALID_CONFIG	= 1;
	public static final int EXIT_FAIL_WORLD_GEN_ERROR	= 2;

	/**
	 * Filled only by main from its JSON argument and used there to build and configure the
	 * generator.
	 */
	private static String worldGenClassName				= null;
	private static JSONObject config					= null;
	private static String appDir						= null;
	
	/**
	 * Standalone entry point. It takes a single argument holding the configuration JSON, either
	 * Base64-encoded or as a file path. The JSON needs "world.gen" (an IWorldGen class name), a
	 * "config" object and "appDir"; without any of them main exits with EXIT_FAIL_INVALID_CONFIG.
	 */
	public static void main(final String[] args) {
		// stays EXIT_SUCCESS (0) until a complete configuration has been read
		int status							= EXIT_SUCCESS;
		
		// Any argument count other than one skips parsing and leaves status at EXIT_SUCCESS, so
		// the run ends with EXIT_FAIL_INVALID_CONFIG.
		if(args.length==1) {
			JSONObject jsonConfig		= null;
			
			try {
				// First treats the argument as Base64 text; if decoding or JSON parsing throws,
				// the argument is read as a path to a JSON file instead.
				jsonConfig				= new JSONObject(new String(DatatypeConverter.parseBase64Binary(args[0])));
			} catch(Exception ex) {
				jsonConfig				= FileUtils.getJSONObject(args[0], true);
			}
			
			if(jsonConfig!=null) {
				try {
					// appDir is optional when parsing, but the completeness check below still
					// needs it.
					appDir				= jsonConfig.has("appDir") ? jsonConfig.getString("appDir") : null;
					// getString and getJSONObject throw when their key is missing or holds another
					// type, which skips the status change and goes to the catch below.
					worldGenClassName	= jsonConfig.getString("world.gen");
					config				= jsonConfig.getJSONObject("config");
					
					// status becomes the failure code only when all three values are present,
					// which marks the configuration as complete for the check below.
					if(appDir!=null&&worldGenClassName!=null&&config!=null) { status = EXIT_FAIL_INVALID_CONFIG; }
				} catch(Exception ex) {
					FileUtils.getJSONObject(args[0], true);
				}
			}
		}
		
		// Exits while status is still EXIT_SUCCESS, that is, when the configuration is incomplete;
		// for example, JSON without "appDir" leaves appDir null and status 0, so the process ends
		// with code 1.
		if(status==EXIT_SUCCESS) { System.exit(EXIT_FAIL_INVALID_CONFIG); }
		if(appDir!=null) { FileUtils.setBaseFilePath(appDir); }
		
		(serverModCache = new ServerModCache()).init();
		
		try {
			// Loads the configured class through this class's loader and builds it with its
			// no-argument constructor; a missing class, a failed construction or a class that is
			// not an IWorldGen throws here.
			IWorldGen worldGen	= (IWorldGen)WorldGenerator.class.getClassLoader().loadClass(worldGenClassName).newInstance();
			
			worldGen.setConfiguration(config);
			// Configuration and id are both set before generateWorld runs; the id is the current
			// epoch time in milliseconds as a decimal string, so runs get distinct ids unless they
			// start in the same millisecond.
			worldGen.setWorldId(String.valueOf(System.currentTimeMillis()));
			worldGen.generateWorld();
		} catch(Exception ex) {
			// Any exception from loading, configuring or generating becomes exit code 2, and the
			// exception itself is not reported.
			System.exit(EXIT_FAIL_WORLD_GEN_ERROR);
		}
		
		// Reached only when generateWorld returns normally.
		System.exit(EXIT_SUCCESS);
	}
	
	/**
	 * Set by main or by the setter; it has no State fallback and reset does not clear it, so the
	 * getter returns null until one of these runs.
	 */
	private static ServerModCache serverModCache		= null;
	
	public static void setServerModCache(ServerModCache serverModCache) {
		WorldGenerator.serverModCache = serverModCache;
	}
	
	public static ServerModCache getServerModCache() { return serverModCache; }
}
