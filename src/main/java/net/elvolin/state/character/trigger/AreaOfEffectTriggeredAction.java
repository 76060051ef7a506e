/*
 * Fires a configured area of effect at an NPC's position by queuing an area of effect command
 * request. fromJSONObject reads the id, and toJSONObject writes it back under props. fire adds
 * that id, the NPC as cause, and the NPC's instance and location directly to the caller's
 * properties, so that object is changed, and then queues it.
 */
package net.elvolin.state.character.trigger;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;

import org.json.JSONObject;

/**
 * This trigger fires an Area of Effect upon the NPC.
 */
public class AreaOfEffectTriggeredAction implements ITriggeredAction {
	private String areaOfEffectId;


	public AreaOfEffectTriggeredAction() {
		areaOfEffectId=null;
	}



	/**
	 * {@inheritDoc}
	 */
	public void fire(NonPlayerCharacter character,CommandProperties properties)  {
	    // Both command exceptions are caught and ignored, so a rejected request is dropped without
	    // notice.
	    try {
		properties.setString("areaOfEffectId",areaOfEffectId);

		CommandProperties causeProps=new CommandProperties();
		causeProps.setCharacter("cause",character);

		// The cause is nested as a separate property set under props, not set directly on
		// properties.
		properties.set("props",causeProps);
		properties.setLocation("location",new Location(character.getInstanceId(),character.getLocation()));

		State.instance().getGame().addIncomingRequest("CORE.COMMAND.AREA.OF.EFFECT",properties);
            }
            catch(CommandNotSupportedException e) {  }
            catch(IsNotServerInvokedCommand x) {  }
	}

	/**
	 * {@inheritDoc}
	 */
	public void fromJSONObject(JSONObject json) {
		// An absent key leaves the id as it was, which is null for a freshly constructed instance.
		if(json.has("areaOfEffectId")) {
			areaOfEffectId=json.getString("areaOfEffectId");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public JSONObject toJSONObject() {
		JSONObject json=new JSONObject();

		json.put("iClass",AreaOfEffectTriggeredAction.class.getCanonicalName());

		// The id is written into props, so the JSON produced here round-trips through
		// fromJSONObject.
		JSONObject props=new JSONObject();
		props.put("areaOfEffectId",areaOfEffectId);
		json.put("props",props);

		return(json);
	}
}
