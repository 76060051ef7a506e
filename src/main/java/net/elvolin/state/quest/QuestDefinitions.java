/*
 * Holds the world's quest catalog: quest definitions, procedural quests, quest hubs, and the id
 * sets for progress types, resolvers, triggers, and completion and abandon conditions. Loading
 * reads the base JSON, then every hub file under the etc quests/hubs folder, then merges each
 * mod's entries on top, and finally stores an MD5 hash of the serialized result. The catalog is
 * written back as JSON, with hubs going to their own files, and as binary, which leaves out
 * procedural quests and hubs. setQuest adds or redefines a single quest at runtime and abandons it
 * for characters who have it running.
 */
package net.elvolin.state.quest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.mod.Mod;
import net.elvolin.state.quest.procedural.ProceduralQuest;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestDefinitions implements Hashable, JSONObjectSerializable, ToBinary {

	private Logger logger;
	
	/**
	 * Maps a quest id to its Quest.
	 */
	private Map               quests;
	/**
	 * Maps a procedural quest id to its ProceduralQuest; ids carrying a hub prefix are resolved
	 * through questHubs instead.
	 */
	private Map               proceduralQuests;
	/**
	 * Maps a hub id to its QuestHub and is filled only from the hub files.
	 */
	private Map               questHubs;
	/**
	 * The id sets are TreeSets, so their JSON and binary output is sorted.
	 */
	private Set               progressIds;
	private Set               resolverIds;
	private Set               triggerIds;
	private Set               completionConditionIds;
	private Set               abandonConditionIds;
	/**
	 * Hash of toJSONObject taken at the end of fromJSONObject; setQuest leaves it unchanged.
	 */
	private String            md5Hash;
	
	public QuestDefinitions(
			JSONObject defs
	) {
		// The logger must exist before fromJSONObject runs, because that method logs. If loading
		// throws, the error is logged and the collections keep whatever was added before the
		// failure.
		logger = LoggerFactory.getLogger(QuestDefinitions.class);
		
		try {
			fromJSONObject(defs);
		
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public void setQuest(JSONObject questJSON) {
		// For a known id, every character running the quest abandons it before the definition is
		// overwritten, so abandonQuest still sees the old requirement conditions when it destructs
		// progress. The existing Quest object is then updated in place, so holders of it see the
		// new definition.
		if(this.quests.containsKey(questJSON.getString("questId"))) {
			for(PlayerCharacter character : State.instance().listCharacters()) {
				if(character.getQuesting().isQuestInProgress(questJSON.getString("questId"))) {
					character.getQuesting().abandonQuest(questJSON.getString("questId"));
				}
			}
			
			((Quest)this.quests.get(questJSON.getString("questId"))).fromJSONObject(questJSON);
		}else {
			// A new id gets a fresh Quest built from the JSON.
			this.quests.put(questJSON.getString("questId"), new Quest(questJSON));
		}
	}
	
	public Quest getQuest(String questId) {
		return (Quest)this.quests.get(questId);
	}
	
	public ProceduralQuest getProceduralQuest(String proceduralQuestId) {
		// Direct entries are checked before hubs, so a direct id wins over a hub-prefixed match.
		if(this.proceduralQuests.containsKey(proceduralQuestId)) {
			return (ProceduralQuest)this.proceduralQuests.get(proceduralQuestId);
		}
		
		for(String hubId : (Set<String>)this.questHubs.keySet()) {
			// Hub-scoped ids take the form hubId.localId. With hub town, the id town.fetch is
			// looked up as fetch in that hub, because the substring drops the hub id and the dot.
			if(proceduralQuestId.startsWith(hubId + ".")) {
				return ((QuestHub)this.questHubs.get(hubId)).getProceduralQuest(proceduralQuestId.substring(hubId.length() + 1));
			}
		}

		// Returns null when no direct entry exists and no hub id prefixes the id.
		return null;
	}
	
	public QuestHub getQuestHub(String questHubId) {
		return (QuestHub)this.questHubs.get(questHubId);
	}

	/**
	 * Works on the WorldGenerator's instance and rewrites quests.json in the etc folder. The
	 * toJSONObject call also rewrites every hub file.
	 */
	public static void addQuestWithSave(JSONObject questJSON) {
		QuestDefinitions qDefs = WorldGenerator.getQuestDefinitions();
		
		qDefs.setQuest(questJSON);
		
		FileUtils.writeJSON(WorldGenerator.getEtcPath() + "quests.json", qDefs.toJSONObject(), true);
	}
	
	@Override
	public void fromJSONObject(JSONObject defs) {
		// These counters record how many entries mods offered, not how many were new. A mod quest
		// that reuses a base id replaces the base entry, so the total size stays the same while
		// the mod count rises by one.
		int modQuestCnt          = 0;
		int modProceduralQuestCnt= 0;
		int modProgressCnt       = 0;
		int modTriggerCnt        = 0;
		int modResolverCnt       = 0;
		int modCompletionCondCnt = 0;
		int modAbandonCondCnt    = 0;
		
		// Every collection is recreated, so a reload discards earlier content, including previous
		// mod merges.
		this.quests                 = new HashMap();
		this.proceduralQuests       = new HashMap();
		this.questHubs              = new HashMap();
		this.progressIds            = new TreeSet();
		this.resolverIds            = new TreeSet();
		this.triggerIds             = new TreeSet();
		this.completionConditionIds = new TreeSet();
		this.abandonConditionIds    = new TreeSet();
		
		JSONArray jumpOffPoints;
		
		// The keys quests, procedural, progress, resolvers, triggers, conditions.completion and
		// conditions.abandon are all read with required getters, so a missing key throws out of
		// this method.
		JSONArray questsJSON = defs.getJSONArray("quests");

		for(int i=0;i<questsJSON.length();i++) {
			try {
				// A quest that fails to build is logged and skipped, and the rest still load.
				this.quests.put(questsJSON.getJSONObject(i).getString("questId"), new Quest(questsJSON.getJSONObject(i)));
			}catch(Exception e) {
				logger.error("Error loading quest {}!", questsJSON.getJSONObject(i).optString("questId"), e);
			}
		}
		
		JSONObject proceduralsJSON = defs.getJSONObject("procedural");
		JSONArray  keys            = null;
		
		if((keys = proceduralsJSON.names()) != null) {
			for(int i=0;i<keys.length();i++) {
				try {
					// Procedural entries that fail to build are dropped without logging.
					this.proceduralQuests.put(
							keys.getString(i), 
							(ProceduralQuest)State.makeObjectFromJSONDefinition(proceduralsJSON.getJSONObject(keys.getString(i)))
					);
				}catch(Exception e) {
					
				}
			}
		}
		
		JSONArray progressIdsJSON = defs.getJSONArray("progress");

		for(int i=0;i<progressIdsJSON.length();i++) {
			this.progressIds.add(progressIdsJSON.getString(i));
		}
		
		JSONArray resolverIdsJSON = defs.getJSONArray("resolvers");

		for(int i=0;i<resolverIdsJSON.length();i++) {
			this.resolverIds.add(resolverIdsJSON.getString(i));
		}
		
		JSONArray triggerIdsJSON = defs.getJSONArray("triggers");

		for(int i=0;i<triggerIdsJSON.length();i++) {
			this.triggerIds.add(triggerIdsJSON.getString(i));
		}
		
		JSONArray conditionIdsJSON = defs.getJSONObject("conditions").getJSONArray("completion");

		for(int i=0;i<conditionIdsJSON.length();i++) {
			this.completionConditionIds.add(conditionIdsJSON.getString(i));
		}
		
		jumpOffPoints = defs.getJSONObject("conditions").getJSONArray("abandon");

		for(int i=0;i<jumpOffPoints.length();i++) {
			this.abandonConditionIds.add(jumpOffPoints.getString(i));
		}
		
		// Hubs come from separate files, not from defs. A hub that fails to load is logged and
		// also passed to the fatal error handler.
		for(File qr : FileUtils.listFilesIn(WorldGenerator.getEtcPath() + "/quests/hubs/", new JsonFileFilter(this))) {
			try {
				QuestHub qHub = (QuestHub)State.makeObjectFromJSONDefinition(FileUtils.getJSONObject(qr.getAbsolutePath(), true));
				
				this.questHubs.put(qHub.getId(), qHub);
			}catch(Exception e) {
				logger.error("Error instantiating Quest Hub!", e);
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}

		// Mods are merged after the base data and hubs, so a mod's quest or procedural quest
		// replaces a base entry with the same id. Null mods are skipped.
		for(Mod mod : WorldGenerator.getModCache().listMods()) {
			if(mod == null) continue;
			
			for(String questId : (Iterable<String>)mod.listQuestIds()) {
				modQuestCnt++;
				
				this.quests.put(questId, mod.getQuest(questId));
			}
			
			for(String proceduralQuestId : (Iterable<String>)mod.listProceduralQuestIds()) {
				modProceduralQuestCnt++;
				
				this.proceduralQuests.put(proceduralQuestId, mod.getProceduralQuest(proceduralQuestId));
			}
			
			for(String questProgressId : (Iterable<String>)mod.listQuestProgress()) {
				modProgressCnt++;
				
				this.progressIds.add(questProgressId);
			}
			
			for(String questResolverId : (Iterable<String>)mod.listQuestResolvers()) {
				modResolverCnt++;
				
				this.resolverIds.add(questResolverId);
			}
			
			for(String questTriggerId : (Iterable<String>)mod.listQuestTriggers()) {
				modTriggerCnt++;
				
				this.triggerIds.add(questTriggerId);
			}
			
			for(String completionConditionId : (Iterable<String>)mod.listQuestCompletionConditions()) {
				modCompletionCondCnt++;
				
				this.completionConditionIds.add(completionConditionId);
			}
			
			for(String itemAbandonConditionId : (Iterable<String>)mod.listQuestAbandonConditions()) {
				modAbandonCondCnt++;
				
				this.abandonConditionIds.add(itemAbandonConditionId);
			}
		}
		
		// Hashed after the mod merge, so the hash covers the combined catalog; this toJSONObject
		// call also rewrites the hub files.
		this.md5Hash =  FileUtils.genMD5Hash(this.toJSONObject());
		
		logger.info("QuestDefinitions initialized with {} quest entries ({} from mods).", this.quests.size(), modQuestCnt);
		logger.info("QuestDefinitions initialized with {} procedural quest entries ({} from mods).", this.proceduralQuests.size(), modProceduralQuestCnt);
		logger.info("QuestDefinitions initialized with {} progress entries ({} from mods).", this.progressIds.size(), modProgressCnt);
		logger.info("QuestDefinitions initialized with {} resolver entries ({} from mods).", this.resolverIds.size(), modResolverCnt);
		logger.info("QuestDefinitions initialized with {} trigger entries ({} from mods).", this.triggerIds.size(), modTriggerCnt);
		logger.info("QuestDefinitions initialized with {} completion condition entries ({} from mods).", this.completionConditionIds.size(), modCompletionCondCnt);
		logger.info("QuestDefinitions initialized with {} abandon condition entries ({} from mods).", this.abandonConditionIds.size(), modAbandonCondCnt);
		logger.info("QuestDefinitions initialized with {} quest hub entries.", this.questHubs.size());
		
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject defs        	= new JSONObject();
		JSONObject conditions 	= new JSONObject();
		JSONObject procedurals	= new JSONObject();
		
		JSONArray  questsJSON         = new JSONArray();
		JSONArray  progressJSON       = new JSONArray();
		JSONArray  resolversJSON      = new JSONArray();
		JSONArray  triggersJSON       = new JSONArray();
		JSONArray  completionCondJSON = new JSONArray();
		JSONArray  abandonCondJSON    = new JSONArray();

		// Produces the shape fromJSONObject reads, except for hubs, which are written to their own
		// files as a side effect instead of being returned.
		defs.put("conditions", conditions);

		
		defs.put("quests", questsJSON);
			
		for(Quest quest : (Collection<Quest>)this.quests.values()) {
			questsJSON.put(quest.toJSONObject());
		}
		
		defs.put("procedural", procedurals);
			
		for(String key : (Set<String>)this.proceduralQuests.keySet()) {
			// Procedural quests are wrapped with makeJSONDefinitionFromObject, matching the
			// makeObjectFromJSONDefinition call used when loading.
			procedurals.put(key, State.makeJSONDefinitionFromObject((JSONObjectSerializable)this.proceduralQuests.get(key)));
		}
		
		defs.put("progress", progressJSON);
		
		for(String progressId : (Set<String>)this.progressIds) {
			progressJSON.put(progressId);
		}
		
		defs.put("resolvers", resolversJSON);
		
		for(String resolverId : (Set<String>)this.resolverIds) {
			resolversJSON.put(resolverId);
		}
		
		defs.put("triggers", triggersJSON);
		
		for(String triggerId : (Set<String>)this.triggerIds) {
			triggersJSON.put(triggerId);
		}
		
		
		conditions.put("completion", completionCondJSON);
		
		for(String condId : (Set<String>)this.completionConditionIds) {
			completionCondJSON.put(condId);
		}
		
		conditions.put("abandon", abandonCondJSON);
		
		for(String condId : (Set<String>)this.abandonConditionIds) {
			abandonCondJSON.put(condId);
		}
		
		// Each hub goes to quests/hubs/<hubId>.json, the folder that fromJSONObject scans.
		for(String questHubId : (Set<String>)this.questHubs.keySet()) {
			FileUtils.writeJSON(WorldGenerator.getEtcPath() + "/quests/hubs/" + questHubId + ".json", State.makeJSONDefinitionFromObject((JSONObjectSerializable)this.questHubs.get(questHubId)), true);
		}
		
		return defs;
	}
	
	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bos  = new ByteArrayOutputStream();
		EnhancedDataOutputStream  outStr = new EnhancedDataOutputStream(bos);
		
		try {
			// Each section starts with its count as a short, so a count must stay at or below
			// 32767 to read back as positive. Quests are written as their own bytes and the id
			// sets as UTF strings; procedural quests and hubs are not included.
			outStr.writeShort((short)quests.size());

			for(Quest quest : (Collection<Quest>)this.quests.values()) {
				outStr.write(quest.toBytes());
			}
			
			outStr.writeShort((short) this.progressIds.size());

			for(String progressId : (Set<String>)this.progressIds) {
				outStr.writeUTF(progressId);
			}
			
			outStr.writeShort((short) this.resolverIds.size());

			for(String resolverId : (Set<String>)this.resolverIds) {
				outStr.writeUTF(resolverId);
			}
			
			outStr.writeShort((short) this.triggerIds.size());

			for(String triggerId : (Set<String>)this.triggerIds) {
				outStr.writeUTF(triggerId);
			}
			
			outStr.writeShort((short) this.completionConditionIds.size());

			for(String condId : (Set<String>)this.completionConditionIds) {
				outStr.writeUTF(condId);
			}
			
			outStr.writeShort((short) this.abandonConditionIds.size());

			for(String condId : (Set<String>)this.abandonConditionIds) {
				outStr.writeUTF(condId);
			}
		} catch (Exception e) {
			
		} finally {
			try {
				outStr.close();
			} catch (Exception ex) {}
		}
		
		return bos.toByteArray();
	}

	@Override
	public String getMD5Hash() {
		return this.md5Hash;
	}

}
