/*
 * Contract for a single quest progress condition. setId and the two property setters configure it,
 * and init and destruct bind it to a QuestProgress and release it. The remaining methods report
 * completion, display text and points of interest for a player.
 */
package net.elvolin.state.quest.progress;

import java.util.List;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.QuestProgress;
import net.elvolin.state.quest.pointOfInterest.PointOfInterest;
import net.elvolin.util.TextVariable;

import org.json.JSONObject;

public interface IProgress {
	public void setId(String id);
	public String getId();
	
	public void setConditionProps(JSONObject props);
	public JSONObject getConditionProps();
	
	public void setProps(JSONObject props);
	public JSONObject getProps();
	
	public void destruct(QuestProgress progress);
	public void init(QuestProgress progress);
	
	public boolean isComplete(PlayerCharacter pc);
	public String getProgressText(PlayerCharacter pc);
	/**
	 * Lists the tokens getProgressText replaces, each with a description.
	 */
	public TextVariable[] getProgressTextVariables();
	
	public boolean hasPointsOfInterest();
	public void addPointOfInterest(PointOfInterest poi);
	public List listPointsOfInterest();
	
	/**
	 * In BaseProgress the id is built as questId_progressId_stepExt.
	 */
	public String getPointOfInterestId(String stepExt);
}
