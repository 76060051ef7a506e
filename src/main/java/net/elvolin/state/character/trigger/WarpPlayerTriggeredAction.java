/*
 * Warps the target player of an NPC trigger by queuing a warp command. The command carries a new
 * property set with the player and a destination location. The destination string comes from
 * fromJSONObject or setDestination, and toJSONObject writes it under props.
 */
package net.elvolin.state.character.trigger;

import net.elvolin.command.CommandProperties;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;

import org.json.JSONObject;

/**
 * Warps the target player to a destination; a destination without an instance prefix uses instance 0.
 */
public class WarpPlayerTriggeredAction implements ITriggeredAction {
	private String destination;


	public WarpPlayerTriggeredAction() {
		destination=null;
	}

	/**
	 *{@inheritDoc}
	 */
	public void fire(NonPlayerCharacter character,CommandProperties properties) {
	    try {
                CommandProperties props=new CommandProperties();

                props.setCharacter("character",properties.getPlayerCharacter("target"));
                // A destination without a colon gets a 0: prefix, so "dock" becomes "0:dock"; one
                // containing a colon passes unchanged. A null destination throws here, and the
                // broad catch below swallows it.
                props.setLocation("destination",new Location(destination.indexOf(':')>=0?destination:"0:"+destination));

                State.instance().getGame().addIncomingRequest("CORE.COMMAND.WARP",props);
            }
	    catch(Exception e) {
            }
	}

	/**
	 * @param destination the destination to set
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 *{@inheritDoc}
	 */
	public void fromJSONObject(JSONObject json) {
            destination=json.getString("destination");
	}

	/**
	 *{@inheritDoc}
	 */
	public JSONObject toJSONObject() {
		JSONObject json=new JSONObject();

		json.put("iClass",WarpPlayerTriggeredAction.class.getCanonicalName());

		json.put("props",new JSONObject());
		json.getJSONObject("props").put("destination",destination);

		return(json);
	}
}
