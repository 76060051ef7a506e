/*
 * Tracks one player's progress through one quest, as a map of IProgress objects keyed by
 * requirement-condition code name plus a flat list of their points of interest. The first
 * constructor starts a quest. It queues trigger item assignments and advancement awards, then
 * builds one progress object per condition by loading its class by name. The second constructor
 * restores the same state through fromJSONArray from an array written by toJSONArray. isComplete
 * asks every progress object. updateProgress and assignItem queue game requests rather than
 * changing state directly. toBytes writes a binary summary.
 */
package net.elvolin.state.quest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.quest.pointOfInterest.PointOfInterest;
import net.elvolin.state.quest.pointOfInterest.runtime.IRuntimePointOfInterest;
import net.elvolin.state.quest.progress.IProgress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestProgress implements JSONArraySerializable, ToBinary {
	/**
	 * Quest definition looked up by id; condition types, props and point-of-interest definitions
	 * are all read from it.
	 */
	private Quest				quest;
	
	private PlayerCharacter		quester;
	
	/**
	 * Raw map from condition code name to IProgress; fromJSONArray replaces it with a new map.
	 */
	private Map					progresses;
	
	/**
	 * Flattened copy of each stored progress's points of interest, in the order progresses were
	 * built; toBytes writes this list.
	 */
	private List				pointsOfInterest;
	
	/**
	 * Throws QuestCannotBeginException on too little inventory space, unmet advancement
	 * prerequisites, rejected requests or malformed trigger JSON; requests queued before the
	 * failure are not withdrawn.
	 */
	public QuestProgress(PlayerCharacter quester, String quest) throws QuestCannotBeginException {
		super();
		
		this.quest			= State.instance().getWorld().getQuestDefinitions().getQuest(quest);
		this.quester		= quester;
		
		this.progresses		= new HashMap();
		
		this.pointsOfInterest	= new ArrayList();
		
		// Checking both has and isNull lets a missing or JSON-null "assignItems" skip item
		// assignment entirely.
		if(this.quest.getTrigger().getProps().has("assignItems")
				&& !this.quest.getTrigger().getProps().isNull("assignItems")) {
			try {
				JSONArray itemNames		= this.quest.getTrigger().getProps().getJSONArray("assignItems");
				
				// Free slots from two countEmptySlots calls are summed; one slot is needed per
				// listed name, so 3 names with 2 free slots throws before any item is queued.
				int requiredItemSlots	= 0;
				
				requiredItemSlots		+= this.quester.countEmptySlots(1);
				requiredItemSlots		+= this.quester.countEmptySlots(2);
				
				if(requiredItemSlots < itemNames.length()) {
					throw new QuestCannotBeginException("Not enough inventory space. Clear out at least " + requiredItemSlots + " slots before accepting this quest.");
				}
				
				for(int i=0;i<itemNames.length();i++) {
					assignItem(itemNames.getString(i));
				}
			} catch (CommandNotSupportedException e) {
				throw new QuestCannotBeginException(e.getMessage());
			} catch (IsNotServerInvokedCommand e) {
				throw new QuestCannotBeginException(e.getMessage());
			} catch (JSONException e) {
				throw new QuestCannotBeginException(e.getMessage());
			}
		}
		
		if(this.quest.getTrigger().getProps().has("grantAdvancements")
				&& !this.quest.getTrigger().getProps().isNull("grantAdvancements")) {
			try {
				JSONArray advancementIds	= this.quest.getTrigger().getProps().getJSONArray("grantAdvancements");
				
				// Advancements are checked in array order; the first one failing its prerequisites
				// throws, after earlier ones were already queued for award.
				for(int i=0;i<advancementIds.length();i++) {
					String advancementId	= advancementIds.getString(i);
					boolean			success	= false;
					
					if(this.quester.getCharacterStats().advancementSatisfiesPrerequisites(advancementId)) {
						CommandProperties props = new CommandProperties();
						
						props.setCharacter("character", this.quester);
						props.setInt("mode", 0);
						props.setString("advancement", advancementId);
						
						// The award is queued as an incoming request, so the advancement is
						// applied later by the game, not here.
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.AWARD.CHARACTER.ADVANCEMENT", props);
						
						success = true;
					}
					else {
						success = false;
					}
					
					if(!success) {
						throw new QuestCannotBeginException("Character does not meet the prerequisite requirements for " + advancementIds.getString(i) + ".");
					}
				}
			} catch (CommandNotSupportedException e) {
				throw new QuestCannotBeginException(e.getMessage());
			} catch (IsNotServerInvokedCommand e) {
				throw new QuestCannotBeginException(e.getMessage());
			} catch (JSONException e) {
				throw new QuestCannotBeginException(e.getMessage());
			}
		}
		
		
		// Each requirement condition becomes one IProgress, starting from empty props.
		Iterator i = this.quest.listRequirementConditions().iterator();
		
		while(i.hasNext()) {
			// Any exception while building one condition drops only that condition, so the quest
			// can start with fewer progress entries than conditions.
			try {
				String 			codeName	= (String)i.next();
				String 			type		= this.quest.getRequirementConditionType(codeName);
				JSONObject 		conditionProps 	= this.quest.getRequirementConditionProps(codeName);
				JSONArray 		pois		= this.quest.getRequirementConditionPointsOfInterest(codeName);
				// The condition type must name a class visible to this class's loader, with a
				// no-argument constructor, implementing IProgress.
				IProgress		progress	= (IProgress)QuestProgress.class.getClassLoader().loadClass(type).newInstance();
				
				progress.setId(codeName);
				progress.setConditionProps(conditionProps);
				progress.setProps(new JSONObject());
				progress.init(this);
				
				progresses.put(codeName, progress);
				
				// Runtime point-of-interest definitions generate concrete points for this quester,
				// quest and progress; they are not read from saved data.
				if(pois != null) {
					for(int j=0;j<pois.length();j++) {
						IRuntimePointOfInterest poi = (IRuntimePointOfInterest)State.makeObjectFromJSONDefinition(pois.getJSONObject(j));
						
						for(PointOfInterest state : poi.getPointsOfInterest(this.quester, this.quest, progress)) {
							progress.addPointOfInterest(state);
						}
					}
				}
				
				if(progress.hasPointsOfInterest()) {
					for(PointOfInterest poi : (List<PointOfInterest>)progress.listPointsOfInterest()) {
						pointsOfInterest.add(poi);
					}
				}
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * Restores saved progress without repeating trigger actions: no items are assigned and no
	 * advancements are awarded.
	 */
	public QuestProgress(PlayerCharacter quester, String quest, JSONArray json) {
		super();
		
		this.quest		= State.instance().getWorld().getQuestDefinitions().getQuest(quest);
		this.quester	= quester;
		
		try {
			fromJSONArray(json);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Queues an assign request for the item definition and stack size found by name, flagged as a
	 * quest item and tagged with this quest's id.
	 */
	public void assignItem(String name) {
		final CommandProperties props 		= new CommandProperties();
		final ItemDefAndStackSize iDefSS	= State.instance().getWorld().getItemDefinitions().getItemDefAndStackSize(name);
		
		props.setCharacter("playerCharacter", quester);
		props.setItem("item", iDefSS.item);
		props.setInt("amount", iDefSS.stackSize);
		props.setBoolean("isQuestItem", true);
		props.setString("questDef", this.quest.getId());
		
		State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", props);
	}
	
	/**
	 * Returns true only if every stored progress reports complete for the quester; with no
	 * progresses it returns true.
	 */
	public boolean isComplete() {
		for(IProgress prog : (Collection<IProgress>)progresses.values()) {
			if(!prog.isComplete(this.getQuester())) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Queues a quest-updated request naming this progress id; if the request is rejected, nothing
	 * is reported.
	 */
	public void updateProgress(String id) {
		try {
			CommandProperties props = new CommandProperties();
			
			props.setQuestProgress("questProgress", this);
			props.setString("progressId", id);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.QUEST.UPDATED", props);
		} catch (CommandNotSupportedException e) {
		} catch (IsNotServerInvokedCommand e) {
		}
	}

	public String getQuestId() {
		return this.quest.getId();
	}

	public PlayerCharacter getQuester() {
		return quester;
	}

	public IProgress getProgress(String id) {
		return (IProgress)this.progresses.get(id);
	}
	
	/**
	 * Returns the field itself, so callers see and can change this object's list.
	 */
	public List listPointsOfInterest() {
		return pointsOfInterest;
	}

	@Override
	public void fromJSONArray(JSONArray json) {
		this.progresses 	= new HashMap();
		this.pointsOfInterest	= new ArrayList();
		
		for(int i=0;i<json.length();i++) {
			try {
				JSONObject 		jProgress	= json.getJSONObject(i);
				String			codeName	= jProgress.getString("id");
				String 			type		= quest.getRequirementConditionType(codeName);
				JSONObject 		conditionProps 	= quest.getRequirementConditionProps(codeName);
				JSONArray 		pois		= quest.getRequirementConditionPointsOfInterest(codeName);
				IProgress		progress	= (IProgress)QuestProgress.class.getClassLoader().loadClass(type).newInstance();
				
				progress.setId(codeName);
				progress.setConditionProps(conditionProps);
				progress.setProps(jProgress.getJSONObject("props"));
				progress.init(this);
				
				if(jProgress.has("pointsOfInterest")) {
					JSONArray jPOIS = jProgress.getJSONArray("pointsOfInterest");
					
					for(int j=0;j<jPOIS.length();j++) {
						progress.addPointOfInterest((PointOfInterest)State.makeObjectFromJSONDefinition(jPOIS.getJSONObject(j)));
					}
				}
				
				if(pois != null) {
					for(int j=0;j<pois.length();j++) {
						IRuntimePointOfInterest poi = (IRuntimePointOfInterest)State.makeObjectFromJSONDefinition(pois.getJSONObject(j));
						
						for(PointOfInterest state : poi.getPointsOfInterest(this.quester, this.quest, progress)) {
							progress.addPointOfInterest(state);
						}
					}
				}
				
				progresses.put(codeName, progress);
				
				if(progress.hasPointsOfInterest()) {
					for(PointOfInterest poi : (List<PointOfInterest>)progress.listPointsOfInterest()) {
						pointsOfInterest.add(poi);
					}
				}
			}
			catch(Exception e) {
			}
		}
	}

	@Override
	public JSONArray toJSONArray() {
		JSONArray array = new JSONArray();
		
		for(Object o : progresses.values()) {
			IProgress 		progress 	= (IProgress)o;
			JSONObject 		pJSON		= new JSONObject();
			
			pJSON.put("id", progress.getId());
			pJSON.put("props", progress.getProps());
			
			if(progress.hasPointsOfInterest()) {
				List 		pois 		= progress.listPointsOfInterest();
				JSONArray 	poisJSON 	= new JSONArray();
				
				for(Object op : pois) {
					PointOfInterest poi = (PointOfInterest)op;
					
					if(!poi.isTransient()) {
						poisJSON.put(State.makeJSONDefinitionFromObject(poi));
					}
				}
				
				if(poisJSON.length() > 0) {
					pJSON.put("pointsOfInterest", poisJSON);
				}
			}
			
			array.put(pJSON);
		}
		
		return array;
	}
	
	@Override
	public byte[] toBytes() {
		final ByteArrayOutputStream baos	= new ByteArrayOutputStream();
		final EnhancedDataOutputStream 			dos				= new EnhancedDataOutputStream(baos);
		
		try {
			dos.writeUTF(this.quest.getId());
			dos.writeBoolean(this.isComplete());
			
			// write(int) emits a single byte, so a count of 256 is read back as 0.
			dos.write(this.progresses.size());
			
			for(Iterator i=progresses.values().iterator();i.hasNext();) {
				IProgress progress = (IProgress)i.next();
				
				dos.writeUTF(progress.getId());
				dos.writeBoolean(progress.isComplete(quester));
				dos.writeUTF(progress.getProgressText(quester));
			}
			
			dos.write(this.pointsOfInterest.size());
			
			for(Iterator i=this.pointsOfInterest.iterator();i.hasNext();) {
				dos.write(((PointOfInterest)i.next()).toBytes());
			}
		}
		catch(Exception e) {
		}
		finally {
			// Closing flushes into baos before toByteArray; after a write failure the bytes
			// written so far are still returned.
			try {
				dos.close();
			}
			catch(Exception e) {}
		}
		
		return baos.toByteArray();
	}
}
