package net.elvolin.state.quest.trigger;

import org.json.JSONObject;

/**
 * An interface to model a <i>Trigger</i> that can initiate a quest.
 * 
 *
 */
public interface ITrigger {
	/**
	 * Set the reference identifier for the <i></i>Trigger</i> in the Game Def
	 * 
	 * @param referenceId The reference identifier for the <i></i>Trigger</i>
	 */
	public void setReferenceId(String referenceId);
	
	/**
	 * Get the reference identifier for the <i></i>Trigger</i> in the Game Def
	 * 
	 * @return The reference identifier for the <i></i>Trigger</i>
	 */
	public String getReferenceId();
	
	/**
	 * Set the <i></i>Trigger</i>'s props
	 * 
	 * @param props The <i></i>Trigger</i>'s props
	 */
	public void setProps(JSONObject props);
	
	/**
	 * Get the <i></i>Trigger</i>'s props
	 * 
	 * @return The <i></i>Trigger</i>'s props
	 */
	public JSONObject getProps();
}
