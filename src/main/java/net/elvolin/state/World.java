/*
 * Loads, holds and saves the live state of one game world. init restores or unpacks the world
 * files and lets the world generator create or initialize them. It then reads the config values
 * and builds every definition set, cache, REST handler, the tileset, the overworld instance and
 * the character templates from JSON files under the generator's etc path, reporting startup
 * progress from 0.3 to 0.9 as it goes. postInit must follow init; it initializes the overworld and
 * renders the world map layers. saveState first zips the world into a restore point guarded by a
 * lock file, then writes each cache back to disk and deletes the restore point. A later init
 * extracts that zip when the save did not finish.
 */
package net.elvolin.state;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import net.elvolin.Server;
import net.elvolin.asset.manager.IAssetManager;
import net.elvolin.command.Interpreter;
import net.elvolin.math.Point;
import net.elvolin.rest.core.RESTHandler;
import net.elvolin.server.mod.ServerMod;
import net.elvolin.server.worldgen.IWorldGen;
import net.elvolin.server.worldgen.ex.WorldGenerationException;
import net.elvolin.server.worldgen.ex.WorldIdNotSetException;
import net.elvolin.server.worldgen.ex.WorldInitializationException;
import net.elvolin.state.achievement.AchievementCategories;
import net.elvolin.state.achievement.AchievementCategory;
import net.elvolin.state.achievement.AchievementDefinitions;
import net.elvolin.state.achievement.BaseAchievement;
import net.elvolin.state.aoe.AreaOfEffectDefinitions;
import net.elvolin.state.character.NpcDefinitions;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.advancement.AdvancementCategories;
import net.elvolin.state.character.advancement.Advancements;
import net.elvolin.state.character.modifier.ModifierDefinitions;
import net.elvolin.state.character.party.PartyManager;
import net.elvolin.state.character.procedural.ProceduralNpcDefinitions;
import net.elvolin.state.character.storyarc.StoryArcs;
import net.elvolin.state.compendium.Compendium;
import net.elvolin.state.compendium.rest.BaseCodexRESTHandler;
import net.elvolin.state.crafting.CraftingDisciplines;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.deity.Deities;
import net.elvolin.state.dialogue.DialogueDefinitions;
import net.elvolin.state.item.ItemCache;
import net.elvolin.state.item.ItemDefinitions;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.ArcManager;
import net.elvolin.state.item.worth.IItemWorthCalculator;
import net.elvolin.state.mail.MailCache;
import net.elvolin.state.metric.Metrics;
import net.elvolin.state.mod.Mod;
import net.elvolin.state.mod.ModCache;
import net.elvolin.state.name.INameProvider;
import net.elvolin.state.quest.QuestDefinitions;
import net.elvolin.state.recipe.Recipes;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.state.spell.SpellSchools;
import net.elvolin.state.sprite.SpriteDefinitions;
import net.elvolin.state.subsystem.Subsystems;
import net.elvolin.state.vendor.VendorCache;
import net.elvolin.state.vendor.VendorDefinitions;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.world.environment.event.IEnvironmentListener;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.instance.TransientInstanceCache;
import net.elvolin.world.instance.WorldInstance;
import net.elvolin.world.politics.Politics;
import net.elvolin.world.terrain.Tileset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nearly every field is null until init has run, and every config getter and save method goes
 * through the world generator that init sets up. Callers must therefore not use an instance before
 * init completes.
 */
public class World {
	/**
	 * Fallback for the ping.interval config key; being an int, it selects the int overload of
	 * getWorldConfigProperty.
	 */
	public static final int  DEFAULT_PING_INTERVAL             = 6000;
	/**
	 * Fallback for dungeon.timeout.interval; the L suffix makes it a long, so the long overload of
	 * getWorldConfigProperty is chosen.
	 */
	public static final long DEFAULT_DUNGEON_TIMEOUT_INTERVAL  = 900000L;
	/**
	 * Seed used when the world config has no seed key, so every such world feeds the same string
	 * to FastMath.randomFromSeed.
	 */
	public static final String  DEFAULT_SEED                   = "ELVOLIN";
	
	private Logger logger = LoggerFactory.getLogger(World.class);
	
	/*
	 * World Name
	 */
	private String                     name;
	
	/*
	 * Default console command.
	 */
	private String                     defaultConsoleCmd;

	/*
	 * Default Access Handler to use for item cache placement. An access handler defines
	 * element access permissions within various item cache containers like inventory boxes,
	 * bags, mail, etc.
	 */
	private String                     defaultAccessHandler;

	/*
	 * Boolean that indicates JSON documents written to disk are human-readable
	 */
	private boolean                    jsonWriteReadable;
	
	/*
	 * Asset Manager Information
	 */
	private String                     assetManagerClassName;
	/**
	 * Created by reflection from assetManagerClassName, so that class needs a no-argument
	 * constructor and must implement IAssetManager. Otherwise init's outer catch reports a fatal
	 * error.
	 */
	private IAssetManager              assetManager;
	
	/**
	 * Read from manifest.json and shared with the asset manager and SpriteDefinitions; its byte
	 * representation is generated near the end of init.
	 */
	private Manifest      manifest;
	
	/**
	 * Read from mods.json; its mods add environment listeners and REST handlers during init, so it
	 * must load before either step.
	 */
	private ModCache      modCache;
	
	/**
	 * Built from mailCache.json together with the world config, and written back to mailCache.json
	 * by saveMailCache.
	 */
	private MailCache     mailCache;
	
	/**
	 * Read from subsystems.json and loaded first among the etc files, because the tileset, UI and
	 * icon configs, the environment that listeners register with, and the currency class all come
	 * from it.
	 */
	private Subsystems    subsystems;
	
	/*
	 * Metrics is a collection of metrics objects that characters can achieve.
	 */
	private Metrics          metrics;
	
	/*
	 * Recipes is a collection of Recipe objects.
	 */
	private Recipes          recipes;
	
	/*
	 * A registry of all sprite definitions.
	 */
	private SpriteDefinitions  spriteDefinitions;
	
	/*
	 * The Spell Schools that a character can align itself to. 
	 */
	private SpellSchools       spellSchools;

	/*
	 * The Deities of the world.
	 */
	private Deities            deities;	
	
	/*
	 * A cache of all item definitions, which are instantiated to create ItemInstance objects.
	 */
	private ItemDefinitions    itemDefinitions;
	
	/*
	 * All area of effect definitions for visual effects.
	 */
	private AreaOfEffectDefinitions areaOfEffectDefinitions;
	
	/*
	 * A cache of all Vendor definitions.
	 */
	private VendorDefinitions  vendorDefinitions;
	
	/*
	 * A collection of modifier definitions, which are applied to items and characters to
	 * describe a given modification of a statistic or state.
	 */
	private ModifierDefinitions modifierDefinitions;
	
	/*
	 * A cache of all achievement definitions.
	 */
	private AchievementDefinitions achievementDefinitions;
	
	/*
	 * An item cache is a collection of live item instances.
	 */
	private ItemCache          itemCache;
	
