/*
 * Tracks one character's quest state: a sorted set of completed quest ids and a map from quest id
 * to its live QuestProgress. Starting a quest adds a progress entry, and completing or abandoning
 * it removes that entry, consulting the shared quest definitions for the quest's conditions.
 * Completion runs every completion condition's check before any finalize step, so a failed check
 * leaves the character untouched. The state round-trips through JSON and is also written as
 * binary.
 */
package net.elvolin.state.quest;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.condition.abandon.IAbandonCondition;
import net.elvolin.state.quest.condition.completion.ICompletionCondition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestData implements JSONObjectSerializable, ToBinary {

	private PlayerCharacter character;
	/**
	 * Kept as a TreeSet, so both serializers emit completed ids in sorted order.
	 */
	private Set completedQuests;
	/**
	 * Maps a quest id to its QuestProgress; an id is here only while the quest is in progress.
	 */
	private Map progressByQuestId;
	
	public QuestData(
			PlayerCharacter character	
	) {
		this.character     		  = character;
		this.completedQuests      = new TreeSet();
		this.progressByQuestId    = new HashMap();
	}
	
	/**
	 * Both collections are rebuilt by fromJSONObject; a JSONException is swallowed and leaves them
	 * as filled before the failure.
	 */
	public QuestData(
			PlayerCharacter character,	
			JSONObject      questDataJSON
	) {
		this.character     		  = character;
		
		try {
			fromJSONObject(questDataJSON);
		} catch (JSONException e) {}
	}
	
	public boolean hasCompletedQuest(String questId) {
		return this.completedQuests.contains(questId);
	}
	
	/**
	 * Expects the quest to be defined and in progress. Abandon conditions run first, then each
	 * requirement condition's progress is destructed with the quest's progress passed in. The
	 * entry is removed last because those destruct calls still look it up.
	 */
	public void abandonQuest(String questId) {
		Quest quest = State.instance().getWorld().getQuestDefinitions().getQuest(questId);
		
		for(IAbandonCondition abandonCond : (List<IAbandonCondition>)quest.listAbandonConditions()) {
			abandonCond.processAbandon(character);
		}
		
		for(String questReqCondId : (Collection<String>)quest.listRequirementConditions()) {
			getQuestProgress(questId).getProgress(questReqCondId).destruct(getQuestProgress(questId));
		}
		
		progressByQuestId.remove(questId);
	}
	
	public boolean completeQuest(String questId) {
		String errorMessage = null;
		
		// Only a quest that is in progress and whose progress reports complete gets any further.
		if(isQuestInProgress(questId) && getQuestProgress(questId).isComplete()) {
			Quest quest = State.instance().getWorld().getQuestDefinitions().getQuest(questId);
			
			// This first pass only checks: it stops at the first condition whose processCompletion
			// returns false and keeps that condition's failure message.
			for(ICompletionCondition completionCond : (List<ICompletionCondition>)quest.listCompletionConditions()) {
				if(completionCond.processCompletion(character)) continue;
				
				errorMessage = completionCond.getCompletionFailedMessage(character);
				
				break;
			}
			
			// Finalize steps run only when every check passed, so a partial failure commits
			// nothing.
			if(errorMessage == null) {
				for(ICompletionCondition completionCond : (List<ICompletionCondition>)quest.listCompletionConditions()) {
					completionCond.finalizeCompletion(character);
				}
				
				completedQuests.add(questId);
				
				progressByQuestId.remove(questId);
				
				character.getMetricsManager().handleMetricUpdate("CORE.METRIC.QUEST.COMPLETED", questId);
				
				return true;
			}
		}
		
		// Reached when the quest was not in progress, its progress was not complete, or a check
		// failed; only the last case sets errorMessage. The notice goes to the character's account
		// as a red simple client notification.
		try {
			CommandProperties cp = new CommandProperties();
			
			cp.setBoolean("simple", true);
			cp.setAccount("account", character.getAccount());
			cp.setString("message", errorMessage);
			cp.setString("color",   "#F00");
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.CLIENT.NOTIFICATION", cp);
		} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
		
		
		return false;
	}
	
	public QuestProgress startQuest(String questId) throws QuestCannotBeginException {
		return startQuest(questId, new QuestProgress(character, questId));
	}
	
	/**
	 * Replaces any progress already stored under the same id.
	 */
	public QuestProgress startQuest(String questId, QuestProgress progress) {
		this.progressByQuestId.put(questId, progress);
		return progress;
	}
	
	public boolean isQuestInProgress(String questId) {
		return this.progressByQuestId.containsKey(questId);
	}
	
	public QuestProgress getQuestProgress(String questId) {
		return (QuestProgress)this.progressByQuestId.get(questId);
	}

	@Override
	public void fromJSONObject(JSONObject questDataJSON) {
		completedQuests   = new TreeSet();
		progressByQuestId = new HashMap();
		
		if(questDataJSON.has("completed")) {
			JSONArray completedQuestsJSON = questDataJSON.getJSONArray("completed");
			
			for(int i=0;i<completedQuestsJSON.length();i++) {
				this.completedQuests.add(completedQuestsJSON.getString(i));
			}
		}
		
		JSONObject inProgress;
		
		// org.json's getNames returns null for an empty object, so the length check keeps the loop
		// from iterating over null.
		if(questDataJSON.has("inProgress") && (inProgress = questDataJSON.getJSONObject("inProgress")).length() > 0) {
			for(String questId : JSONObject.getNames(inProgress)) {
				QuestProgress progress = new QuestProgress(character, questId, inProgress.getJSONArray(questId));
				
				progressByQuestId.put(questId, progress);
			}
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject questDataJSON = new JSONObject();
		JSONArray  complete      = new JSONArray();
		JSONObject inProgress    = new JSONObject();
		
		questDataJSON.put("completed",  complete);
		questDataJSON.put("inProgress", inProgress);
		
		for(String questId : (Set<String>)completedQuests) {
			complete.put(questId);
		}
			
		
		for(QuestProgress qp : (Collection<QuestProgress>)progressByQuestId.values()) {
			// Keyed by the progress object's own quest id rather than by the map key.
			inProgress.put(qp.getQuestId(), qp.toJSONArray());
		}
		
		return questDataJSON;
	}
	
	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bos  = new ByteArrayOutputStream();
		EnhancedDataOutputStream  outStr = new EnhancedDataOutputStream(bos);
		
		try {
			// Layout: the completed count as a short and each id as UTF, then the in-progress
			// count and each progress entry's own bytes.
			outStr.writeShort(this.completedQuests.size());
			
			for(String questId : (Set<String>)completedQuests) {
				outStr.writeUTF(questId);
			}
			
			outStr.write(progressByQuestId.size());
			
			for(QuestProgress qp : (Collection<QuestProgress>)progressByQuestId.values()) {
				outStr.write(qp.toBytes());
			}
		} catch (Exception e) {
			
		} finally {
			try {
				outStr.close();
			} catch (Exception ex) {}
		}
		
		return bos.toByteArray();
	}

}
