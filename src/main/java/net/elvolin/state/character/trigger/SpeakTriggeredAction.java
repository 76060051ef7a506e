/*
 * Makes an NPC say one of its configured command and message pairs by queuing a console request.
 * The two lists run in parallel. fromJSONObject appends one pair per entry of a messages array, or
 * a single pair from top-level command and message keys. toJSONObject always writes the messages
 * array form under props. fire picks one index, writes that pair into the caller's properties and
 * queues them.
 */
package net.elvolin.state.character.trigger;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes the NPC speak one of its configured messages, picked at random.
 */
public class SpeakTriggeredAction implements ITriggeredAction {
	private List commands;
	private List messages;

	public SpeakTriggeredAction() {
		commands=new ArrayList();
		messages=new ArrayList();
	}

	/**
     *{@inheritDoc}
     */
	public void fire(NonPlayerCharacter character,CommandProperties properties) {
		try {
		    int pick=0;

		    // With exactly one pair the index stays 0 and no random draw is made. With no pairs
		    // the get calls below throw IndexOutOfBoundsException, which these catches do not
		    // handle.
		    if(commands.size()>1) {
		        pick=FastMath.randomIndexFrom(commands);
		    }

                    properties.setString("command",(String)commands.get(pick));
                    properties.setString("message",(String)messages.get(pick));

                    State.instance().getGame().addIncomingRequest("CORE.COMMAND.CONSOLE",properties);
                }
                catch(CommandNotSupportedException e) {
                }
                catch(IsNotServerInvokedCommand x) { }
	}

	/**
     *{@inheritDoc}
     */
	public void fromJSONObject(JSONObject json) {
            // Each call appends, so loading into the same instance twice keeps the earlier pairs
            // as well.
            if(json.has("messages")) {
                for(int i=0;i<json.getJSONArray("messages").length();i++) {
                    commands.add(json.getJSONArray("messages").getJSONObject(i).getString("command"));
                    messages.add(json.getJSONArray("messages").getJSONObject(i).getString("message"));
                }
            }
            else {
                commands.add(json.getString("command"));
                messages.add(json.getString("message"));
            }
	}

	/**
     *{@inheritDoc}
     */
	public JSONObject toJSONObject() {
		JSONObject json=new JSONObject();

		json.put("iClass",SpeakTriggeredAction.class.getCanonicalName());

		JSONObject props=new JSONObject();
		JSONArray list=new JSONArray();

		for(int i=0;i<commands.size();i++) {
		    JSONObject pair=new JSONObject();
		    pair.put("command",commands.get(i));
		    pair.put("message",messages.get(i));
		    list.put(pair);
		}

		props.put("messages",list);

		json.put("props",props);

		return(json);
	}
}
