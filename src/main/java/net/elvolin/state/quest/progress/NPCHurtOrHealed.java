/*
 * Counts damage dealt or healing done by the quester on NPCs whose definition id is in a
 * configured list, toward a countable quest goal. setConditionProps fills the item, mode and NPC
 * filters from JSON. init registers this object on the quester's damage and healing metrics and
 * places a point of interest at each overworld NPC spawner able to spawn a listed NPC; destruct
 * removes both listeners. metricUpdated turns each matching event into an amount, adds it to the
 * previous count and refreshes progress until the step is complete.
 */
package net.elvolin.state.quest.progress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.elvolin.state.State;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.action.update.SpawnUpdateAction;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;
import net.elvolin.state.quest.pointOfInterest.PointOfInterest;
import net.elvolin.world.instance.Instance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quest progress that counts damage dealt to, or healing done on, NPCs of the
 * listed types. Players are provided with a point of interest for each "NPC
 * spawner" able to spawn one of those NPC types.
 */
public class NPCHurtOrHealed extends CountableBasedProgress implements IMetricListener {
	private static final Logger logger = LoggerFactory.getLogger(NPCHurtOrHealed.class);
	
	/**
	 * The hurt option identifier
	 */
	public static final int HURT = 0;
	
	/**
	 * The heal option identifier
	 */
	public static final int HEAL = 1;

	/**
	 * An optional requirement; to filter whether the item must be used to complete
	 */
	protected String withItem = null;
	
	/**
	 * Whether to track hurt or healed
	 */
	protected int hurtOrHeal = HURT;
	
	/**
	 * A list of NPC ids, any one of which will count toward progress towards
	 * completion
	 */
	protected List npcIds = new ArrayList();

	/**
	 * Constructor
	 */
	public NPCHurtOrHealed() {}

	@Override
	public void setConditionProps(JSONObject conditionProps) {
		super.setConditionProps(conditionProps);

		try {
			if (conditionProps.has("withItem")) {
				withItem = conditionProps.getString("withItem");
			}
		} catch (JSONException e) {}

		try {
			if (conditionProps.has("hurtOrHeal")) {
				hurtOrHeal = conditionProps.getInt("hurtOrHeal");
			}
		} catch (JSONException e) {}
		
		// Both "npcId" and "npcIds" are read and appended, so a condition may give one, the other
		// or both; duplicates are kept.
		if (conditionProps.has("npcId")) {
			try {
				npcIds.add(conditionProps.getString("npcId"));
			} catch (JSONException e) {}
		}

		if (conditionProps.has("npcIds") && !conditionProps.isNull("npcIds")) {
			try {
				JSONArray npcList=conditionProps.getJSONArray("npcIds");
				
				for(int i=0;i<npcList.length();i++) {
					npcIds.add(npcList.getString(i));
				}
			} catch (JSONException e) {}
		}
		
		// An empty list is only logged; metricUpdated will then match no NPC.
		if(npcIds.size()==0) {
			logger.error("No NPCs defined for {}, an instance of {}!",getId(),getClass().getCanonicalName());
		}
	}

	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.COMBAT.DAMAGE.DEALT", this);
		
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.COMBAT.HEALING.DONE", this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		Collection npcSpawners = State.instance().getWorld().getOverworldInstance().getPlaceableItemCache().listAllNPCSpawners();
		
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.COMBAT.DAMAGE.DEALT", this);
		
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.COMBAT.HEALING.DONE", this);
		
		// The inner loop breaks at the first listed NPC a spawner can spawn, so each spawner gets
		// at most one point of interest even if it spawns several listed types. The cast assumes
		// each spawner's update action is a SpawnUpdateAction.
		for(Iterator i=npcSpawners.iterator();i.hasNext();){
			PlaceableItemInstance psi=(PlaceableItemInstance)i.next();
			
			for(Iterator j=npcIds.iterator();j.hasNext();){
				String npcId=(String)j.next();
				
				if(((SpawnUpdateAction)psi.getUpdateAction()).canSpawnNPC(npcId)) {
					PointOfInterest poi=new PointOfInterest(getPointOfInterestId("npc"), getProgressText(progress.getQuester()), "PUNCTUATION_QUES_RED", psi.getGroundedLocation(), progress.getQuestId(), getId());
					
					addPointOfInterest(poi);
					
					break;
				}
			}
		}
	}

	@Override
	public void metricUpdated(String metric, Object source, Object data) {
		if(!isComplete(getProgress().getQuester())) {
			try {
				int amount=0;
				
				if(hurtOrHeal==HURT) {
					if("CORE.METRIC.COMBAT.DAMAGE.DEALT".equals(metric)) {
						// The absolute amount plus overOrUnderflow; for example, amount -30 with
						// overOrUnderflow 5 gives 35. An event from the healing metric leaves
						// amount at 0 in this mode and is dropped below.
						amount=Math.abs(((JSONObject)data).getInt("amount"))+((JSONObject)data).getInt("overOrUnderflow");
					}
				}
				else if(hurtOrHeal==HEAL) {
					if("CORE.METRIC.COMBAT.HEALING.DONE".equals(metric)) {
						// The amount minus overOrUnderflow; for example, amount 20 with
						// overOrUnderflow 8 gives 12.
						amount=((JSONObject)data).getInt("amount")-((JSONObject)data).getInt("overOrUnderflow");
					}
				}
				
				if(amount!=0) {
					// With withItem set, only events whose "cause" is a CharacterItemUse of that
					// item id count.
					if(withItem==null || (((((JSONObject)data).get("cause")) instanceof CharacterItemUse) && withItem.equals(((CharacterItemUse)(((JSONObject)data).get("cause"))).getItem().getItemId()))) {
						JSONObject receiver=((JSONObject)data).getJSONObject("receiver");
						
						// Receivers without an npcId are ignored. The NPC is found in its instance
						// by npcInstanceId and npcId, and its definition is compared with the
						// list; the break limits each event to one increment even when the list
						// holds duplicates.
						if(receiver.has("npcId")) {
							Instance inst=State.instance().getWorld().getInstance(receiver.getLong("npcInstanceId"));
							NonPlayerCharacter npc=inst.getNpcCache().getNpc(receiver.getLong("npcId"));
							
							String npcDef=npc.getNpcDef();
							
							for(Iterator i=npcIds.iterator();i.hasNext();){
								String id=(String)i.next();
								
								if(id.equals(npcDef)) {
									incrementPrevCountBy(amount);
									
									updateProgress();
									
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				//this prevents anything bad from happening here, if the data entry is mucked up.
			}
		}
	}
}
