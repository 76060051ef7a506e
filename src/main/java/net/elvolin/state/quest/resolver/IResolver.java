package net.elvolin.state.quest.resolver;

import org.json.JSONObject;

/**
 * An interface to model a <i>Resolver</i> can be included when completing a quest.
 * 
 *
 */
public interface IResolver {
	/**
	 * Set the reference identifier for the <i></i>Resolver</i> in the Game Def
	 * 
	 * @param referenceId The reference identifier for the <i></i>Resolver</i>
	 */
	public void setReferenceId(String referenceId);
	
	/**
	 * Get the reference identifier for the <i></i>Resolver</i> in the Game Def
	 * 
	 * @return The reference identifier for the <i></i>Resolver</i>
	 */
	public String getReferenceId();
	
	/**
	 * Set the <i></i>Resolver</i>'s props
	 * 
	 * @param props The <i></i>Resolver</i>'s props
	 */
	public void setProps(JSONObject props);
	
	/**
	 * Get the <i></i>Resolver</i>'s props
	 * 
	 * @return The <i></i>Resolver</i>'s props
	 */
	public JSONObject getProps();
}