	/*
	 * A cache of all Vendor instances.
	 */
	private VendorCache        vendorCache;
	
	/*
	 * All global quest definitions.
	 */
	private QuestDefinitions  questDefinitions;
	
	/*
	 * The collection of dialogue definitions associated with the given world.
	 */
	private DialogueDefinitions dialogueDefinitions;
	
	/*
	 * The NPC definitions cache for the currently active world.
	 */
	private NpcDefinitions npcDefinitions;
	
	/*
	 * The Procedural Npc definitions cache for the currently active world. 
	 */	
	private ProceduralNpcDefinitions proceduralNpcDefinitions;
	
	/*
	 * The overworld instance for the world.
	 */
	private WorldInstance      worldInstance;
	
	/*
	 * A cache of all dungeon instances.
	 */
	private TransientInstanceCache transientInstanceCache;
	
	/*
	 * Advancements represent character advancement via items.
	 */
	private Advancements              advancements;
	
	/*
	 * CraftingDisciplines define valid recipe categories.
	 */
	private CraftingDisciplines       craftingDisciplines;
	
	/*
	 * AchievementCategories represent groups of achievements.
	 */
	private AchievementCategories        achievementCategories;
	
	/*
	 * AdvancementCategories represent groups of advancements.
	 */
	private AdvancementCategories        advancementCategories;
	
	/*
	 * The default character templates for the current world.
	 */
	private List               defaultCharacterTemplates;
	
	/*
	 * The definitions of all behaviors available to Npcs in the world.
	 */
	private Map                behaviors;
	
	/*
	 * The alphabetically sorted array of behavior state names
	 * for Npcs in the world.
	 */
	private String[]           behaviorStates;
	
	/*
	 * The overworld compendium.
	 */
	private Compendium         compendium;
	
	/*
	 * The base seed of the global random number generator.
	 */
	private String             seed;
	
	/*
	 * The interval at which the server sends a ping operation to the client.
	 */
	private int                pingInterval;
	
	/*
	 * How long an unoccupied transient instance (dungeon) stands before it resets.
	 */
	private long               dungeonTimeoutInterval;
	
	/*
	 * The tileset representing the current world definition.
	 */
	private Tileset            tileset;
	
	/*
	 * Manages all parties represented in the world.
	 */
	private PartyManager       partyManager;
	
	/*
	 * A list of rest handlers registered to the given world.
	 */
	private List               restHandlers;

	/*
	 * The global random number generator, seeded from the world seed.
	 */
	private Random             random;
	
	/*
	 * The Message of the Day.
	 */
	private String             motd;
	
	/*
	 * The client connect message to send to the client on initial connect.
	 */
	private String             clientConnectMessage;
	
	/*
	 * Global properties associated with the entire world.
	 */
	private JSONObject         globalProperties;

	/*
	 * The manager of the persisted arc state.
	 */
	private ArcManager         arcManager;
	
	/**
	 * Created by reflection from the name.provider config key, which defaults to ListNameProvider;
	 * a failure here is sent to the fatal error handler.
	 */
	private INameProvider      nameProvider;
	
	/*
	 * The settlements configured for a given world.
	 */
	private Settlements        settlements;
	
	/**
	 * Null when politics.json is absent; hasPolitics tests this, and initWorldMapLayers renders
	 * the politics layer only when it is set.
	 */
	private Politics           politics;
	
	/**
	 * Null when storyArcs.json is absent; check hasStoryArcs before using getStoryArcs.
	 */
	private StoryArcs          storyArcs;
	
	/*
	 * The number of milliseconds since epoch when the world was created.
	 */
	private long               created;

	/*
	 * The number of milliseconds since epoch when the world was last activated 
	 */
	private long               lastAccessed;
	
	/*
	 * The world generator utilized by the world to configure world properties,
	 * generate base world files and handle first load init.
	 */
	private IWorldGen          worldGen;
	
	/**
	 * A world counts as populated only when its etc directory exists; init uses this to choose
	 * between generateWorld and worldInit.
	 */
	public static final boolean worldExistsAndIsPopulated(String worldId) {
		return (new File(FileUtils.getActualPath(worldId + "/etc"))).exists();
	}
	
	/**
	 * Tests only that the world's directory exists, which is what keeps init from unpacking an
	 * archive over an existing world.
	 */
	public static final boolean worldExists(String worldId) {
		return (new File(FileUtils.getActualPath(worldId))).exists();
	}
	
