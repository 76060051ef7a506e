/*
 * Common contract for quest conditions: the id of the quest they belong to and their raw JSON
 * configuration.
 */
package net.elvolin.state.quest.condition;

import org.json.JSONObject;

public interface ICondition {

	public void       setQuestId(String questId);
	public String     getQuestId();
	public void       setProps(JSONObject props);
	public JSONObject getProps();
	
}
