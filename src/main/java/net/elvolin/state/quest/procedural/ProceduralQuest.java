/*
 * Builds quest definitions as JSON objects from reusable procedural templates. A template's stored
 * properties either name a base template, in which case make merges them with the caller's
 * properties and hands the result down to that base, or feed the text fields and the requirement,
 * completion and abandon arrays straight into init. The get helpers each wrap a type class name
 * and a props object into a requirement, abandon or completion entry for callers to append to
 * those arrays. Some helpers reach past the quest object: proximity requirements edit and save NPC
 * definitions, and the unique-item delivery builder creates and saves an item definition.
 */
package net.elvolin.state.quest.procedural;

import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.NpcDefinitions;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.ItemDefinitions;
import net.elvolin.state.quest.QuestHook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A procedural quest template whose definition is the JSON it was built from; each call to make or
 * init returns a fresh quest object and does not change the template's properties.
 */
public class ProceduralQuest implements JSONObjectSerializable {
	/**
	 * Set from the definition's "id" key, or the empty string when that key is absent.
	 */
	private String 	id;
	/**
	 * The definition object passed to fromJSONObject, held by reference rather than copied, so
	 * later edits to that object show through here.
	 */
	private JSONObject defProps;
	
	public ProceduralQuest(JSONObject pq) {
		try {
			// A JSONException from reading the definition is swallowed, leaving the template built
			// with whatever fields were set before the failure.
			fromJSONObject(pq);
		} catch (JSONException e) {
		}
	}
	
