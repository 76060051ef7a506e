/*
 * Stores the quest id and raw props shared by abandon conditions; subclasses override setProps,
 * call this version first, then parse their own keys from the same object.
 */
package net.elvolin.state.quest.condition.abandon;

import org.json.JSONObject;

public abstract class BaseAbandonCondition implements IAbandonCondition {

	private String     questId;
	private JSONObject props;
	
	@Override
	public String getQuestId() {
		return questId;
	}
	
	@Override
	public void setQuestId(String questId) {
		this.questId = questId;
	}
	
	@Override
	public void setProps(JSONObject props) {
		this.props = props;
	}

	@Override
	public JSONObject getProps() {
		return props;
	}

}