	/**
	 * The stages run in a fixed order: archive population, restore point recovery, world generator
	 * lookup, generation or initialization, times, config values, then the etc files. Later stages
	 * depend on the fields set by earlier ones. A failure in the archive, generator or loading
	 * stages goes to the fatal error handler. A failed restore-point recovery and a failed
	 * listener, REST handler or behavior load only log or are skipped.
	 */
	protected void init(String activeWorld, Interpreter ci) {
		try {
			// An empty value, which is the default, disables population from an archive.
			String archivePath = Server.getServerProperty("populate.world.from.archive", "");
			
			// Extraction happens only when an archive is configured and the world directory is
			// missing, so an existing world is never overwritten.
			if(!("".equals(archivePath)) && !(worldExists(activeWorld))) {
				logger.info("Population from archive activated. Pulling from '{}' to initialize '{}'.", new Object[] {archivePath, activeWorld});
				
				FileUtils.extractArchive(archivePath, activeWorld);
				
				logger.info("Population from archive successful!");
			}
		} catch(Exception e) {
			logger.error("Population from archive failed.", e);
			
			// Cleans up a partial extraction. The directory is removed only when its parent is the
			// root that getActualPath resolves, so a world id that resolves to a nested path is
			// left in place.
			try {
				File root = new File(FileUtils.getActualPath(""));
				File world = new File(FileUtils.getActualPath(activeWorld));
				
				if(world.getParentFile().equals(root)) {
					FileUtils.removeRecursive(world);
				}
			} catch (Exception e1) {
				// The fatal handler receives the extraction error e, not the cleanup error e1.
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}
		
		try {
			String activeWorldId = activeWorld;
			// The restore point lives in the temp directory as "." + worldId + ".rp"; for world
			// "alpha" that is .alpha.rp with lock file .alpha.rp.lock. saveState and
			// removeRestorePoint build the same names.
			String path = FileUtils.getTmpDir().getCanonicalPath() + "/." + activeWorldId + ".rp";
			String pathLock = path + ".lock";
			
			File restorePoint = new File(path);
			File restorePointLock = new File(pathLock);
			
			// A lock file means saveState stopped while writing the zip, so the archive may be
			// incomplete and is not extracted.
			if(restorePointLock.exists()) {
				logger.info("Invalid restore point found. Removing");
			} else if(restorePoint.exists()) {
				logger.info("Restore point found. Attempting to restore world.");
				
				FileUtils.extractArchive(path, activeWorldId, true);
			}
			
			// Runs whether the point was used, discarded or absent, so a restore point is applied
			// at most once.
			removeRestorePoint(activeWorldId);	
		} catch (Exception e) {
			logger.error("Restoration from retore point failed.", e);
		}
		
		try {
			// Must succeed before anything calls getActiveWorldGen, which every later stage does.
			worldGen = Server.getServerModCache().initActiveWorldGen(activeWorld);
		} catch (Exception e) {
			State.instance().getFatalErrorHandler().handleFatalError(e);
		}
		
		try {
			// Uses the generator's world id rather than the activeWorld argument.
			if(!(worldExistsAndIsPopulated(getActiveWorldGen().getWorldId()))) {
				try {
					worldGen.generateWorld();
					
					/*
					 * Persist the times to disk right after generation.
					 */
					saveTimes();
					
					// The archive.on.world.creation property, empty by default, is handed to
					// State.archiveCurrentWorld right after a fresh world is generated.
					State.archiveCurrentWorld(Server.getServerProperty("archive.on.world.creation", ""));
				} catch (WorldGenerationException e) {
					State.instance().getFatalErrorHandler().handleFatalError(e);
				}
			} else {
				try {
					worldGen.worldInit();
				} catch (WorldInitializationException e) {
					State.instance().getFatalErrorHandler().handleFatalError(e);
				}
			}
		
			try {
				// times.cfg sits in the world root, not in etc. An empty map means the file held
				// nothing, so both times become now and are written out.
				Map times = FileUtils.getLTEQSeparatedMap(getActiveWorldGen().getWorldId() + "/times.cfg");
				
				if (times.size() == 0) {
					created = new Date().getTime();
					lastAccessed = new Date().getTime();
					
					saveTimes();
				} else {
					created = Long.parseLong((String)times.get("created"));
					lastAccessed = Long.parseLong((String)times.get("last.access"));
					
					// A stored created value of 0, as written right after generation, is replaced
					// by the current time when read back.
					if(this.created == 0l) {
						this.created = new Date().getTime();
					}
				}
			} catch (WorldIdNotSetException e) {
				logger.error("Error loading times", e);
			}
			
			/*
			 * World files are present. Set Progress to 30% complete.
			 */
			Server.sendStartupProgressUpdate(0.3d, null);
		} catch (WorldIdNotSetException e) {
			State.instance().getFatalErrorHandler().handleFatalError(e);
		}
		
		/*
		 * Base global random number generator off of the seed.
		 */
		this.seed                    = getWorldConfigProperty("seed", DEFAULT_SEED);
		// Seeded here, after the world files exist, because the seed comes from the world config.
		this.random                  = FastMath.randomFromSeed(this.seed);
		// Each config value falls back to the shown default when the key is absent.
		this.name                    = getWorldConfigProperty("name", "No World Name");
		this.assetManagerClassName   = getWorldConfigProperty("asset.manager", "net.elvolin.asset.manager.FileSystemAssetManager");
		this.defaultConsoleCmd       = getWorldConfigProperty("default.console.cmd", "ooc");
		this.defaultAccessHandler    = getWorldConfigProperty("default.access.handler", "net.elvolin.state.item.access.OwnerOnlyAccessHandler");
		// The type of the default value picks the getWorldConfigProperty overload.
		this.jsonWriteReadable       = getWorldConfigProperty("json.write.readable", true);
		this.pingInterval            = getWorldConfigProperty("ping.interval", DEFAULT_PING_INTERVAL);
		this.dungeonTimeoutInterval  = getWorldConfigProperty("dungeon.timeout.interval", DEFAULT_DUNGEON_TIMEOUT_INTERVAL);
		// A new PartyManager on every init; saveState writes no party data.
		this.partyManager            = new PartyManager();
		
		// The (short) cast on the default selects the short overload.
		short chunkSize              = getWorldConfigProperty("chunk.size", (short)8);
		
		try {
			// Subsystems are read before the other etc files; getTilesetConfig,
			// loadEnvironmentListeners and newCurrencyInstance all depend on them.
			subsystems               = new Subsystems(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "subsystems.json"));
			this.modCache            = new ModCache(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "mods.json"));
			
			/*
			 * Instantiate the manifest, then the asset manager, which keeps a
			 * reference to the manifest.
			 */
			this.manifest            = new Manifest(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "manifest.json"));
			// The class name comes from the asset.manager config key, with a file system manager
			// as the default.
			this.assetManager        = (IAssetManager)World.class.getClassLoader().loadClass(assetManagerClassName).newInstance();
			// The manifest must be loaded before this call, since init receives it.
			this.assetManager.init(getActiveWorldGen().getWorldId(), this.manifest);
			
			/*
			 * Asset Manager mounted, set Progress to 40% complete.
			 */
			Server.sendStartupProgressUpdate(0.4d, null);
			
			/*
			 * Load and apply configuration for installed subsystems
			 */
			subsystems.initSubsystems();
			
			/*
			 * Subsystems are initialized, update Server progress to 50% Complete.
			 */
			Server.sendStartupProgressUpdate(0.5d, null);
			
			/*
			 * Parse World Commands
			 */
			ci.registerCommands(getActiveWorldGen().getEtcPath() + "commands.json");
			ci.registerConsoleParameterFilters(getActiveWorldGen().getEtcPath() + "consoleParameterFilters.json");
			ci.generateHashes();
			
			/*
			 * Load environment listeners
			 */
			loadEnvironmentListeners();
			
			// Progress reaches 60% once commands, filters and environment listeners are
			// registered.
			Server.sendStartupProgressUpdate(0.6d, null);
			