	public JSONObject getDefProps() {
		return defProps;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Builds the common skeleton of a quest; callers then append to the empty requirements,
	 * completion and abandon arrays. Every text field is passed through State.filter with the same
	 * replacements map, so placeholders resolve consistently across name, detail, summary and the
	 * rest.
	 */
	public JSONObject init(
			String questId,
			String iconId,
			String name, 
			String detail, 
			String summary, 
			String acceptance, 
			String success, 
			boolean repeatable,
			String[] prereqs,
			QuestHook triggerHook,
			QuestHook resolverHook,
			Map replacements
	) throws JSONException {
		
		JSONObject quest = new JSONObject();
		JSONArray  prerequisites = new JSONArray();
		// Both hooks must be non-null, since their names are read before anything else happens.
		String triggerName = triggerHook.getIdentifierName();
		String resolverName = resolverHook.getIdentifierName();
		
		if(prereqs != null)
			for(String pr : prereqs)
				prerequisites.put(pr);
		
		// A null map is replaced by a new local map, but the caller's variable keeps its null, so
		// the map built here is not seen by the caller.
		if(replacements == null)
			replacements = new HashMap<String,String>();
		
		// Adds the hook names, wrapped in bold tags, to the caller's map, so the map is changed
		// and still holds these keys after init returns; a null name adds no key.
		if(triggerName != null)
			replacements.put("triggerName", "<b>" + triggerName + "</b>");
		if(resolverName != null)
			replacements.put("resolverName", "<b>" + resolverName + "</b>");
		
		quest.put("questId", State.filter(questId,replacements));
		quest.put("iconId", State.filter(iconId,replacements));
		quest.put("name", State.filter(name,replacements));
		quest.put("detail", State.filter(detail,replacements));
		quest.put("summary", State.filter(summary,replacements));
		quest.put("acceptance", State.filter(acceptance,replacements));
		quest.put("success", State.filter(success,replacements));
		quest.put("repeatable", repeatable);
		quest.put("prerequisites", prerequisites);
		
		quest.put("trigger", makeTrigger(triggerHook));
		quest.put("resolver", makeResolver(resolverHook));
		// The three arrays start empty; make overwrites them from its props, and the configure and
		// get helpers append to them.
		quest.put("requirements", new JSONArray());
		quest.put("completion", new JSONArray());
		quest.put("abandon", new JSONArray());
				
		return quest;
	}

	/**
	 * Resolves a quest through the template chain. With a "baseQuest", this definition's
	 * properties are copied, the caller's JSONObject keys override them, and the merged object
	 * becomes the makeProps of the base template's make. For example, template A naming base B:
	 * A.make copies A's properties, overlays the caller's keys, and calls B.make with the result;
	 * B has no base, so it reads questId, name and the rest from that merged object. B's points of
	 * interest are attached inside B.make, and A's after it returns.
	 */
	public JSONObject make(String questId, Object makeProps, QuestHook triggerHook, QuestHook resolverHook, boolean repeatable, String[] prereqs, Map replacements) throws JSONException {
		JSONObject quest = null;
		
		if(defProps.has("baseQuest")) {
			ProceduralQuest baseQuest = WorldGenerator.getQuestDefinitions().getProceduralQuest(defProps.getString("baseQuest"));
			// Copies through a string round trip so the overlay below never changes this
			// template's stored properties.
			JSONObject newDefProps = new JSONObject(defProps.toString());
			
			if(makeProps instanceof JSONObject) {
				JSONArray props = ((JSONObject)makeProps).names();
				if(props != null)
					for(int jdx = 0; jdx < props.length(); ++jdx)
						newDefProps.put(props.getString(jdx), ((JSONObject)makeProps).get(props.getString(jdx)));
			} else
				newDefProps.put("makeProps", makeProps);
			
			quest = baseQuest.make(questId, newDefProps, triggerHook, resolverHook, repeatable, prereqs, replacements);
		} else {
			// At the bottom of a chain the props must be a JSONObject with all seven text keys and
			// the three arrays, or getString and getJSONArray throw JSONException to the caller.
			if(makeProps instanceof JSONObject) { 
				JSONObject mps = (JSONObject)makeProps;
				
				quest = init(
					mps.getString("questId"),
					mps.getString("iconId"),
					mps.getString("name"),
					mps.getString("detail"),
					mps.getString("summary"),
					mps.getString("acceptance"),
					mps.getString("success"),
					repeatable,
					prereqs,
					triggerHook,
					resolverHook,
					replacements				
				);
							
				// Replaces the empty arrays from init with the ones from props, so the props hold
				// the quest's full requirement, completion and abandon lists.
				quest.put("requirements", mps.getJSONArray("requirements"));
				quest.put("completion", mps.getJSONArray("completion"));
				quest.put("abandon", mps.getJSONArray("abandon"));
			} 
		}
		
		// Uses this template's own points of interest, not the merged ones, so each level of a
		// chain attaches its own.
		if(defProps.has("pointsOfInterest")) {
			makePointsOfInterest(quest,defProps.getJSONArray("pointsOfInterest"),makeProps,replacements);
		}
		return quest;
	}
	
	/**
	 * For each point-of-interest entry, finds every requirement whose "id" equals the entry's
	 * "progressId" and appends the entry's "impl" to that requirement's "pointsOfInterest" array,
	 * creating the array on first use. Matching is by exact string, so two requirements sharing an
	 * id both receive the entry.
	 */
	protected void makePointsOfInterest(JSONObject quest, JSONArray gpoi, Object makeProps, Map replacements) {
		for(int idx = 0; idx < gpoi.length(); ++idx) {
			// An exception stops work on the current entry only, skipping its remaining
			// requirements, and the loop moves on to the next entry.
			try {
				for(int jdx = 0; jdx < quest.getJSONArray("requirements").length(); ++jdx) {
					if(quest.getJSONArray("requirements").getJSONObject(jdx).getString("id").equals(gpoi.getJSONObject(idx).getString("progressId"))) {
						if(!quest.getJSONArray("requirements").getJSONObject(jdx).has("pointsOfInterest")) {
							quest.getJSONArray("requirements").getJSONObject(jdx).put("pointsOfInterest",new JSONArray());
						}
						
						quest.getJSONArray("requirements").getJSONObject(jdx).getJSONArray("pointsOfInterest").put(gpoi.getJSONObject(idx).getJSONObject("impl"));
					}
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Only hook type 0 is mapped, to an NPC trigger keyed by the hook's identifier; any other type
	 * yields an empty trigger object.
	 */
	protected JSONObject makeTrigger(QuestHook questHook) throws JSONException {
		JSONObject trigger = new JSONObject();
		
		switch(questHook.getType()) {
			case 0: 
				trigger.put("referenceId", questHook.getIdentifier());
				trigger.put("type", "net.elvolin.state.quest.trigger.NPCTrigger");
				trigger.put("props", questHook.getProps());
				break;
			default:
				break;
		}
		
		return trigger;
	}
	
	/**
	 * Mirrors makeTrigger with the NPC resolver class: only type 0 fills the object, any other
	 * type leaves it empty.
	 */
	protected JSONObject makeResolver(QuestHook questHook) {
		JSONObject resolver = new JSONObject();
		
		switch(questHook.getType()) {
			case 0: 
				resolver.put("referenceId", questHook.getIdentifier());
				resolver.put("type", "net.elvolin.state.quest.resolver.NPCResolver");
				resolver.put("props", questHook.getProps());
				break;
			default:
				break;
		}
		
		return resolver;
	}
	
	/**
	 * Creates the completion array when the quest lacks one, so it also works on quest objects
	 * that were not built by init.
	 */
	protected void addCompletion(JSONObject quest, JSONObject comp) {
		if(!quest.has("completion")) {
			quest.put("completion",new JSONArray());
		}
		
		quest.getJSONArray("completion").put(comp);
	}
	
	/**
	 * Uses the item id followed by a fixed suffix as the default delivery text.
	 */
	protected void configureSimpleUniqueItemDelivery(JSONObject quest, String vUniqueItemId, String progressId) {
		configureSimpleUniqueItemDelivery(quest,vUniqueItemId,progressId,vUniqueItemId + " delivered {/}");
	}
	
	/**
	 * Wires up a one-item delivery: the trigger hands the item out on acceptance, abandoning takes
	 * it back if present, completing requires and takes it, and the quest's single requirement is
	 * reaching the resolver's NPC. The resolver must carry a "referenceId", which only type 0
	 * hooks get from makeResolver; otherwise getString throws JSONException. The requirement id is
	 * always "DELIVER.ITEM", so a second call adds a second requirement with the same id.
	 */
	protected void configureSimpleUniqueItemDelivery(JSONObject quest, String vUniqueItemId, String progressId, String deliveryString) {
		if(!quest.getJSONObject("trigger").has("props")) {
			quest.getJSONObject("trigger").put("props", new JSONObject());
		}
		
		if(!quest.getJSONObject("trigger").getJSONObject("props").has("assignItems")) {
			quest.getJSONObject("trigger").getJSONObject("props").put("assignItems", new JSONArray());
		}
		
		// The progressId is the item id handed out by the trigger and the id used by both debits
		// below.
		quest.getJSONObject("trigger").getJSONObject("props").getJSONArray("assignItems").put(progressId);
		// Abandon is marked not required, so abandoning goes ahead even when the player no longer
		// has the item, whereas the completion debit below is required.
		quest.getJSONArray("abandon").put(getItemDebitAbandon(progressId, true, false));
		quest.getJSONArray("completion").put(getItemDebitCompletion(progressId, true, true));
		// Building this requirement also appends a proximity behavior to the resolver NPC's
		// definition and saves the NPC definitions.
		quest.getJSONArray("requirements").put(
			getNPCProximityProgress(
				quest.getString("questId"),
				"DELIVER.ITEM",
				deliveryString, 	
				1, 
				quest.getJSONObject("resolver").getString("referenceId")
			)
		);
	}
	
	/**
	 * Builds a full delivery quest around a new unique copy of an existing item. The item fields
	 * are filtered with the same replacements as the quest text, so the generated item's id, name
	 * and description carry the same substitutions.
	 */
	public JSONObject makeSimpleUniqueItemDelivery(
		String questId,
		String iconId,
		String name, 
		String detail, 
		String summary, 
		String acceptance, 
		String success, 
		boolean repeatable,
		String[] prereqs,
		QuestHook triggerHook,
		QuestHook resolverHook,
		Map replacements,
		String vItemId, 
		String vUniqueItemId,
		String vUniqueItemState,
		String vUniqueItemName,
		String vUniqueItemDescription,
		String deliveryString
	) throws JSONException {
		// Runs before the filtering below, so the triggerName and resolverName keys that init adds
		// to a non-null map are available when the item fields are filtered.
		JSONObject quest = init(questId,iconId,name,detail,summary,acceptance,success,repeatable,prereqs,triggerHook,resolverHook,replacements);
		
			vItemId 					= State.filter(vItemId, replacements);
			vUniqueItemId 				= State.filter(vUniqueItemId, replacements);
			vUniqueItemName 			= State.filter(vUniqueItemName, replacements);
			vUniqueItemDescription 		= State.filter(vUniqueItemDescription, replacements);
			vUniqueItemState 			= State.filter(vUniqueItemState, replacements);
			deliveryString 				= State.filter(deliveryString, replacements);
		
			// A failure to create or save the item is swallowed; the quest is still configured to
			// hand out and debit the unique item id.
			try {
				ItemDefinitions.duplicateItemWithSave(vItemId, vUniqueItemId, vUniqueItemState, vUniqueItemName, vUniqueItemDescription);
			} catch (Exception e) {}
			
		// The filtered unique item id is passed in the progressId position, which is the value the
		// trigger assigns and both debits use.
		configureSimpleUniqueItemDelivery(quest,vUniqueItemDescription,vUniqueItemId,deliveryString);
		
		return quest;
	}
	
	/**
	 * Builds an NPC behavior that fires when a player comes within radius 3 and informs the quest
	 * with the given quest and progress ids. The params object is put into the definition first
	 * and filled afterwards; it is the same object, so the entries still appear in the definition.
	 */
	protected JSONObject getInformQuestorTriggeredActionBehavior(String questId, String progressId) {
		JSONObject def = new JSONObject();
		JSONObject params = new JSONObject();
		
		def.put("type", "CORE.BEHAVIOR.PLAYER.PROXIMITY");
		def.put("params", params);
		
		params.put("triggerRadius", 3);
		
		params.put("triggeredAction", new JSONObject());
		params.getJSONObject("triggeredAction").put("iClass", "net.elvolin.state.character.trigger.InformQuestorTriggeredAction");
		params.getJSONObject("triggeredAction").put("props", new JSONObject());
		params.getJSONObject("triggeredAction").getJSONObject("props").put("progressId", progressId);
		params.getJSONObject("triggeredAction").getJSONObject("props").put("questId", questId);		
		
		return def;
	}
	
	/**
	 * All requirement entries share this shape: id, class name under "type", and a props object.
	 */
	public JSONObject getRequirement(String iClass, String id, JSONObject props) {
		JSONObject prog = new JSONObject();
		
		prog.put("id", id);
		prog.put("type", iClass);
		prog.put("props", props);
		
		return prog;
	}
	
	/**
	 * Abandon and completion entries have the same shape as requirements minus the id.
	 */
	public JSONObject getAbandonCondition(String iClass, JSONObject props) {
		JSONObject cond = new JSONObject();
		
		cond.put("type", iClass);
		cond.put("props", props);
		
		return cond;
	}
	
	public JSONObject getCompletionCondition(String iClass, JSONObject props) {
		JSONObject cond = new JSONObject();
		
		cond.put("type", iClass);
		cond.put("props", props);
		
		return cond;
	}
	
	/**
	 * Base of the countable helpers: props hold the display text and the target count, and callers
	 * add one more key to the returned props.
	 */
	public JSONObject getCountableProgress(String iClass, String id, String text, int count) {
		JSONObject props = new JSONObject();
		
		props.put("text", text);
		props.put("count", count);
		
		return getRequirement(iClass,id,props);
	}
	
	public JSONObject getCountableItemProgress(String iClass, String id, String text, int count, String itemId) {
		JSONObject prog = getCountableProgress(iClass,id,text,count);
		
		prog.getJSONObject("props").put("itemId", itemId);
		
		return prog;
	}
	
	public JSONObject getCountableItemTypeProgress(String iClass, String id, String text, int count, String itemType) {
		JSONObject prog = getCountableProgress(iClass,id,text,count);
		
		prog.getJSONObject("props").put("itemType", itemType);
		
		return prog;
	}
	
	public JSONObject getCountableNPCProgress(String iClass, String id, String text, int count, String npcId) {
		JSONObject prog = getCountableProgress(iClass,id,text,count);
		
		prog.getJSONObject("props").put("npcId", npcId);
		
		return prog;
	}
	
	/**
	 * A single-element array is stored under the scalar "npcId" key rather than "npcIds", so
	 * readers of the entry have to handle both keys. An empty array is stored as an empty "npcIds"
	 * array.
	 */
	public JSONObject getCountableNPCProgress(String iClass, String id, String text, int count, String[] npcIds) {
		if(npcIds.length == 1) {
			return getCountableNPCProgress(iClass, id, text, count, npcIds[0]);
		}
		
		JSONObject prog = getCountableProgress(iClass,id,text,count);
		JSONArray  npcs = new JSONArray();
		
		for(String npcId : npcIds) {
			npcs.put(npcId);
		}
		
		prog.getJSONObject("props").put("npcIds", npcs);
		
		return prog;
	}
	
	public JSONObject getAnimalNamedProgress(String id, String text, int count, String npcId) {
		return getCountableNPCProgress("net.elvolin.state.quest.progress.AnimalNamed", id, text, count, npcId);
	}
	
	public JSONObject getAnimalNamedProgress(String id, String text, int count, String[] npcIds) {
		return getCountableNPCProgress("net.elvolin.state.quest.progress.AnimalNamed", id, text, count, npcIds);
	}
	
	public JSONObject getAnimalReleasedProgress(String id, String text, int count, String npcId) {
		return getCountableNPCProgress("net.elvolin.state.quest.progress.AnimalReleased", id, text, count, npcId);
	}
	
	public JSONObject getAnimalReleasedProgress(String id, String text, int count, String[] npcIds) {
		return getCountableNPCProgress("net.elvolin.state.quest.progress.AnimalReleased", id, text, count, npcIds);
	}
	
	public JSONObject getAnimalTrappedProgress(String id, String text, int count, String npcId) {
		return getCountableNPCProgress("net.elvolin.state.quest.progress.AnimalTrapped", id, text, count, npcId);
	}
	
	public JSONObject getAnimalTrappedProgress(String id, String text, int count, String[] npcIds) {
		return getCountableNPCProgress("net.elvolin.state.quest.progress.AnimalTrapped", id, text, count, npcIds);
	}
	
	public JSONObject getItemAlteredProgress(String id, String text, int count, String placeable, String startingState, String endingState) {
		JSONObject prog = getCountableProgress("net.elvolin.state.quest.progress.ItemAltered", id, text, count);
		
		prog.getJSONObject("props").put("placeable", placeable);
		prog.getJSONObject("props").put("startingState", startingState);
		prog.getJSONObject("props").put("endingState", endingState);
		
		return prog;
	}
	
	public JSONObject getItemCollectionProgress(String id, String text, int count, String itemId) {
		return getCountableItemProgress("net.elvolin.state.quest.progress.ItemCollection", id, text, count, itemId);
	}
	
	public JSONObject getItemTypeCollectionProgress(String id, String text, int count, String itemType) {
		return getCountableItemTypeProgress("net.elvolin.state.quest.progress.ItemCollection", id, text, count, itemType);
	}
	
	public JSONObject getItemCraftedProgress(String id, String text, int count, String itemId) {
		return getCountableItemProgress("net.elvolin.state.quest.progress.ItemCrafted", id, text, count, itemId);
	}
	
	public JSONObject getItemTypeCraftedProgress(String id, String text, int count, String itemType) {
		return getCountableItemTypeProgress("net.elvolin.state.quest.progress.ItemCrafted", id, text, count, itemType);
	}
	
	public JSONObject getItemDamagedProgress(String id, String text, int count, String withToolId, String itemId, String toState) {
		JSONObject prog = getCountableProgress("net.elvolin.state.quest.progress.ItemDamaged", id, text, count);
		
		prog.getJSONObject("props").put("withTool", withToolId);
		prog.getJSONObject("props").put("item", itemId);
		prog.getJSONObject("props").put("itemState", toState);
		
		return prog;
	}
	
	public JSONObject getItemPlacedProgress(String id, String text, int count, String placeable) {
		JSONObject prog = getCountableProgress("net.elvolin.state.quest.progress.ItemPlaced", id, text, count);
		
		prog.getJSONObject("props").put("placeable", placeable);
		
		return prog;
	}

	public JSONObject getItemUsedProgress(String id, String text, int count, String itemId) {
		return getCountableItemProgress("net.elvolin.state.quest.progress.ItemUsed", id, text, count, itemId);
	}
	
	public JSONObject getItemTypeUsedProgress(String id, String text, int count, String itemType) {
		return getCountableItemTypeProgress("net.elvolin.state.quest.progress.ItemUsed", id, text, count, itemType);
	}
	
	/**
	 * Shares its class with the dispel helper; applyOrDispel 0 selects apply and 1 selects dispel.
	 */
	public JSONObject getModifierApplyProgress(String id, String text, int count, String modifierId, String npcDefId) {
		JSONObject prog = getCountableProgress("net.elvolin.state.quest.progress.ModifierApplyOrDispel", id, text, count);
		
		prog.getJSONObject("props").put("modifierId", modifierId);
		prog.getJSONObject("props").put("npcDefId", npcDefId);
		prog.getJSONObject("props").put("applyOrDispel", 0);
		
		return prog;
	}
	
	public JSONObject getModifierDispelProgress(String id, String text, int count, String modifierId, String npcDefId) {
		JSONObject prog = getCountableProgress("net.elvolin.state.quest.progress.ModifierApplyOrDispel", id, text, count);
		
		prog.getJSONObject("props").put("modifierId", modifierId);
		prog.getJSONObject("props").put("npcDefId", npcDefId);
		prog.getJSONObject("props").put("applyOrDispel", 1);
		
		return prog;
	}
	
	/**
	 * Shares its class with the lose helper; gainOrLose 0 selects gain and 1 selects lose.
	 */
	public JSONObject getModifierGainProgress(String id, String text, int count, String modifierId, String npcDefId) {
		JSONObject prog = getCountableProgress("net.elvolin.state.quest.progress.ModifierGainOrLose", id, text, count);
		
		prog.getJSONObject("props").put("modifierId", modifierId);
		prog.getJSONObject("props").put("npcDefId", npcDefId);
		prog.getJSONObject("props").put("gainOrLose", 0);
		
		return prog;
	}
	
	public JSONObject getModifierLoseProgress(String id, String text, int count, String modifierId, String npcDefId) {
		JSONObject prog = getCountableProgress("net.elvolin.state.quest.progress.ModifierGainOrLose", id, text, count);
		
		prog.getJSONObject("props").put("modifierId", modifierId);
		prog.getJSONObject("props").put("npcDefId", npcDefId);
		prog.getJSONObject("props").put("gainOrLose", 1);
		
		return prog;
	}
	
	/**
	 * hurtOrHeal 1 marks healing; the hurt helpers below use the same class with 0.
	 */
	public JSONObject getNPCHealProgress(String id, String text, String withItemId, int count, String npcId) {
		JSONObject prog = getCountableNPCProgress("net.elvolin.state.quest.progress.NPCHurtOrHealed", id, text, count, npcId);
		
		prog.getJSONObject("props").put("withItem", withItemId);
		prog.getJSONObject("props").put("hurtOrHeal", 1);
		
		return prog;
	}
	
	public JSONObject getNPCHealProgress(String id, String text, String withItemId, int count, String[] npcIds) {
		JSONObject prog = getCountableNPCProgress("net.elvolin.state.quest.progress.NPCHurtOrHealed", id, text, count, npcIds);
		
		prog.getJSONObject("props").put("withItem", withItemId);
		prog.getJSONObject("props").put("hurtOrHeal", 1);
		
		return prog;
	}
	
	public JSONObject getNPCHurtProgress(String id, String text, String withItemId, int count, String npcId) {
		JSONObject prog = getCountableNPCProgress("net.elvolin.state.quest.progress.NPCHurtOrHealed", id, text, count, npcId);
		
		prog.getJSONObject("props").put("withItem", withItemId);
		prog.getJSONObject("props").put("hurtOrHeal", 0);
		
		return prog;
	}
	
	public JSONObject getNPCHurtProgress(String id, String text, String withItemId, int count, String[] npcIds) {
		JSONObject prog = getCountableNPCProgress("net.elvolin.state.quest.progress.NPCHurtOrHealed", id, text, count, npcIds);
		
		prog.getJSONObject("props").put("withItem", withItemId);
		prog.getJSONObject("props").put("hurtOrHeal", 0);
		
		return prog;
	}
	
	public JSONObject getNPCKilledProgress(String id, String text, int count, String npcId) {
		return getCountableNPCProgress("net.elvolin.state.quest.progress.NPCKilled", id, text, count, npcId);
	}
	
	public JSONObject getNPCKilledProgress(String id, String text, int count, String[] npcIds) {
		return getCountableNPCProgress("net.elvolin.state.quest.progress.NPCKilled", id, text, count, npcIds);
	}

	/**
	 * Changes the shared NPC definition in place and saves all NPC definitions at once. Each call
	 * appends a new behavior even when one for the same quest and progress id is already there, so
	 * repeated calls leave copies.
	 */
	public void setUpNPCDefForInformQuestorTriggeredAction(String questId, String progressId, String npcDefId) {
		JSONObject def = WorldGenerator.getNpcDefinitions().getNpcDef(npcDefId);
		
		if(!def.has("behavior"))
			def.put("behavior", new JSONArray());
		
		def.getJSONArray("behavior").put(getInformQuestorTriggeredActionBehavior(questId, progressId));
		
		NpcDefinitions.save();
	}
	
	/**
	 * Sets up the NPC before building the entry; if the NPC setup throws, no entry is returned.
	 */
	public JSONObject getNPCProximityProgress(String questId, String id, String text, int count, String npcId) {
		setUpNPCDefForInformQuestorTriggeredAction(questId, id, npcId);
		
		return getCountableNPCProgress("net.elvolin.state.quest.progress.NPCProximity", id, text, count, npcId);
	}
	
	/**
	 * Each listed NPC gets its own behavior, and the definitions are saved once per NPC.
	 */
	public JSONObject getNPCProximityProgress(String questId, String id, String text, int count, String[] npcIds) {
		for(String npcId : npcIds)
			setUpNPCDefForInformQuestorTriggeredAction(questId, id, npcId);
		
		return getCountableNPCProgress("net.elvolin.state.quest.progress.NPCProximity", id, text, count, npcIds);
	}
	
	/**
	 * failText is stored only when non-null, and chance only when below 1, so a chance of 1 or
	 * more leaves the key absent. Unlike the shorter overloads, the entry is built before the NPC
	 * definition is edited.
	 */
	public JSONObject getNPCProximityProgress(String questId, String id, String text, int count, String npcId, String failText, double chance) {
		JSONObject prog = getCountableNPCProgress("net.elvolin.state.quest.progress.NPCProximity", id, text, count, npcId);

		if(failText != null)
			prog.getJSONObject("props").put("failText", failText);
		
		if(chance < 1)
			prog.getJSONObject("props").put("chance", chance);
		
		setUpNPCDefForInformQuestorTriggeredAction(questId, id, npcId);
		
		return prog;
	}
	
	public JSONObject getNPCProximityProgress(String questId, String id, String text, int count, String[] npcIds, String failText, double chance) {
		JSONObject prog = getCountableNPCProgress("net.elvolin.state.quest.progress.NPCProximity", id, text, count, npcIds);

		if(failText != null)
			prog.getJSONObject("props").put("failText", failText);
		
		if(chance < 1)
			prog.getJSONObject("props").put("chance", chance);

		for(String npcId : npcIds)
			setUpNPCDefForInformQuestorTriggeredAction(questId, id, npcId);
		
		return prog;
	}

	public JSONObject getSpellCast(String id, String spellId) {
		JSONObject props = new JSONObject();
		
		props.put("spellId", spellId);
		
		return getRequirement("net.elvolin.state.quest.progress.SpellCast", id, props);
	}

	public JSONObject getSettlementVisited(String id, String settlementId) {
		JSONObject props = new JSONObject();
		
		props.put("settlementId", settlementId);
		
		return getRequirement("net.elvolin.state.quest.progress.SettlementVisited", id, props);
	}
	
	/**
	 * Shorthand for a debit of exactly one item.
	 */
	public JSONObject getItemDebitAbandon(String itemId, boolean questItem, boolean required) {
		return getItemDebitAbandon(itemId,1,questItem,required);
	}
	
	public JSONObject getItemDebitAbandon(String itemId, int count, boolean questItem, boolean required) {
		JSONObject props = new JSONObject();
		
		props.put("itemId", itemId);
		props.put("count", count);
		props.put("questItem", questItem);
		props.put("required", required);
		
		return getAbandonCondition("net.elvolin.state.quest.condition.abandon.ItemDebit", props);
	}
	
	/**
	 * This overload matches by item type under the "type" key instead of by item id, and sets no
	 * count or flags.
	 */
	public JSONObject getItemDebitAbandon(String itemType) {
		JSONObject props = new JSONObject();
		
		props.put("type", itemType);
		
		return getAbandonCondition("net.elvolin.state.quest.condition.abandon.ItemDebit", props);
	}
	
	public JSONObject getPlaceableRemovalAbandon(String placeableId) {
		JSONObject props = new JSONObject();
		
		props.put("requirement", placeableId);
		
		return getAbandonCondition("net.elvolin.state.quest.condition.abandon.PlaceableRemoval", props);
	}
	
	public JSONObject getAdvancementReward(String advancementId, int rewardMode) {
		JSONObject props = new JSONObject();
		
		props.put("advancement", advancementId);
		props.put("mode", rewardMode);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.reward.AdvancementReward", props);
	}
	
	/**
	 * Stores the currency as the primitive value returned by toPrimitive.
	 */
	public JSONObject getCurrencyReward(ICurrency cost) {
		JSONObject props = new JSONObject();
		
		props.put("amount", cost.toPrimitive());
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.reward.CurrencyReward", props);
	}
	
	public JSONObject getExperienceReward(long amount) {
		JSONObject props = new JSONObject();
		
		props.put("amount", amount);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.reward.ExperienceReward", props);
	}
	
	/**
	 * The standing value is stored under "amount" next to the faction id.
	 */
	public JSONObject getFactionReward(long factionId, int standing) {
		JSONObject props = new JSONObject();
		
		props.put("factionId", factionId);
		props.put("amount", standing);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.reward.FactionReward", props);
	}
	
	public JSONObject getHonorificReward(String honorificId) {
		JSONObject props = new JSONObject();
		
		props.put("honorific", honorificId);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.reward.HonorificReward", props);
	}
	
	public JSONObject getItemReward(String itemId, int count) {
		JSONObject props = new JSONObject();
		
		props.put("itemId", itemId);
		props.put("count", count);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.reward.ItemReward", props);
	}
	
	public JSONObject getTitleReward(String titleId) {
		JSONObject props = new JSONObject();
		
		props.put("title", titleId);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.reward.TitleReward", props);
	}
	
	public JSONObject getClientSideNotificationCompletion(String notificationTitle, String notificationText) {
		JSONObject props = new JSONObject();
		
		props.put("title", notificationTitle);
		props.put("content", notificationText);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.ClientSideNotification", props);
	}
	
	/**
	 * Shorthand for a completion debit of exactly one item.
	 */
	public JSONObject getItemDebitCompletion(String itemId, boolean questItem, boolean required) {
		return getItemDebitCompletion(itemId,1,questItem,required);
	}
	
	public JSONObject getItemDebitCompletion(String itemId, int count, boolean questItem, boolean required) {
		JSONObject props = new JSONObject();
		
		props.put("itemId", itemId);
		props.put("count", count);
		props.put("questItem", questItem);
		props.put("required", required);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.ItemDebit", props);
	}
	
	/**
	 * Like the abandon variant, this matches by item type under "type" with no count or flags.
	 */
	public JSONObject getItemDebitCompletion(String itemType) {
		JSONObject props = new JSONObject();
		
		props.put("type", itemType);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.ItemDebit", props);
	}
	
	public JSONObject getPlaceableRemovalCompletion(String placeableId) {
		JSONObject props = new JSONObject();
		
		props.put("requirement", placeableId);
		
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.PlaceableRemoval", props);
	}
	
	public JSONObject getSendMailCompletion(String sender, String subject, String body) {
		return getSendMailCompletion(sender,subject,body,null);
	}
	
	/**
	 * Copies at most the first nine attachments; with eleven given, the last two are dropped. The
	 * "attachments" key is left out entirely when the array is null or empty.
	 */
	public JSONObject getSendMailCompletion(String sender, String subject, String body, String[] attachments) {
		JSONObject props = new JSONObject();
		JSONArray  atts  = new JSONArray();
		
		if(attachments != null)
			for(int idx = 0; idx < attachments.length && idx < 9; ++idx)
				atts.put(attachments[idx]);
		
		props.put("sender", sender);
		props.put("subject", subject);
		props.put("body", body);
		if(atts.length() > 0)
			props.put("attachments", atts);
		
		return getSendMailCompletion(props);
	}
	
	public JSONObject getSendMailCompletion(JSONObject props) {
		return getCompletionCondition("net.elvolin.state.quest.condition.completion.SendMail", props);
	}
	
	@Override
	public void fromJSONObject(JSONObject json) {
		if(json.has("id"))
			this.id = json.getString("id");
		else
			this.id = "";
		
		defProps = json;		
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject props = null;
		
		// Returns a copy made through a string round trip, so a caller changing the result does
		// not change this template's properties.
		props = new JSONObject(getDefProps().toString());
		
		return props;
	}
	
}
