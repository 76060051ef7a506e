/*
 * Tells a quest progress step that the triggering NPC is near the target player. fire looks up the
 * player's progress for the configured quest and step ids. fromJSONObject reads these ids from the
 * object it is given, and toJSONObject writes them under props. inProximity is called only when
 * the step implements INPCProximityAware. Nothing happens if the quest is not in progress, and a
 * missing or non-aware step is only logged.
 */
package net.elvolin.state.character.trigger;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.behavior.core.INPCProximityAware;
import net.elvolin.state.quest.QuestProgress;
import net.elvolin.state.quest.progress.IProgress;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Informs a Questor that they are in proximity of a specific IProgress, like AwaitProgress.
 */
public class InformQuestorTriggeredAction implements ITriggeredAction {
    private static Logger logger=LoggerFactory.getLogger(InformQuestorTriggeredAction.class);

	private String questId,progressId;

	public InformQuestorTriggeredAction() {

	}

	/**
     *{@inheritDoc}
     */
	public void fire(NonPlayerCharacter npc,CommandProperties properties) {
	    // The target is dereferenced without a null check, so callers must supply a player
	    // character under target.
	    PlayerCharacter pc=properties.getPlayerCharacter("target");

		if(pc.getQuesting().isQuestInProgress(questId)) {
		    IProgress p;
		    QuestProgress qp=pc.getQuesting().getQuestProgress(questId);

		    if((p=qp.getProgress(progressId))==null) {
		        logger.error("{}:{} is null!",questId,progressId);
		    }
		    else if(p instanceof INPCProximityAware) {
		        INPCProximityAware inpca=(INPCProximityAware)p;

		        inpca.inProximity(npc);
		    }
		    else {
		        logger.error("{}:{} doesn't implement net.elvolin.state.character.behavior.core.INPCProximityAware!",questId,progressId);
		    }
		}
	}
	/**
     *{@inheritDoc}
     */
	public void fromJSONObject(JSONObject json) {
		// Both keys are required; getString throws JSONException if either is absent.
		questId=json.getString("questId");
		progressId=json.getString("progressId");
	}

	/**
     *{@inheritDoc}
     */
	public JSONObject toJSONObject() {
		JSONObject json=new JSONObject();

		json.put("iClass",InformQuestorTriggeredAction.class.getCanonicalName());

		json.put("props",new JSONObject());

		json.getJSONObject("props").put("questId",questId);
		json.getJSONObject("props").put("progressId",progressId);

		return(json);
	}
}
