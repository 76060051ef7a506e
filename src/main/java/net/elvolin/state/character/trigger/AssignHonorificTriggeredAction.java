/*
 * Queues a request to add an honorific to the player given as target of an NPC trigger. An
 * honorific in the caller's properties takes precedence. Otherwise the one under props in the
 * NPC's definition is used. If neither exists, or no definition is found, nothing is queued.
 * fromJSONObject reads nothing and toJSONObject returns an empty object, so instances hold no
 * state.
 */
package net.elvolin.state.character.trigger;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Triggers an honorific to be added to a Character.
 */
public class AssignHonorificTriggeredAction implements ITriggeredAction {

    /**
     *{@inheritDoc}
     */
    public void fire(NonPlayerCharacter npc,CommandProperties properties) {
        // JSON, unsupported-command and non-server-invoked failures are all caught and ignored, so
        // a failed assignment is silently skipped.
        try {
            JSONObject npcDef;

            // Example: properties without an honorific, plus a definition whose props contain one,
            // pass this check and take the definition's value in the else branch.
            if((npcDef=State.instance().getWorld().getNpcDefinitions().getNpcDef(npc.getNpcDef()))!=null && (properties.contains("honorific") || (npcDef.has("props") && npcDef.getJSONObject("props").has("honorific")))) {
                CommandProperties npcSGCCP;

                npcSGCCP=new CommandProperties();
                npcSGCCP.setPlayerCharacter("character",properties.getPlayerCharacter("target"));

                if(properties.contains("honorific")) {
                    npcSGCCP.setString("honorific",properties.getString("honorific"));
                }
                else {
                    npcSGCCP.setString("honorific",npcDef.getJSONObject("props").getString("honorific"));
                }

                State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.ADD.HONORIFIC",npcSGCCP);
            }
        }
        catch(CommandNotSupportedException x) {
        }
        catch(IsNotServerInvokedCommand x) {
        }
        catch(JSONException jx) {
        }
    }

    /**
     *{@inheritDoc}
     */
    public void fromJSONObject(JSONObject json) {

    }

    /**
     *{@inheritDoc}
     */
    public JSONObject toJSONObject() {
        JSONObject json=new JSONObject();

        return(json);
    }
}
