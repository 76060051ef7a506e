/*
 * Stores the reference id and JSON props shared by resolver implementations. Each setter keeps the
 * given reference, and each getter returns it, or null if never set.
 */
package net.elvolin.state.quest.resolver;

import org.json.JSONObject;

public abstract class BaseResolver implements IResolver {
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
