/*
 * Loads one mod from its jar and its mod.json manifest, and keeps the manifest's contents in
 * memory for lookup by id. The constructor first loads the jar from the world mod path, then reads
 * mod.json from the resource path built from the id, and hands it to fromJSONObject.
 * fromJSONObject first replaces every collection with an empty one, then fills only the sections
 * the manifest contains. Most content sections become HashMaps keyed by an id field, so a repeated
 * id keeps the later entry and the list methods do not follow manifest order. The getters return
 * the fields themselves.
 */
package net.elvolin.state.mod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.server.PropertyDefinition;
import net.elvolin.server.ServerStatusItem;
import net.elvolin.server.login.ILoginCheckHandler;
import net.elvolin.state.State;
import net.elvolin.state.account.IAccountBlacklist;
import net.elvolin.state.account.IAccountWhitelist;
import net.elvolin.state.achievement.AchievementCategory;
import net.elvolin.state.aoe.AreaOfEffect;
import net.elvolin.state.character.advancement.AdvancementCategory;
import net.elvolin.state.compendium.Codex;
import net.elvolin.state.crafting.CraftingDiscipline;
import net.elvolin.state.dialogue.Dialogue;
import net.elvolin.state.quest.Quest;
import net.elvolin.state.quest.procedural.ProceduralQuest;
import net.elvolin.state.recipe.Recipe;
import net.elvolin.state.spell.SpellSchool;
import net.elvolin.state.vendor.Vendor;
import net.elvolin.util.FileUtils;
import net.elvolin.util.credit.Credit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mod implements JSONObjectSerializable {
	private Logger logger;
	
	private String id;
	
	private String name;
	private String version;
	private String description;
	
	/**
	 * commands, environmentListeners and restHandlers hold class-name strings exactly as listed in
	 * the manifest, while codices holds Codex objects built from each entry.
	 */
	private List commands;
	private List environmentListeners;
	private List restHandlers;
	private List codices;
	private List serverStatusItems;
	
	/**
	 * Filled with instances created by reflection from class names; an entry whose class fails to
	 * load or instantiate is logged and left out.
	 */
	private List loginCheckHandlers;
	
	/**
	 * Both are null unless the manifest names an implementation class and that class loads;
	 * hasAccountWhitelist and hasAccountBlacklist test for this.
	 */
	private IAccountWhitelist accountWhitelist;
	private IAccountBlacklist accountBlacklist;
		
	private List registeredServerProperties;
	private List registeredWorldProperties;
	
	/**
	 * Holds strings from the manifest's consoleParameterFilters array.
	 */
	private List consoleParameterFilters;
	
	/**
	 * Each item's raw JSON object, keyed by its itemId field.
	 */
	private Map items;
	
	private Map spellSchools;
	
	/**
	 * Maps a domain name to the JSONArray of deities given for it in the manifest's deities
	 * section.
	 */
	private Map deityDomains;
	
	private Map areasOfEffect;
	
	private Map vendors;
	
	private Map recipes;
	
	/**
	 * Both keep the raw JSON entries, keyed by their id field.
	 */
	private Map modifierDefs;
	private Map achievementDefs;
	
	private Map quests;
	private Map proceduralQuests;
	/**
	 * TreeSets, so these strings iterate in sorted order and a repeated entry is stored once.
	 */
	private Set questProgress;
	private Set questResolvers;
	private Set questTriggers;
	private Set questCompletionConditions;
	private Set questAbandonConditions;
	
	private Map dialogues;
	
	private Map craftingDisciplines;
	
	private Map achievementCategories;
	private Map advancementCategories;

	/**
	 * Maps a subsystem key to its implementation name, as also passed to the world's subsystems
	 * during loading.
	 */
	private Map subsystems;
	
	/**
	 * manifest is only set when the section exists, while etc becomes an empty JSONObject when it
	 * is absent.
	 */
	private JSONObject manifest;
	private JSONObject etc;
	
	/**
	 * null, not empty, when the manifest has no credits section.
	 */
	private List credits;
	
	public Mod(String id) {
		this.id=id;
		
		// The logger is created before the try block so that both catch blocks can use it.
		logger=LoggerFactory.getLogger(Mod.class);
		
		try {
			// The jar is loaded before the manifest is read as a resource and before
			// fromJSONObject loads any classes by name.
			FileUtils.loadJar(getModFilePath());
			
			// The dots in the id become path separators, so an id of my.mod reads my/mod/mod.json.
			fromJSONObject(
				FileUtils.getJSONObject(
					FileUtils.resourceAsStream(
						id.replace(".","/")+"/mod.json"
					)
				)
			);
		} catch (JSONException jsone) {
			// JSONException is caught before the general Exception so manifest parse errors get
			// their own message. Neither error is rethrown: the object is still created, and any
			// field not yet set stays null.
			logger.error("Parse of Mod: '{}' manifest failed!",id,jsone);
		} catch (Exception e) {
			logger.error("Load of Mod: '{}' failed!",id,e);
		}
	}
	
	public String getModFilePath() {
		// Unlike the resource path, the id keeps its dots here, so my.mod resolves to the world
		// mod path followed by my.mod.jar.
		return FileUtils.getActualPath(State.getWorldModPath()+getId()+".jar",true);
	}
	
	public boolean hasCredits() {
		// Lets callers tell a missing credits section (null) apart from an empty one.
		return credits!=null;
	}
	
	public List getCredits() {
		return credits;
	}
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getArtifact() {
		// Always returns null.
		return null;
	}

	public String getDescription() {
		return description;
	}
	
	public final JSONObject getManifest() {
		return manifest;
	}
	
	public final JSONObject getEtc() {
		return etc;
	}
	
	public final Iterable listCommands() {
		return commands;
	}

	public final Iterable listEnvironmentListeners() {
		return environmentListeners;
	}
	
	public final Iterable listRESTHandlers() {
		return restHandlers;
	}
	
	public final Iterable listCodices() {
		return codices;
	}
	
	public final Iterable<ServerStatusItem> listServerStatusItems() {
		return serverStatusItems;
	}
	
	public final int serverStatusItemsCount() {
		// Counts the list that fromJSONObject filled, which is empty when the manifest has no
		// serverStatusItems.
		return serverStatusItems.size();
	}
	
	public final Iterable<ILoginCheckHandler> listLoginCheckHandlers() {
		return loginCheckHandlers;
	}

	public final boolean hasAccountWhitelist() {
		return accountWhitelist!=null;
	}
	
	public final boolean hasAccountBlacklist() {
		return accountBlacklist!=null;
	}
	
	public final IAccountWhitelist getAccountWhitelist() {
		return accountWhitelist;
	}
	
	public final IAccountBlacklist getAccountBlacklist() {
		return accountBlacklist;
	}
	
	public final Iterable<PropertyDefinition> listRegisteredServerProperties() {
		return registeredServerProperties;
	}
	
	public final Iterable<PropertyDefinition> listRegisteredWorldProperties() {
		return registeredWorldProperties;
	}
	
	public final Iterable listConsoleParameterFilters() {
		return consoleParameterFilters;
	}
	
	public final Iterable<String> listItemIds() {
		// Returns the map's key view, so iteration follows HashMap order, not manifest order.
		return items.keySet();
	}
	
	public final JSONObject getItem(String itemId) {
		// Returns null for an unknown id; containsKey in hasItem is the way to tell absence apart.
		return (JSONObject)items.get(itemId);
	}
	
	public boolean hasItem(String itemId) {
		return items.containsKey(itemId);
	}
	
	public final Iterable<String> listSpellSchoolIds() {
		return spellSchools.keySet();
	}
	
	public final SpellSchool getSpellSchool(String id) {
		return (SpellSchool)spellSchools.get(id);
	}
	
	public boolean hasSpellSchool(String id) {
		return spellSchools.containsKey(id);
	}

	public final Iterable listDeityDomains() {
		// Keys are the domain names taken from each deities entry.
		return deityDomains.keySet();
	}

	public final JSONArray getDeityDomain(String domain) {
		return (JSONArray)deityDomains.get(domain);
	}

	public boolean hasDeityDomain(String domain) {
		return deityDomains.containsKey(domain);
	}
	
	public final Iterable listAreaOfEffectIds() {
		return areasOfEffect.keySet();
	}
	
	public final AreaOfEffect getAreaOfEffect(String id) {
		return (AreaOfEffect)areasOfEffect.get(id);
	}
	
	public boolean hasAreaOfEffect(String id) {
		return areasOfEffect.containsKey(id);
	}
	
	public final Iterable listVendorIds() {
		return vendors.keySet();
	}
	
	public final Vendor getVendor(String id) {
		return (Vendor)vendors.get(id);
	}

	public boolean hasVendor(String id) {
		return vendors.containsKey(id);
	}

	public final Iterable<String> listRecipeIds() {
		return recipes.keySet();
	}
	
	public final Recipe getRecipe(String id) {
		return (Recipe)recipes.get(id);
	}
	
	public boolean hasRecipe(String id) {
		return recipes.containsKey(id);
	}
	
	public final Iterable listModifierDefIds() {
		return modifierDefs.keySet();
	}
	
	public final JSONObject getModifierDef(String id) {
		return (JSONObject)modifierDefs.get(id);
	}
	
	public boolean hasModifierDef(String id) {
		return modifierDefs.containsKey(id);
	}
	
	public Iterable<String> listAchievementDefIds() {
		return achievementDefs.keySet();
	}
	
	public final JSONObject getAchievementDef(String id) {
		return (JSONObject)achievementDefs.get(id);
	}
	
	public boolean hasAchievementDef(String id) {
		return achievementDefs.containsKey(id);
	}

	public final Iterable listProceduralQuestIds() {
		// Keys are the property names of the procedural object, not a field inside each
		// definition.
		return proceduralQuests.keySet();
	}
	
	public final ProceduralQuest getProceduralQuest(String id) {
		return (ProceduralQuest)proceduralQuests.get(id);
	}
	
	public final Iterable listQuestIds() {
		return quests.keySet();
	}
	
	public final Quest getQuest(String id) {
		return (Quest)quests.get(id);
	}
	
	public final Iterable listQuestProgress() {
		// This set and the other quest sets below iterate in sorted string order.
		return questProgress;
	}
	
	public final Iterable listQuestResolvers() {
		return questResolvers;
	}
	
	public final Iterable listQuestTriggers() {
		return questTriggers;
	}

	public final Iterable listQuestCompletionConditions() {
		return questCompletionConditions;
	}
	
	public final Iterable listQuestAbandonConditions() {
		return questAbandonConditions;
	}

	public boolean hasQuest(String id) {
		return quests.containsKey(id);
	}
	
	public final Iterable listDialogueIds() {
		return dialogues.keySet();
	}
	
	public final Dialogue getDialogue(String id) {
		return (Dialogue)dialogues.get(id);
	}
	
	public boolean hasDialogue(String id) {
		return dialogues.containsKey(id);
	}
	
	public final Iterable listCraftingDisciplineIds() {
		return craftingDisciplines.keySet();
	}
	
	public final CraftingDiscipline getCraftingDiscipline(String id) {
		return (CraftingDiscipline)craftingDisciplines.get(id);
	}
	
	public boolean hasCraftingDiscipline(String id) {
		return craftingDisciplines.containsKey(id);
	}

	public final Iterable<String> listAchievementCategoryIds() {
		return achievementCategories.keySet();
	}
	
	public final AchievementCategory getAchievementCategory(String id) {
		return (AchievementCategory)achievementCategories.get(id);
	}

	public boolean hasAchievementCategory(String id) {
		return achievementCategories.containsKey(id);
	}
	
	public final Iterable listAdvancementCategoryIds() {
		return advancementCategories.keySet();
	}
	
	public final AdvancementCategory getAdvancementCategory(String id) {
		return (AdvancementCategory)advancementCategories.get(id);
	}

	public boolean hasAdvancementCategory(String id) {
		return advancementCategories.containsKey(id);
	}
	
	public String getSubsystemImpl(String key) {
		// Returns null when the key was not declared in this mod's subsystems section.
		return (String)subsystems.get(key);
	}
	
	public final Collection listSubsystems() {
		return subsystems.keySet();
	}

	@Override
	public void fromJSONObject(JSONObject jsonObj) {
		// getString throws JSONException if name, description or version is missing, which stops
		// the parse before any collection is created; the constructor logs this as a manifest
		// parse failure.
		name=jsonObj.getString("name");
		
		 description=jsonObj.getString("description");
		version=jsonObj.getString("version");
		
		// Each collection is replaced on every call, so entries from an earlier call never mix in
		// and an absent section leaves an empty collection rather than null.
		commands=new ArrayList();
		environmentListeners=new ArrayList();
		restHandlers=new ArrayList();
		codices=new ArrayList();

		serverStatusItems=new ArrayList();
		
		loginCheckHandlers=new ArrayList();
		
		// Reset so that a manifest without the implementation keys leaves both null.
		accountWhitelist=null;
		accountBlacklist=null;
		
		registeredServerProperties=new ArrayList();
		registeredWorldProperties=new ArrayList();
		
		consoleParameterFilters=new ArrayList();
		
		items=new HashMap();
		
		spellSchools=new HashMap();
		
		deityDomains=new HashMap();
		
		areasOfEffect=new HashMap();

		vendors=new HashMap();
		
		recipes=new HashMap();
		
		modifierDefs=new HashMap();
		achievementDefs=new HashMap();

		quests=new HashMap();
		proceduralQuests=new HashMap();
		questProgress=new TreeSet();
		questResolvers=new TreeSet();
		questTriggers=new TreeSet();
		questCompletionConditions=new TreeSet();
		questAbandonConditions=new TreeSet();
		
		dialogues=new HashMap();

		craftingDisciplines=new HashMap();
		
		achievementCategories=new HashMap();
		advancementCategories=new HashMap();
		
		subsystems=new HashMap();
		
		// Each credits element must be a JSON object; one Credit is built per element, in array
		// order.
		if (jsonObj.has("credits")) {
			JSONArray array=jsonObj.getJSONArray("credits");
			
			credits=new ArrayList();
			
			for (int i=0;i<array.length();i++)
				credits.add(new Credit(array.getJSONObject(i)));
		} else
			credits=null;
		
		// Each subsystems entry has key and impl strings. The world registration is attempted
		// first and any failure there is ignored, but the pair is still recorded in the local map.
		if (jsonObj.has("subsystems")) {
			JSONArray array=jsonObj.getJSONArray("subsystems");
			
			for (int i=0;i<array.length();i++) {
				try {
					State.instance().getWorld().getSubsystems().setSubsystem(array.getJSONObject(i).getString("key"),array.getJSONObject(i).getString("impl"));
				} catch (Exception e) {
				}
				
				// If key or impl is missing, the error swallowed above is thrown again here and
				// ends the parse.
				subsystems.put(
					array.getJSONObject(i).getString("key"),
					array.getJSONObject(i).getString("impl")
				);
			}
		}
		
		// Stored as plain strings; nothing is loaded or checked here.
		if (jsonObj.has("commands")) {
			JSONArray array=jsonObj.getJSONArray("commands");
			
			for (int i=0;i<array.length();i++)
				commands.add(array.getString(i));
		}

		if (jsonObj.has("environmentListeners")) {
			JSONArray array=jsonObj.getJSONArray("environmentListeners");
			
			for (int i=0;i<array.length();i++)
				environmentListeners.add(array.getString(i));
		}
		
		if (jsonObj.has("restHandlers")) {
			JSONArray array=jsonObj.getJSONArray("restHandlers");
			
			for (int i=0;i<array.length();i++)
				restHandlers.add(array.getString(i));
		}
		
		// Codex and ServerStatusItem objects are built from each element here, so an error in any
		// of their constructors ends the parse.
		if (jsonObj.has("codices")) {
			JSONArray array=jsonObj.getJSONArray("codices");
			
			for (int i=0;i<array.length();i++)
				codices.add(new Codex(array.getJSONObject(i)));
		}
		
		if (jsonObj.has("serverStatusItems")) {
			JSONArray array=jsonObj.getJSONArray("serverStatusItems");
			
			for (int i=0;i<array.length();i++)
				serverStatusItems.add(new ServerStatusItem(array.getJSONObject(i)));
		}
		
		if (jsonObj.has("loginCheckHandlers")) {
			JSONArray array=jsonObj.getJSONArray("loginCheckHandlers");
			
			// Each handler class is loaded through Mod's own class loader and built with its
			// no-argument constructor; a failure is logged and the loop goes on to the next name.
			for (int i=0;i<array.length();i++) {
				try {
					loginCheckHandlers.add((ILoginCheckHandler)Mod.class.getClassLoader().loadClass(array.getString(i)).newInstance());
				} catch (Exception e) {
					logger.error("Login handler '{}' failed to load!",array.getString(i),e);
				}
			}
		}

		// On failure the field keeps the null set above, so hasAccountWhitelist then returns
		// false.
		if (jsonObj.has("whitelistImplementation"))
			try {
				accountWhitelist=(IAccountWhitelist)Mod.class.getClassLoader().loadClass(jsonObj.getString("whitelistImplementation")).newInstance();
			} catch (Exception e) {
				logger.error("Account whitelist '{}' failed to load!",jsonObj.getString("whitelistImplementation"),e);
			}

		// Same handling as the whitelist above, for the blacklist class.
		if (jsonObj.has("blacklistImplementation"))
			try {
				accountBlacklist=(IAccountBlacklist)Mod.class.getClassLoader().loadClass(jsonObj.getString("blacklistImplementation")).newInstance();
			} catch (Exception e) {
				logger.error("Account blacklist '{}' failed to load!",jsonObj.getString("blacklistImplementation"),e);
			}

		// Server and world property definitions are parsed the same way, one PropertyDefinition
		// per array element.
		if (jsonObj.has("registeredServerProperties")) {
			JSONArray array=jsonObj.getJSONArray("registeredServerProperties");
			
			for (int i=0;i<array.length();i++)
				registeredServerProperties.add(new PropertyDefinition(array.getJSONObject(i)));
		}
		
		if (jsonObj.has("registeredWorldProperties")) {
			JSONArray array=jsonObj.getJSONArray("registeredWorldProperties");
			
			for (int i=0;i<array.length();i++)
				registeredWorldProperties.add(new PropertyDefinition(array.getJSONObject(i)));
		}
		
		if (jsonObj.has("consoleParameterFilters")) {
			JSONArray array=jsonObj.getJSONArray("consoleParameterFilters");
			
			for (int i=0;i<array.length();i++)
				consoleParameterFilters.add(array.getString(i));
		}
		
		// The whole element is stored as-is; if two elements share an itemId, the later one
		// replaces the earlier.
		if (jsonObj.has("items")) {
			JSONArray array=jsonObj.getJSONArray("items");
			
			for (int i=0;i<array.length();i++)
				items.put(
					array.getJSONObject(i).getString("itemId"),
					array.getJSONObject(i)
				);
		}
		
		if (jsonObj.has("spellSchools")) {
			JSONArray array=jsonObj.getJSONArray("spellSchools");
			
			for (int i=0;i<array.length();i++)
				spellSchools.put(
					array.getJSONObject(i).getString("id"),
					new SpellSchool(array.getJSONObject(i))
				);
		}
		
		// For an element with domain x and a deities array, that array is stored under x; a
		// repeated domain keeps the later array.
		if (jsonObj.has("deities")) {
			JSONArray array=jsonObj.getJSONArray("deities");
			
			for (int i=0;i<array.length();i++) {
				String domain=array.getJSONObject(i).getString("domain");
				JSONArray deities=array.getJSONObject(i).getJSONArray("deities");
				
				deityDomains.put(domain,deities);
			}
		}
		
		// Areas of effect, vendors and recipes are each keyed by their own id field (aoeId,
		// vendorId, recipeId) and built by their type's constructor.
		if (jsonObj.has("aoes")) {
			JSONArray array=jsonObj.getJSONArray("aoes");
			
			for (int i=0;i<array.length();i++)
				areasOfEffect.put(
					array.getJSONObject(i).getString("aoeId"),
					new AreaOfEffect(array.getJSONObject(i))
				);
		}
		
		if (jsonObj.has("vendors")) {
			JSONArray array=jsonObj.getJSONArray("vendors");
			
			for (int i=0;i<array.length();i++)
				vendors.put(
					array.getJSONObject(i).getString("vendorId"),
					new Vendor(array.getJSONObject(i))
				);
		}
		
		if (jsonObj.has("recipes")) {
			JSONArray array=jsonObj.getJSONArray("recipes");
			
			for (int i=0;i<array.length();i++)
				recipes.put(
					array.getJSONObject(i).getString("recipeId"),
					new Recipe(array.getJSONObject(i))
				);
		}
		
		// Modifiers and achievements are kept as raw JSON keyed by id, like items.
		if (jsonObj.has("modifiers")) {
			JSONArray array=jsonObj.getJSONArray("modifiers");
			
			for (int i=0;i<array.length();i++)
				modifierDefs.put(
					array.getJSONObject(i).getString("id"),
					array.getJSONObject(i)
				);
		}
		
		if (jsonObj.has("achievements")) {
			JSONArray array=jsonObj.getJSONArray("achievements");
			
			for (int i=0;i<array.length();i++)
				achievementDefs.put(
					array.getJSONObject(i).getString("id"),
					array.getJSONObject(i)
				);
		}
		
		// All quest data sits under a nested questing object.
		if (jsonObj.has("questing")) {
			JSONObject questingObj=jsonObj.getJSONObject("questing");
			
			if (questingObj.has("quests")) {
				JSONArray array=questingObj.getJSONArray("quests");
				
				// Unlike most sections, a JSONException from one quest is logged with its questId
				// and the loop goes on; optString is used so a missing questId does not throw
				// again in the handler. Other exception types still end the parse.
				for (int i=0;i<array.length();i++)
					try {
						quests.put(
							array.getJSONObject(i).getString("questId"),
							new Quest(array.getJSONObject(i))
						);
					} catch (JSONException jsone) {
						logger.error("Quest '{}' of Mod: '{}' failed to load!",array.getJSONObject(i).optString("questId"),id,jsone);
					}
			}
			
			// Each property of the procedural object is one definition, built through
			// State.makeObjectFromJSONDefinition and stored under its property name; any failure,
			// including a failed cast, drops that entry without logging.
			if (questingObj.has("procedural")) {
				JSONObject proceduralObj=questingObj.getJSONObject("procedural");
				JSONArray keys=proceduralObj.names();
				
				for (int i=0;i<keys.length();i++)
					try {
						proceduralQuests.put(
							keys.getString(i),
							(ProceduralQuest)State.makeObjectFromJSONDefinition(proceduralObj.getJSONObject(keys.getString(i)))
						);
					} catch (Exception e) {
					}
			}
			
			// The progress, resolvers and triggers arrays are read as strings into their sorted
			// sets.
			if (questingObj.has("progress")) {
				JSONArray array=questingObj.getJSONArray("progress");
				
				for (int i=0;i<array.length();i++)
					questProgress.add(array.getString(i));
			}
			
			if (questingObj.has("resolvers")) {
				JSONArray array=questingObj.getJSONArray("resolvers");
				
				for (int i=0;i<array.length();i++)
					questResolvers.add(array.getString(i));
			}
			
			if (questingObj.has("triggers")) {
				JSONArray array=questingObj.getJSONArray("triggers");
				
				for (int i=0;i<array.length();i++)
					questTriggers.add(array.getString(i));
			}
			
			// Conditions are a nested object with separate completion and abandon arrays, both
			// optional.
			if (questingObj.has("conditions")) {
				JSONObject questingConditionsObj=questingObj.getJSONObject("conditions");
				
				if (questingConditionsObj.has("completion")) {
					JSONArray array=questingConditionsObj.getJSONArray("completion");
					
					for (int i=0;i<array.length();i++)
						questCompletionConditions.add(array.getString(i));
				}
								
				if (questingConditionsObj.has("abandon")) {
					JSONArray array=questingConditionsObj.getJSONArray("abandon");
					
					for (int i=0;i<array.length();i++)
						questAbandonConditions.add(array.getString(i));
				}
			}
		}
		
		// The manifest key is the singular dialogue, and entries are keyed by dialogueId.
		if (jsonObj.has("dialogue")) {
			JSONArray array=jsonObj.getJSONArray("dialogue");
			
			for (int i=0;i<array.length();i++)
				dialogues.put(
					array.getJSONObject(i).getString("dialogueId"),
					new Dialogue(array.getJSONObject(i))
				);
		}
		
		// Crafting disciplines and both category kinds are keyed by their id field.
		if (jsonObj.has("craftingDisciplines")) {
			JSONArray array=jsonObj.getJSONArray("craftingDisciplines");
			
			for (int i=0;i<array.length();i++)
				craftingDisciplines.put(
					array.getJSONObject(i).getString("id"),
					new CraftingDiscipline(array.getJSONObject(i))
				);
		}
		
		if (jsonObj.has("achievementCategories")) {
			JSONArray array=jsonObj.getJSONArray("achievementCategories");
			
			for (int i=0;i<array.length();i++)
				achievementCategories.put(
					array.getJSONObject(i).getString("id"),
					new AchievementCategory(array.getJSONObject(i))
				);
		}
		
		if (jsonObj.has("advancementCategories")) {
			JSONArray array=jsonObj.getJSONArray("advancementCategories");
			
			for (int i=0;i<array.length();i++)
				advancementCategories.put(
					array.getJSONObject(i).getString("id"),
					new AdvancementCategory(array.getJSONObject(i))
				);
		}
		
		// Left unset when absent, so getManifest may return null.
		if (jsonObj.has("manifest"))
			manifest=jsonObj.getJSONObject("manifest");
		
		// Defaults to an empty object, so getEtc returns non-null once the parse gets this far.
		if (jsonObj.has("etc"))
			etc=jsonObj.getJSONObject("etc");
		else
			etc=new JSONObject();
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}
}
