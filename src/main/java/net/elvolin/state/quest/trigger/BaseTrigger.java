/*
 * Backs ITrigger with two plain fields. setReferenceId and setProps store the given id and
 * JSONObject reference, and the getters return them unchanged, or null if they were never set.
 */
package net.elvolin.state.quest.trigger;

import org.json.JSONObject;

/**
 * Base Trigger implementation handles the basic JSON properties
 * 
 *
 */
public abstract class BaseTrigger implements ITrigger {
	private String referenceId;
	private JSONObject props;
	
	@Override
	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	@Override
	public String getReferenceId() {
		return this.referenceId;
	}

	@Override
	public void setProps(JSONObject props) {
		this.props = props;
	}

	@Override
	public JSONObject getProps() {
		return this.props;
	}
}
