/*
 * Builds chains of procedural quests for a settlement from quest chain definitions. fromJSONObject
 * loads named chains and a list of unique prefixes, and the constructor groups chain ids under
 * each prefix. makeQuestsForSettlement then picks one chain per prefix through getChainFor and
 * turns each step into a saved quest whose id and hooks are filled from the settlement's filter
 * values. usedChainIds tracks which chains each prefix has handed out, so later settlements draw
 * different chains until a prefix runs out. toJSONObject writes chains and prefixes back in the
 * form fromJSONObject reads.
 */
package net.elvolin.state.quest.procedural;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.quest.QuestDefinitions;
import net.elvolin.state.quest.QuestHook;
import net.elvolin.state.quest.QuestHub;
import net.elvolin.state.quest.chain.ChainedQuest;
import net.elvolin.state.quest.chain.QuestChain;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProceduralQuestHub extends QuestHub implements JSONObjectSerializable {
	private Logger logger = LoggerFactory.getLogger(ProceduralQuestHub.class);
	
	/**
	 * Maps chain id to QuestChain and is filled by fromJSONObject. It has no initializer, so a
	 * value assigned while the superclass constructor runs is not reset afterwards.
	 */
	private Map chains;
	
	/**
	 * Holds the unique chain prefixes, each stored with a trailing dot, so "guard" in the JSON is
	 * kept as "guard.".
	 */
	private List uniqueChainIds;
	
	private Map chainIdsByPrefix;
	
	/**
	 * For each prefix, holds the chain ids getChainFor has already handed out. This initializer
	 * runs after super(def) returns.
	 */
	private Map usedChainIds = new HashMap();
	
	public ProceduralQuestHub(JSONObject def) {
		super(def);

		this.chainIdsByPrefix = new HashMap();
		
		// Needs uniqueChainIds and chains to be filled by the time super(def) returns. Because of
		// the trailing dot, prefix "guard." matches "guard.1" but not "guardian.1".
		for(String prefix : (List<String>)this.uniqueChainIds) {
			this.usedChainIds.put(prefix,new ArrayList());
			this.chainIdsByPrefix.put(prefix,new ArrayList());
			
			for(String id : (Set<String>)chains.keySet()) {
				if(id.startsWith(prefix)) {
					((List)this.chainIdsByPrefix.get(prefix)).add(id);
				}
			}
		}
	}

	@Override
	public void makeQuestsForSettlement(
			String settlementId,
			Map filterValues, 
			JSONArray settlementPois, 
			JSONArray settlementPlaceables,
			JSONArray settlementCharacters, 
			JSONArray settlementPostProcessors) {
		// Builds one chain per unique prefix. The index i becomes chainIndex, which keeps the
		// quest ids of different chains apart.
		for(int i = 0;i < this.uniqueChainIds.size();i++) {
			QuestChain qc = getChainFor((String)this.uniqueChainIds.get(i));
			
			// Holds the id of the previous step's quest. It is null for the first step, which
			// therefore gets no prerequisites.
			String settlementRegisterHook = null; 
			
			filterValues.put("chainIndex",String.valueOf(i));
			
			for(int j = 0;j < qc.getChain().size();j++) {
				ChainedQuest cq = null;
				
				// An exception in any step is discarded, and the loop moves on to the next step.
				try {
					cq = qc.getChain().get(j);
					
					ProceduralQuest pq = WorldGenerator.getQuestDefinitions().getProceduralQuest(cq.getQuestId());
					
					String preset = cq.getPreset();
					
					String pattern = "{settlementId}.CHAIN_{chainIndex}_{chainStep}";
					
					QuestHook trigger = cq.getTrigger();
					QuestHook resolver = cq.getResolver();
					
					// Each step lists the previous step's quest as its prerequisite, so the chain
					// unlocks in order.
					String[] prereqs = settlementRegisterHook == null ? null : new String[] { settlementRegisterHook };
					
					filterValues.put("chainStep",String.valueOf(j));
					
					// With settlementId S1, chainIndex 0 and chainStep 2, the filled pattern reads
					// S1.CHAIN_0_2.
					String questId = State.filter(pattern,filterValues);
					
					// getTrigger and getResolver build new hooks on each call, so filtering them in
					// place leaves the chain's placeholders for the next settlement.
					trigger.setIdentifier(State.filter(trigger.getIdentifier(),filterValues)); 
					resolver.setIdentifier(State.filter(resolver.getIdentifier(),filterValues));
					
					settlementRegisterHook = questId;
					
					QuestDefinitions.addQuestWithSave(pq.make(
						questId, 
						preset, 
						trigger, 
						resolver, 
						false,//TODO: Controlling repeatability of quest via designer?
						prereqs,
						filterValues
					)); 
				}catch(Exception ex) {} 
			}
		}
		
		// chainIndex and chainStep were put into the caller's map, so they are removed once every
		// chain is built.
		filterValues.remove("chainIndex");
		filterValues.remove("chainStep");
	}

	/**
	 * uniqId must be one of the stored prefixes, because both lookups are keyed by them.
	 */
	protected QuestChain getChainFor(String uniqId) {
		QuestChain chain = null;
		
		List usedIdsForPrefix = (List)this.usedChainIds.get(uniqId);
		List idsForPrefix = (List)this.chainIdsByPrefix.get(uniqId);
		
		String chosenId = null;
		
		// Once every chain for the prefix has been used, any of them may be picked again
		if(usedIdsForPrefix.size() == idsForPrefix.size()) {
			chosenId = (String)FastMath.randomItemFrom(idsForPrefix);
		} else {
			List diff = new ArrayList();
			
			for(Object o : idsForPrefix) {
				diff.add(o);
			}
			
			// Removing the used ids leaves only the chains this prefix has not yet handed out.
			diff.removeAll(usedIdsForPrefix);
			
			chosenId = (String)FastMath.randomItemFrom(diff);
			
			// Only picks from the unused branch are recorded. A repeat pick leaves the used list
			// full, so every later call also picks freely.
			usedIdsForPrefix.add(chosenId);
		}
		
		chain = (QuestChain)this.chains.get(chosenId);
		
		return(chain);
	}

	@Override
	public void fromJSONObject(JSONObject obj) {
		super.fromJSONObject(obj);
		
		this.chains = new HashMap();
		this.uniqueChainIds = new ArrayList();
		
		// Without a chains key the map stays empty.
		if(obj.has("chains")) {
			JSONObject chainDefs = obj.getJSONObject("chains");
			
			JSONArray keys = chainDefs.names();
			
			for(int i = 0;i < keys.length();i++) {
				try {
					this.chains.put(
						keys.getString(i), 
						(QuestChain)State.makeObjectFromJSONDefinition(
							chainDefs.getJSONObject(
								keys.getString(i)
							)
						)
					);
				}catch(Exception ex) {
					// A chain that fails to build is logged, passed to the fatal error handler and
					// left out of the map.
					LoggerFactory.getLogger(ProceduralQuestHub.class).error("Error instantiating Quest Chain!",ex);
					State.instance().getFatalErrorHandler().handleFatalError(ex);
				}
			}
		}
		
		if(obj.has("unique.chains")) {
			JSONArray ids = obj.getJSONArray("unique.chains");
			
			for(int i = 0;i < ids.length();i++) {
				// The dot is appended here and removed again by toJSONObject.
				this.uniqueChainIds.add(ids.getString(i) + ".");
			}
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = super.toJSONObject();
		
		// Empty sections are left out, and fromJSONObject treats a missing key as empty.
		if(this.chains.keySet().size() > 0) {
			JSONObject chainDefs = new JSONObject();
			
			obj.put("chains", chainDefs);
			
			for(String key : (Set<String>)this.chains.keySet()) {
				chainDefs.put(
					key, 
					State.makeJSONDefinitionFromObject(
						(JSONObjectSerializable)this.chains.get(key)
					)
				);
			}
		}
		
		if(this.uniqueChainIds.size() > 0) {
			JSONArray ids = new JSONArray();
			
			obj.put("unique.chains",ids);
			
			for(String s : (List<String>)this.uniqueChainIds) {
				// Drops the trailing dot added on load, so "guard." is written as "guard".
				ids.put(s.substring(0, s.length() - 1));
			}
		}
		
		return(obj);
	}
}