			/*
			 * Initialize Name Provider
			 */
			try {
				// A missing class, a class without a no-argument constructor, or one not
				// implementing INameProvider all end in this catch.
				this.nameProvider = (INameProvider)World.class.getClassLoader().
						loadClass(getWorldConfigProperty("name.provider", "net.elvolin.state.name.ListNameProvider")).newInstance();
			} catch (Exception e) {
				logger.error("Invalid value 'for name.provider'! Class must implement net.elvolin.state.name.INameProvider.");
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
			
			/*
			 * Load the world's definitions and caches.
			 */
			metrics                  = new Metrics(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "metrics.json"));
			// Loaded from arcState.json and written back by saveArcState.
			arcManager               = new ArcManager(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "arcState.json"));
			this.behaviors           = loadBehaviors(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "behaviors.json"));
			// The array is sorted because getBehaviorState(String) finds a name by binary search.
			this.behaviorStates      = FileUtils.getSortedStringArray(getActiveWorldGen().getEtcPath() + "behaviorStates.json");
			// Built from the manifest rather than from its own etc file.
			this.spriteDefinitions   = new SpriteDefinitions(this.manifest);
			this.spellSchools        = new SpellSchools(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "spellSchools.json"));
			this.deities             = new Deities(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "deities.json"));
			// The parsed item array passes through ItemDefinitions.inheritFromEdited before the
			// definitions are built from it.
			this.itemDefinitions     = new ItemDefinitions(ItemDefinitions.inheritFromEdited(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + 
					"items.json")));
			this.areaOfEffectDefinitions 
									 = new AreaOfEffectDefinitions(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + 
							"areaOfEffectDefinitions.json"));
			this.vendorDefinitions   = new VendorDefinitions(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "vendors.json"));
			this.modifierDefinitions = new ModifierDefinitions(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "modifiers.json"));
			this.achievementDefinitions
					                 = new AchievementDefinitions(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "achievements.json"));
			// Must load before convertConduitData, which scans its items for old attribute names.
			this.itemCache           = new ItemCache(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "itemCache.json"));
			this.npcDefinitions      = new NpcDefinitions(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "npcs.json"));
			this.proceduralNpcDefinitions 
					                 = new ProceduralNpcDefinitions(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "proceduralNpcs.json"));
			this.questDefinitions    = new QuestDefinitions(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "quests.json"));
			this.dialogueDefinitions = new DialogueDefinitions(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "dialogue.json"));
			this.advancements        = new Advancements(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "advancements.json"));
			this.craftingDisciplines = new CraftingDisciplines(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "craftingDisciplines.json"));
			this.achievementCategories 
			                         = new AchievementCategories(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "achievementCategories.json"));
			this.advancementCategories 
			                         = new AdvancementCategories(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "advancementCategories.json"));
			this.recipes             = new Recipes(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "recipes.json"));
			// Unlike the other caches, the mail cache also receives the world config.
			this.mailCache           = new MailCache(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "mailCache.json"), getActiveWorldGen().getWorldConfig());
			this.compendium          = new Compendium(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "compendium.json"));
			this.settlements         = new Settlements(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "settlements.json"));
			this.transientInstanceCache
					                 = new TransientInstanceCache();
			// Created empty here and filled later in this method, from restHandlers.json, then
			// server mods, mods and codices.
			this.restHandlers 		 = new ArrayList();
			// The keys "motd" and "ccm" match those written by saveMOTD and
			// saveClientConnectMessage.
			this.motd                = FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "motd.json").getString("motd");
			this.clientConnectMessage
					                 = FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "clientConnectMessage.json").getString("ccm");
			// Must be set before convertConduitData, which reads and rewrites global properties.
			this.globalProperties    = FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "globalProperties.json");
			
			// politics.json is optional; without it the world has no politics and no politics map
			// layer.
			if(FileUtils.fileExists(getActiveWorldGen().getEtcPath() + "politics.json")) {
				this.politics        = new Politics(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "politics.json"));
			} else {
				this.politics        = null;
			}

			/*
			 * Convert the persisted attributes that use the 'conduit'
			 * wording to the 'itemPair' wording.
			 */
			convertConduitData();
			
			/*
			 * Remaining files loaded, update progress to 70% complete.
			 */
			Server.sendStartupProgressUpdate(0.7d, null);
			
			try {
				// Optional item cost calculation. It needs itemDefinitions and recipes already
				// loaded, because the calculator class named in calculatorImplementation receives
				// both. Any error, such as a missing file or a bad class, is ignored and the costs
				// stay as loaded.
				JSONObject baseCosts = FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "itemBaseCosts.json");
				
				if(baseCosts != null) {
					logger.info("itemBaseCosts.json is present. Autocalculating item costs using " + 
							baseCosts.getString("calculatorImplementation"));
					
					((IItemWorthCalculator)World.class.getClassLoader().loadClass(baseCosts.getString("calculatorImplementation")).newInstance())
						.calculateWorth(baseCosts, itemDefinitions, recipes);
				}
			} catch(Exception e) {
				//do nothing
			}
			
			// Loaded after the worth calculation has run over the item definitions.
			this.vendorCache         = new VendorCache(FileUtils.getJSONObject(getActiveWorldGen().getEtcPath() + "vendorCache.json"));
			
			// Order matters: processRESTRequest answers with the first handler whose handles()
			// accepts the request. Handlers from this file therefore take precedence over server
			// mod handlers, which take precedence over mod handlers, with codex handlers last.
			JSONArray rha = FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "restHandlers.json");
			
			// Handlers declared by server mods, then by mods, follow those of restHandlers.json.
			for(ServerMod serverMod : Server.getServerModCache().listServerMods()) {
				for(String handler : serverMod.listRESTHandlers()) {
					rha.put(handler);
				}
			}
			
			for(Mod mod : getModCache().listMods()) {
				for(Object handler : mod.listRESTHandlers()) {
					rha.put(handler);
				}
			}
			
			RESTHandler restHandler;
			
			// Each class is instantiated on its own; one that fails is logged and left out, and
			// the rest still register.
			for(int i=0; i<rha.length(); i++) {
				try {
					restHandlers.add(restHandler = (RESTHandler)World.class.getClassLoader().loadClass(rha.getString(i)).newInstance());
					
					logger.info("Successfully registered REST Handler '{}' for context '{}' with class {}.", 
							new Object[] {restHandler.getName(), restHandler.getContext(), rha.getString(i)});
				} catch(Exception e) {
					logger.error("Error loading REST Handler {}.", rha.getString(i));
				}
			}
			
			// register rest handlers declared by codices
			for(String cid : (Iterable<String>)compendium.listCodexIds()) {
				try {
					BaseCodexRESTHandler bcrh = compendium.getCodex(cid).getRestHandler();
					
					if(bcrh != null) {
						restHandlers.add(bcrh);
						
						logger.info("Successfully registered Codex REST Handler '{}' for context '{}' with class {}.", 
								new Object[] {bcrh.getName(), bcrh.getContext(), compendium.getCodex(cid).getRestHandlerClass()});						
					} else {
						logger.error("Error loading Codex REST Handler {}.", compendium.getCodex(cid).getRestHandlerClass());
					}
				} catch(Exception e) {
					logger.error("Error loading Codex REST Handler {}.", compendium.getCodex(cid).getRestHandlerClass());
				}
			}
			
			// Adds each achievement's id to the category whose id equals the achievement's
			// category, comparing every pair. For example, 3 categories and 40 achievements make
			// 120 comparisons. An achievement naming no existing category joins none.
			for(AchievementCategory ac : achievementCategories.list()) {
				for(BaseAchievement aa : achievementDefinitions.listAchievementDefinitions()) {
					if(aa.getCategory().equals(ac.getId())) {
						ac.addAchievementId(aa.getId());
					}
				}
			}
			
			/*
			 * Lists loaded, update progress to 80% complete.
			 */
			Server.sendStartupProgressUpdate(0.8d, null);

			/*
			 * Create the Tileset that represents the tileset for the current world.
			 */
			this.tileset             = new Tileset(getTilesetConfig(), chunkSize);
			
			this.worldInstance       = new WorldInstance();
			
			this.defaultCharacterTemplates = new ArrayList();
			
			JSONArray characterTemplates   = FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "defaultCharacterTemplates.json");
			
			// Each template's appearance data is fixed in place before a PlayerCharacter is built
			// from the same JSON object, with 0 as the second argument.
			for(int i=0; i<characterTemplates.length(); i++) {
				net.elvolin.state.character.Character.fixCharacterAppearanceData(characterTemplates.getJSONObject(i));
				defaultCharacterTemplates.add(new PlayerCharacter(characterTemplates.getJSONObject(i), 0l));
			}
			
			// storyArcs.json is optional; hasStoryArcs reports whether it was loaded.
			if(FileUtils.fileExists(getActiveWorldGen().getEtcPath() + "storyArcs.json")) {
				this.storyArcs       = new StoryArcs(FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "storyArcs.json"));
			} else {
				this.storyArcs       = null;
			}
			
			/*
			 * Generate byte representation for manifest objects
			 */
			this.manifest.generateByteRepresentation();
			
			// Settlements register their updateable entries only after all other definitions are
			// loaded.
			this.settlements.registerUpdateableSettlements();
			
			Server.sendStartupProgressUpdate(0.9d, null);
		} catch (Exception e) {
			// Any exception from the loading block is treated as fatal for the world.
			logger.error("Error reading world config. Exiting.");
			
			State.instance().getFatalErrorHandler().handleFatalError(e);
		}
	}
	
	/**
	 * Runs only after init has finished, since it needs the overworld instance and the asset
	 * manager init created.
	 */
	public void postInit() {
		getOverworldInstance().init();
		initWorldMapLayers();
	}
	
	/**
	 * The terrain, biome and relief layers are always rendered, and politics only when
	 * politics.json was loaded. The two listeners then let later terrain and elevation changes
	 * update the map.
	 */
	public void initWorldMapLayers() {
		getAssetManager().worldMapUpdated("terrain");
		logger.info("World Map Terrain Layer Rendered.");
		getAssetManager().worldMapUpdated("biome");
		logger.info("World Map Biome Layer Rendered.");
		getAssetManager().worldMapUpdated("relief");
		logger.info("World Map Relief Layer Rendered.");
		
		if(hasPolitics()) {
			getAssetManager().worldMapUpdated("politics");
			logger.info("World Map Politics Layer Rendered.");
		}
		
		getOverworldInstance().getTerrain().addTerrainChangeListener(new TerrainChangeWorldMapListener(this));
		getOverworldInstance().getTerrain().addElevationChangeListener(new ReliefChangeWorldMapListener(this));
	}
	
	/**
	 * Classes listed in environmentListeners.json come first, then those of each mod. A class that
	 * fails is logged and skipped without stopping the others.
	 */
	private void loadEnvironmentListeners() {
		JSONArray listenerClasses;
		
		listenerClasses = FileUtils.getJSONArray(getActiveWorldGen().getEtcPath() + "environmentListeners.json");
		
		for(int i=0; i<listenerClasses.length(); i++) {
			try {
				loadEnvironmentListener(listenerClasses.getString(i));
			} catch(Exception e) {
				// Logging sits in its own try because reading the class name from the array can
				// itself throw.
				try {
					logger.error("Error loading environment listener: " + listenerClasses.getString(i), e);
				} catch(Exception e1) {
					//Do nothing
				}
			}
		}
		
		for(Mod mod : getModCache().listMods()) {
			// Null entries in the mod list are skipped.
			if(mod != null) {
				for(String listenerClass : (Iterable<String>)mod.listEnvironmentListeners()) {
					try {
						loadEnvironmentListener(listenerClass);
					} catch(Exception e) {
						try {
							logger.error("Error loading environment listener: " + listenerClass + " for mod: " + mod.getName(), e);
						} catch(Exception e1) {
							//Do nothing
						}
					}
				}
			}
		}
	}
	
	/**
	 * The class must have a no-argument constructor and implement IEnvironmentListener. It
	 * registers with the environment subsystem, so subsystems must already be initialized.
	 */
	private void loadEnvironmentListener(String listenerClass) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		getSubsystems().getEnvironment().registerEnvironmentListener((IEnvironmentListener)World.class.getClassLoader().
				loadClass(listenerClass).newInstance());
	}
	
	/**
	 * The namespace array is a path of keys into the global properties. JSON errors are dropped,
	 * leaving the properties unchanged.
	 */
	public void setGlobalProperty(String[] namespace, Object value) {
		try {
			FileUtils.setNamespacedProperty(namespace, value, globalProperties);
		} catch (JSONException e) {
			//Do nothing
		}
	}

	/**
	 * Returns null when the path cannot be read, so null covers both a missing value and an error.
	 */
	public Object getGlobalProperty(String... namespace) {
		try {
			return FileUtils.getNamespacedProperty(namespace, globalProperties);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Under org.json, putting a null value removes the key. Changes reach disk only on
	 * saveGlobalProperties or saveState.
	 */
	public void setGlobalProperty(String key, Object value) {
		try {
			globalProperties.put(key, value);
		} catch (JSONException e) {
			//Do nothing
		}
	}
	
	/**
	 * Null is returned both for an absent key and for a read error.
	 */
	public Object getGlobalProperty(String key) {
		try {
			if(!(globalProperties.has(key))) {
				return null;
			}
			
			return globalProperties.get(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Returns null rather than 0 for an absent or non-numeric value, so callers can tell a missing
	 * value from zero.
	 */
	public Integer getGlobalPropertyAsInt(String key) {
		try {
			if(!(globalProperties.has(key))) {
				return null;
			}
			
			return globalProperties.getInt(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Same rules as getGlobalPropertyAsInt, read as a long; convertConduitData uses it to move the
	 * pair id counter.
	 */
	public Long getGlobalPropertyAsLong(String key) {
		try {
			if(!(globalProperties.has(key))) {
				return null;
			}
			
			return globalProperties.getLong(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public boolean hasGlobalProperty(String key) {
		return globalProperties.has(key);
	}
	
	/**
	 * Removal is in memory only until the global properties are saved.
	 */
	public void removeGlobalProperty(String key) {
		globalProperties.remove(key);
	}
	
	/**
	 * Null until init sets it; all config getters and save methods call through it.
	 */
	public IWorldGen getActiveWorldGen() {
		return worldGen;
	}
	
	/**
	 * Held in memory until saveMOTD or saveState writes it to motd.json.
	 */
	public void setMOTD(String motd) {
		this.motd = motd;
	}
	
	public String getMOTD() {
		return motd;
	}
	
	/**
	 * An empty string counts as no message, the same as null.
	 */
	public boolean hasClientConnectMessage() {
		if(this.clientConnectMessage != null && !"".equals(this.clientConnectMessage)) {
			return true;
		}
		
		return false;
	}
	
	public String getClientConnectMessage() {
		return this.clientConnectMessage;
	}
	
	public Subsystems getSubsystems() {
		return subsystems;
	}
	
	/**
	 * Each entry maps a behavior name to a class name to load. The length check is needed because
	 * org.json's getNames returns null for an empty object. A class that fails to load is left
	 * out, so getBehavior returns null for that name.
	 */
	private static Map loadBehaviors(JSONObject json) {
		Map behaviors = new HashMap();
		
		if(json.length() > 0) {
			for(String bn : JSONObject.getNames(json)) {
				try {
					behaviors.put(bn, World.class.getClassLoader().loadClass(json.getString(bn)));
				} catch (Exception e) {
					//do nothing
				}
			}
		}
		
		return behaviors;
	}
	
	/**
	 * Null for any unknown name or any behavior whose class failed to load.
	 */
	public Class getBehavior(String name) {
		return (Class)behaviors.get(name);
	}
	
	/**
	 * Returns the list itself, so changes by callers affect later users.
	 */
	public List<PlayerCharacter> getDefaultCharacterTemplates() {
		return defaultCharacterTemplates;
	}
	
	public Compendium getCompendium() {
		return compendium;
	}
	
	public Tileset getTileset() {
		return tileset;
	}
	
	public Object getSeed() {
		return seed;
	}
	
	public Random getRandom() {
		return random;
	}
	
	public int getPingInterval() {
		return pingInterval;
	}
	
	public long getDungeonTimeoutInterval() {
		return dungeonTimeoutInterval;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * The tileset implementation string from the subsystems, which init passes to the Tileset
	 * constructor.
	 */
	public String getTilesetConfig() {
		return subsystems.getTileset().getImpl();
	}
	
	public String getUIConfig() {
		return subsystems.getUI().getImpl();
	}
	
	public String getIconConfig() {
		return subsystems.getIcons().getImpl();
	}
	
	public IAssetManager getAssetManager() {
		return assetManager;
	}
	
	public Manifest getManifest() {
		return manifest;
	}
	
	public Metrics getMetrics() {
		return metrics;
	}
	
	public Recipes getRecipes() {
		return recipes;
	}
	
	/**
	 * Returns the internal sorted array; reordering it would break getBehaviorState(String).
	 */
	public final String[] getBehaviorStates() {
		return behaviorStates;
	}
	
	/**
	 * Maps an index back to a name, the reverse of the lookup below.
	 */
	public final String getBehaviorState(int i) {
		return behaviorStates[i];
	}
	
	/**
	 * Arrays.binarySearch returns a negative value for a missing name. With states {attack, flee,
	 * idle}, "flee" gives 1, while "guard" gives -3 (insertion point 2, minus 1, negated).
	 */
	public final int getBehaviorState(String state) {
		return Arrays.binarySearch(behaviorStates, state);
	}
	
	public SpriteDefinitions getSpriteDefinitions() {
		return spriteDefinitions;
	}
	
	public AreaOfEffectDefinitions getAreaOfEffectDefinitions() {
		return areaOfEffectDefinitions;
	}
	
	public SpellSchools getSpellSchools() {
		return spellSchools;
	}
	
	public Deities getDeities() {
		return deities;
	}
	
	public ItemDefinitions getItemDefinitions() {
		return itemDefinitions;
	}

	public ItemCache getItemCache() {
		return itemCache;
	}
	
	public VendorDefinitions getVendorDefinitions() {
		return vendorDefinitions;
	}
	
	public VendorCache getVendorCache() {
		return vendorCache;
	}
	
	public ModifierDefinitions getModifierDefinitions() {
		return modifierDefinitions;
	}
	
	public AchievementDefinitions getAchievementDefinitions() {
		return achievementDefinitions;
	}
	
	public QuestDefinitions getQuestDefinitions() {
		return questDefinitions;
	}
	
	public DialogueDefinitions getDialogueDefinitions() {
		return dialogueDefinitions;
	}
	
	public ModCache getModCache() {
		return modCache;
	}
	
	public MailCache getMailCache() {
		return mailCache;
	}
	
	public NpcDefinitions getNpcDefinitions() {
		return npcDefinitions;
	}
	
	public ProceduralNpcDefinitions getProceduralNpcDefinitions() {
		return proceduralNpcDefinitions;
	}
	
	public Advancements getAdvancements() {
		return advancements;
	}
	
	public CraftingDisciplines getCraftingDisciplines() {
		return craftingDisciplines;
	}
	
	public AchievementCategories getAchievementCategories() {
		return achievementCategories;
	}
	
	public AdvancementCategories getAdvancementCategories() {
		return advancementCategories;
	}
	
	public PartyManager getPartyManager() {
		return partyManager;
	}
	
	/**
	 * Builds a new list on every call, with the active transient instances first and the overworld
	 * last.
	 */
	public List listActiveInstances() {
		List activeInstances = new ArrayList();
		
		activeInstances.addAll(transientInstanceCache.listActiveInstances());
		activeInstances.add(worldInstance);
		
		return activeInstances;
	}
	
	/**
	 * Id 0 always means the overworld. Other ids return null when no transient cache exists or the
	 * lookup throws.
	 */
	public Instance getInstance(long instanceId) {
		if(instanceId == 0) {
			return worldInstance;
		} else if(transientInstanceCache == null) {
			return null;
		}
		
		try {
			return transientInstanceCache.getInstance(instanceId);
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * The overworld is the instance with id 0.
	 */
	public Instance getOverworldInstance() {
		return getInstance(0l);
	}
	
	public Instance getInstance(String worldCoordinate) {
		return transientInstanceCache.getInstance(worldCoordinate);
	}
	
	/**
	 * The overworld, id 0, is never closed; only active transient instances are dehydrated.
	 */
	public void closeInstance(long instanceId) {
		if(instanceId != 0 && transientInstanceCache != null && transientInstanceCache.hasActiveInstance(instanceId)) {
			transientInstanceCache.dehydrateInstance(instanceId);
		}
	}
	
	public boolean hasActiveInstance(long instanceId) {
		return transientInstanceCache.hasActiveInstance(instanceId);
	}
	
	/**
	 * Any lookup failure is reported as false.
	 */
	public boolean hasInstance(long instanceId) {
		try {
			return transientInstanceCache.hasInstance(instanceId);
		} catch(Exception e) {
			return false;
		}
	}
	
	public final Map getWorldConfig() {
		return this.getActiveWorldGen().getWorldConfig();
	}
	
	public Object getWorldConfigProperty(String key) {
		return this.getActiveWorldGen().getWorldConfigProperty(key);
	}

	/**
	 * Java chooses among these overloads by the static type of def. A literal 8 selects the int
	 * version, (short)8 the short one, and 900000L the long one. Each delegates to the world
	 * generator's matching method.
	 */
	public String getWorldConfigProperty(String key, String def) {
		return this.getActiveWorldGen().getWorldConfigProperty(key, def);
	}
	
	public boolean getWorldConfigProperty(String key, boolean def) {
		return this.getActiveWorldGen().getWorldConfigProperty(key, def);
	}
	
	public float getWorldConfigProperty(String key, float def) {
		return this.getActiveWorldGen().getWorldConfigProperty(key, def);
	}
	
	public double getWorldConfigProperty(String key, double def) {
		return this.getActiveWorldGen().getWorldConfigProperty(key, def);
	}
	
	public byte getWorldConfigProperty(String key, byte def) {
		return this.getActiveWorldGen().getWorldConfigProperty(key, def);
	}
	
	public short getWorldConfigProperty(String key, short def) {
		return this.getActiveWorldGen().getWorldConfigProperty(key, def);
	}
	
	public int getWorldConfigProperty(String key, int def) {
		return this.getActiveWorldGen().getWorldConfigProperty(key, def);
	}
	
	public long getWorldConfigProperty(String key, long def) {
		return this.getActiveWorldGen().getWorldConfigProperty(key, def);
	}
	
	public String getDefaultConsoleCmd() {
		return defaultConsoleCmd;
	}
	
	public String getDefaultAccessHandler() {
		return defaultAccessHandler;
	}
	
	public boolean isJsonWriteReadable() {
		return jsonWriteReadable;
	}
	
	public boolean rangeCheck(JSONObject command, Point location, net.elvolin.state.character.Character character) {
		if(command.isNull("range")) { 
			return true;
		}
		
		return true;
	}
	
	/**
	 * Converts the item's current hitBox to tiles. The upper-left corner is the item tile times
	 * the tile size plus the hitBox x and y; the lower-right adds w and h. The method returns true
	 * when either corner lies within range of location. Any error, such as the item not being in a
	 * known instance or its state having no hitBox, gives false.
	 */
	public boolean rangeCheck(int range, Point location, PlaceableItemInstance item) {
		try {
			Instance instance = this.getInstance(item.getInstanceId());
			
			JSONObject hitBox = item.getItemDef().getProps().getJSONObject("states").getJSONObject(item.getCurrentState()).getJSONObject("hitBox");
			
			Point ul = new Point((item.getLocation().getX() * instance.getTerrain().getTileSize()) + hitBox.getInt("x"), (item.getLocation().getY() * instance.getTerrain().getTileSize()) + hitBox.getInt("y"));
			Point lr = new Point(ul.getX() + hitBox.getInt("w"), ul.getY() + hitBox.getInt("h"));
			
			// Comparing squared distances avoids a square root. Range 3 gives 9, so corner offsets
			// of 2 and 2 (4 + 4 = 8) count as in range.
			int r = range * range;
			
			FastMath.pointToTile(ul, ul, instance.getTerrain());
			FastMath.pointToTile(lr, lr, instance.getTerrain());
			
			// Offsets are measured with FastMath.diff against the terrain size, from location to
			// each corner.
			int dw = FastMath.diff(location.getX(), ul.getX(), instance.getTerrain().getSize());
			int dh = FastMath.diff(location.getY(), ul.getY(), instance.getTerrain().getSize());
			
			int dw2 = FastMath.diff(location.getX(), lr.getX(), instance.getTerrain().getSize());
			int dh2 = FastMath.diff(location.getY(), lr.getY(), instance.getTerrain().getSize());
			
			// Only the upper-left and lower-right corners are tested, not the other two corners or
			// the edges between them.
			if(r >= (dw * dw) + (dh * dh) || r >= (dw2 * dw2) + (dh2 * dh2)) {
				return true;
			}
		} catch (Exception e) {
			//if the instance does not match the item, or no hitBox
			//is defined, we can't perform this check
			return false;
		}
		
		return false;
	}
	
	/**
	 * Passes with no check when the command is null, has no range, or the item's current state has
	 * no hitBox. Otherwise the integer range is checked against the item's corners.
	 */
	public boolean rangeCheck(JSONObject command, Point location, PlaceableItemInstance item) {
		if(command == null || command.isNull("range") || !(item.getItemDef().getProps().getJSONObject("states").getJSONObject(item.getCurrentState()).has("hitBox"))) { 
			return true;
		}
		
		return rangeCheck(command.getInt("range"), location, item);
	}
	
	public INameProvider getNameProvider() {
		return nameProvider;
	}
	
	public Settlements getSettlements() {
		return settlements;
	}
	
	public Politics getPolitics() {
		if(politics != null) {
			return politics;
		}
		
		return null;
	}
	
	public boolean hasPolitics() {
		if(politics != null) {
			return true;
		}
		
		return false;
	}
	
	public StoryArcs getStoryArcs() {
		return storyArcs;
	}
	
	public boolean hasStoryArcs() {
		if(storyArcs != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * The restore point snapshots the world before any file is rewritten. If the process stops
	 * during the saves below, the next init extracts that snapshot and the world returns to its
	 * state before this save. If the lock already exists, no snapshot is taken, but the saves
	 * still run.
	 */
	public void saveState() {
		try {
			logger.info("Creating restore point for current world: '{}'.", getActiveWorldGen().getWorldId());
			
			try {
				/* Establish a lock, then create an archive file and save
				 * the world directory to the archive file. Will conclude
				 * by removing the lock file.
				 */    			

				String activeWorldPath = FileUtils.getActualPath(getActiveWorldGen().getWorldId());
				String path = FileUtils.getTmpDir().getCanonicalPath() + "/." + getActiveWorldGen().getWorldId() + ".rp";
				String pathLock = path + ".lock";

				File world = new File(activeWorldPath);
				File restorePointLock = new File(pathLock);

				if(!(restorePointLock.exists())) {
					// The lock is created before the zip, so an interrupted zip leaves the lock
					// behind and init discards that archive.
					restorePointLock.createNewFile();

					ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(path));

					world.getPath().replace("\\", "/");
					String rp = world.getPath().replace("\\", "/");

					// Each top-level entry of the world directory is added to the archive against
					// the root path rp.
					for(File f : world.listFiles())
						FileUtils.addFileToArchive(f, zos, rp);

					zos.close();

					//Remove lock file once process completes
					FileUtils.delete(pathLock, true);					
				} else {
					logger.error("Restore point creation failed. Lock file present.");
				}
			} catch (Exception e) {
				logger.error("Restore point creation failed.", e);
			}
		} catch (WorldIdNotSetException e1) {
			//Do nothing
		}
		
		// Most of these save methods log their own errors, so one failed file does not stop the
		// rest.
		saveItemCache();
		saveVendorCache();
		saveMailCache();
		saveRecipes();
		saveQuests();
		saveNpcDefinitions();
		saveInstances();

		try {
			subsystems.saveSubsystems();
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting subsystems.", e);
		}

		saveMOTD();
		saveClientConnectMessage();
		saveGlobalProperties();
		saveAccounts();
		saveTimes();
		saveArcState();
		
		try {
			// Runs after every save has finished and deletes both the archive and any lock file.
			removeRestorePoint(getActiveWorldGen().getWorldId());
		} catch (WorldIdNotSetException e) {
			logger.error("Error removing restore point.", e);
		}
	}

	/**
	 * Persists each active account that State reports.
	 */
	public void saveAccounts() {
		for(String a : State.instance().listActiveAccounts()) {
			State.instance().findAccount(a).persistAccount();
		}
	}

	/**
	 * Writes the "motd" key that init reads back, using the readable or compact JSON format set by
	 * json.write.readable.
	 */
	public void saveMOTD() {
		JSONObject json;

		try {
			json = new JSONObject();

			json.put("motd", motd);

			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "motd.json", json, jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting message of the day", e);
		} catch (JSONException e) {
			logger.error("Error persisting message of the day", e);
		}
	}

	public void saveClientConnectMessage() {
		try {
			JSONObject json = new JSONObject();
			json.put("ccm", clientConnectMessage);
			
			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "clientConnectMessage.json", json, jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting client connnect message", e);
		} catch (JSONException e) {
			logger.error("Error persisting client connnect message", e);
		}
	}
	
	/**
	 * Writes the live global properties object, including any conversions made by
	 * convertConduitData.
	 */
	public void saveGlobalProperties() {
		try {
			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "globalProperties.json", globalProperties, jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting global properties", e);
		}
	}

	public void saveArcState() {
		try {
			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "arcState.json", arcManager.toJSONObject(), jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting arc state", e);
		} catch (JSONException e) {
			logger.error("Error persisting arc state", e);
		}
	}

	/**
	 * The overworld is saved first, then every open transient instance.
	 */
	public void saveInstances() {
		worldInstance.save();
		transientInstanceCache.saveAllOpenInstances();
	}

	public void saveItemCache() {
		try {
			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "itemCache.json", itemCache.toJSONObject(), jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting item cache", e);
		} catch (JSONException e) {
			logger.error("Error persisting item cache", e);
		}
	}

	public void saveVendorCache() {
		try {
			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "vendorCache.json", vendorCache.toJSONObject(), jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting vendor cache", e);
		} catch (JSONException e) {
			logger.error("Error persisting vendor cache", e);
		}
	}

	public void saveMailCache() {
		try {
			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "mailCache.json", mailCache.toJSONObject(), jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting mail cache", e);
		} catch (JSONException e) {
			logger.error("Error persisting mail cache", e);
		}
	}

	public void saveRecipes() {
		try {
			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "recipes.json", recipes.toJSONArray(), jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting recipe cache", e);
		} catch (JSONException e) {
			logger.error("Error persisting recipe cache", e);
		}
	}

	public void saveQuests() {
		try {
			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "quests.json", questDefinitions.toJSONObject(), jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting quest cache", e);
		} catch (JSONException e) {
			logger.error("Error persisting quest cache", e);
		}
	}

	public void saveNpcDefinitions() {
		try {
			FileUtils.writeJSON(getActiveWorldGen().getEtcPath() + "npcs.json", npcDefinitions.toJSONArray(), jsonWriteReadable);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting npc definitions", e);
		} catch (JSONException e) {
			logger.error("Error persisting npc definitions", e);
		}
	}

	/**
	 * Persists the created and last accessed times of the world.
	 */
	private void saveTimes() {
		try {
			Map times = new HashMap();
			times.put("created", String.valueOf(getCreated()));
			// getLastAccessed() also sets lastAccessed to the current time, so every call to
			// saveTimes stamps the time of the save.
			times.put("last.access", String.valueOf(getLastAccessed()));

			// Goes to times.cfg in the world root, the file init reads with getLTEQSeparatedMap.
			FileUtils.writeLTESeparatedValues(getActiveWorldGen().getWorldId() + "/times.cfg", times);
		} catch (WorldIdNotSetException e) {
			logger.error("Error persisting times", e);
		}
	}

	public long getCreated() {
		return created;
	}

	/**
	 * Reading through this overload updates the timestamp; use getLastAccessed(false) to read it
	 * unchanged.
	 */
	public long getLastAccessed() {
		return getLastAccessed(true);
	}

	public long getLastAccessed(boolean update) {
		if(update) {
			lastAccessed = new Date().getTime();
		}

		return lastAccessed;
	}
	
	/**
	 * Returns the live list that processRESTRequest walks in order.
	 */
	public final List listRESTHanders() {
		return restHandlers;
	}
	
	/**
	 * The first handler in registration order whose handles() accepts the request answers it. When
	 * none does, an unsupported-handler JSON is returned.
	 */
	public JSONObject processRESTRequest(String general, HttpServletRequest request) {
		for(RESTHandler rh : (List<RESTHandler>)restHandlers) {
			if(rh.handles(general)) {
				return rh.handle(general, request);
			}
		}

		return RESTHandler.getUnsupportedHandlerJSON(general);
	}
	
	public ArcManager getArcManager() {
		return arcManager;
	}
	
	/**
	 * Renames the old conduit keys to the item pair keys: one global counter property and two
	 * per-item attributes. Once the old keys are gone a second run changes nothing. For example,
	 * an item holding conduitPairId 7 ends up holding itemPairId 7 only.
	 */
	private void convertConduitData() {
		int up = 0;
		
		if(hasGlobalProperty("net.elvolin.next.conduit.pair.id")) {
			setGlobalProperty("net.elvolin.next.item.pair.id", getGlobalPropertyAsLong("net.elvolin.next.conduit.pair.id"));
			removeGlobalProperty("net.elvolin.next.conduit.pair.id");
			
			logger.info("Converted {} global property over to {}.", "net.elvolin.next.conduit.pair.id", "net.elvolin.next.item.pair.id");
		}
		
		// Only items with user-defined data can hold the old attributes.
		for(ItemInstance ii : getItemCache().listItemsWithUserDefinedData()) {
			boolean updated = false;
			
			try {
				if(ii.getUserDefinedData().has("conduitPairId")) {
					ii.getUserDefinedData().put("itemPairId", ii.getUserDefinedData().get("conduitPairId"));
					ii.getUserDefinedData().remove("conduitPairId");
					
					updated = true;
				}
				
				if(ii.getUserDefinedData().has("conduitSiblingId")) {
					ii.getUserDefinedData().put("pairedSiblingId", ii.getUserDefinedData().get("conduitSiblingId"));
					ii.getUserDefinedData().remove("conduitSiblingId");
					
					updated = true;
				}
				
				if(updated) {
					up++;
				}
			} catch (JSONException e) {
				//do nothing
			}
			
			
		}
		
		// Logs only when at least one item changed.
		if(up > 0) {
			logger.info("Converted {} items over to paired from conduit.", up);
		}
	}
	
	/**
	 * Creates a new object on every call from the CURRENCY subsystem implementation class, and
	 * returns null on any failure.
	 */
	public ICurrency newCurrencyInstance() {
		try {
			return (ICurrency)World.class.getClassLoader().loadClass(
					State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY")).newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Deletes both the .rp archive and its .lock file; a failure is only logged.
	 */
	private void removeRestorePoint(String activeWorld) {
		try {
			logger.info("Removing restore point for current world: '{}'.", activeWorld);
			
			FileUtils.delete(FileUtils.getTmpDir().getCanonicalPath() + "/." + activeWorld + ".rp", true);
			FileUtils.delete(FileUtils.getTmpDir().getCanonicalPath() + "/." + activeWorld + ".rp.lock", true);
		} catch (Exception e) {
			logger.error("Restore point removal failed.", e);
		}
	}
}
