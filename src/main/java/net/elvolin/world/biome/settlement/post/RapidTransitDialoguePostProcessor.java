/*
 * Gives a settlement's rapid-transit NPC a dialogue that warps the player either to other towns or
 * to other lyceums. The first processor of each type to run builds static tables, keyed by
 * settlement name, of that type's destinations and settlement ids; later processors of that type
 * reuse them. Each process call then creates the dialogue for its own settlement, links the NPC to
 * it, and writes dialogue.json and npcs.json. Each write therefore includes everything that
 * earlier processors added.
 */
package net.elvolin.world.biome.settlement.post;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.character.NpcDefinitions;
import net.elvolin.state.character.trigger.WarpPlayerTriggeredAction;
import net.elvolin.state.dialogue.Conversation;
import net.elvolin.state.dialogue.Dialogue;
import net.elvolin.state.dialogue.DialogueDefinitions;
import net.elvolin.state.dialogue.Response;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.LyceumSettlement;
import net.elvolin.world.biome.settlement.settlements.Settlement;
import net.elvolin.world.biome.settlement.settlements.TownSettlement;
import net.elvolin.world.biome.settlement.settlements.dialogue.condition.VisitedSettlementCondition;
import net.elvolin.world.biome.settlement.settlements.town.Plot;
import net.elvolin.world.biome.settlement.settlements.town.RapidTransitPlot;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RapidTransitDialoguePostProcessor extends SettlementPostProcessor {
	private static Logger logger = LoggerFactory.getLogger(RapidTransitDialoguePostProcessor.class);
	
	private int type;
	private String settlementId;
	private String npcId;
	private String plotId;
		
	/**
	 * Static and filled only while null, so they keep the settlements seen by the first call for
	 * the life of the JVM; settlements sharing a name share one entry.
	 */
	private static SortedSet townNames;
	private static Map townDestinations;
	private static Map townSettlementIds;
	private static SortedSet lyceumNames;
	private static Map lyceumDestinations;
	private static Map lyceumSettlementIds;
	
	/**
	 * Compared with the "type" key read in fromJSONObject; any other value builds no tables and
	 * adds no dialogue, but both files are still written.
	 */
	public static final int TYPE_TOWN = 0x00000000;
	public static final int TYPE_LYCEUM = 0x00000001;
	
	public RapidTransitDialoguePostProcessor(JSONObject jsonDefinition) {
		super(jsonDefinition);
	}
	
	public void process(Settlements settlements, Terrain terrain, PlaceableItemCache placeableItemCache) {
		try {
			DialogueDefinitions dialogues = WorldGenerator.getDialogueDefinitions();
			NpcDefinitions npcs = WorldGenerator.getNpcDefinitions();
			
			if(type==TYPE_TOWN && townNames==null) {
				List townSettlements = settlements.listTowns();
				
				townNames = new TreeSet();
				townDestinations = new HashMap();
				townSettlementIds = new HashMap();
				
				for(Iterator it=townSettlements.iterator(); it.hasNext();) {
					Settlement townSettlement = (Settlement)it.next();
					
					// A town is listed only if it has a RapidTransitPlot; the first such plot
					// gives the destination, and the break skips the rest.
					for(Iterator it2=(((TownSettlement)townSettlement).listPlots()).iterator(); it2.hasNext();) {
						Plot plot = (Plot)it2.next();
						
						if(plot instanceof RapidTransitPlot) {
							townNames.add(townSettlement.getName());
							townDestinations.put(townSettlement.getName(), ((RapidTransitPlot)plot).getTransitDestination());
							townSettlementIds.put(townSettlement.getName(), townSettlement.getId());
							
							break;
						}
					}
				}
			}
			else if(type==TYPE_LYCEUM && lyceumNames==null) {
				List lyceumSettlements = settlements.listLyceums();
				
				lyceumNames = new TreeSet();
				lyceumDestinations = new HashMap();
				lyceumSettlementIds = new HashMap();
				
				// Every lyceum is listed, with its destination taken from the settlement itself.
				for(Iterator it=lyceumSettlements.iterator(); it.hasNext();) {
					Settlement lyceumSettlement = (Settlement)it.next();
					
					lyceumNames.add(lyceumSettlement.getName());
					lyceumDestinations.put(lyceumSettlement.getName(), ((LyceumSettlement)lyceumSettlement).getTransitDestination());
					lyceumSettlementIds.put(lyceumSettlement.getName(), lyceumSettlement.getId());
				}
			}
			
			addTransitDialogue(settlements, dialogues, npcs);
			
			FileUtils.writeJSON(WorldGenerator.getEtcPath() + "dialogue.json", dialogues.toJSONArray(), true);
			FileUtils.writeJSON(WorldGenerator.getEtcPath() + "npcs.json", npcs.toJSONArray(), true);	
		}
		catch(Exception e) {
			logger.error("Error occurred while adding the transit dialogue of NPC {} in settlement {}; dialogue.json and npcs.json were not written.", npcId, settlementId, e);
		}
	}
	
	/**
	 * Builds one dialogue whose greeting offers a response for every other listed settlement of
	 * the same type, in sorted name order; e.g. with towns A, B and C, the NPC in B offers A then
	 * C.
	 */
	private void addTransitDialogue(Settlements settlements, DialogueDefinitions dialogues, NpcDefinitions npcs) {
		if(type==TYPE_TOWN) {			
			JSONObject npcDef = npcs.getNpcDef(npcId);
			
			Settlement settlement = settlements.getSettlement(settlementId);
			
			// The dialogue id combines the type prefix and this settlement's id, and the NPC
			// definition is later linked to it by that id.
			Dialogue d = new Dialogue("TOWN.TRANSIT." + settlementId);
			
			Conversation conversation = new Conversation("TRANSIT.GREETING");
			
			conversation.setText("Greetings! I am "
				+ npcDef.getString("name") 
				+ ", the " 
				+ settlement.getName()
				+ " Rapid Transit representative.<br/>I can send you instantly to other towns!"
				+ "<br/>Where would you like to visit?");
			
			d.setGreeting(conversation.getConversationId());
			
			d.addConversation(conversation);
			
			for(Iterator it=townNames.iterator(); it.hasNext();) {
				String townName = (String)it.next();
				
				// The NPC's own settlement is left out by comparing names.
				if(!townName.equals(settlement.getName())) {
					Response r = new Response();
					WarpPlayerTriggeredAction tchrap = new WarpPlayerTriggeredAction();
					// Each response warps to the target's destination point in simple string form
					// and is gated on the player having visited the target settlement, with hide
					// set to false.
					VisitedSettlementCondition vsc = new VisitedSettlementCondition();
					
					tchrap.setDestination(((Point)townDestinations.get(townName)).toSimpleString());
					
					vsc.setSettlement((String)townSettlementIds.get(townName));
					
					vsc.setHide(false);
					
					r.setText("I'd like to visit " + townName);
					r.setIcon("SPELL_WARP_02");
					r.setTriggeredAction(tchrap);
					r.setDialogueCondition(vsc);
					
					conversation.addResponse(r);
				}
			}
			
			npcDef.put("dialogue", d.getDialogueId());
			
			dialogues.addDialogue(d);
		}
		else if(type==TYPE_LYCEUM) {			
			JSONObject npcDef = npcs.getNpcDef(npcId);
			
			Settlement settlement = settlements.getSettlement(settlementId);
			
			Dialogue d = new Dialogue("LYCEUM.TRANSIT." + settlementId);

			Conversation conversation = new Conversation("TRANSIT.GREETING");
			
			conversation.setText("Greetings! I am "
				+ npcDef.getString("name") 
				+ ", the " 
				+ settlement.getName()
				+ " Rapid Transit representative.<br/>I can send you instantly to other lyceums!"
				+ "<br/>Where would you like to visit?");
			
			d.setGreeting(conversation.getConversationId());
			
			d.addConversation(conversation);
			
			// Same steps as the town branch, using the lyceum tables.
			for(Iterator it=lyceumNames.iterator(); it.hasNext();) {
				String lyceumName = (String)it.next();
				
				if(!lyceumName.equals(settlement.getName())) {
					Response r = new Response();
					WarpPlayerTriggeredAction tchrap = new WarpPlayerTriggeredAction();
					VisitedSettlementCondition vsc = new VisitedSettlementCondition();
					
					tchrap.setDestination(((Point)lyceumDestinations.get(lyceumName)).toSimpleString());
					
					vsc.setSettlement((String)lyceumSettlementIds.get(lyceumName));
					
					vsc.setHide(false);
					
					r.setText("I'd like to visit " + lyceumName);
					r.setIcon("SPELL_WARP_02");
					r.setTriggeredAction(tchrap);
					r.setDialogueCondition(vsc);
					
					conversation.addResponse(r);
				}
			}
			
			npcDef.put("dialogue", d.getDialogueId());
			
			dialogues.addDialogue(d);
		}
	}
	
	/**
	 * Runs from the superclass constructor; "plotId" is optional and is set to null when absent.
	 */
	public void fromJSONObject(JSONObject jsonSource) {		
		type = jsonSource.getInt("type");
		settlementId = jsonSource.getString("settlementId");
		npcId = jsonSource.getString("npcId");
		
		if(jsonSource.has("plotId")) {
			plotId = jsonSource.getString("plotId");
		}
		else {
			plotId = null;
		}
	}
	
	/**
	 * plotId is written back only when present, mirroring fromJSONObject.
	 */
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		
		ret.put("type", type);
		ret.put("settlementId", settlementId);
		ret.put("npcId", npcId);
		
		if(plotId!=null) {
			ret.put("plotId", plotId);
		}
		
		return ret;
	}
}
