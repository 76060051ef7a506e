/*
 * Server handler for a dialogue choice. It reads a conversation id, an NPC id and a response
 * index, and fires that response's triggered action when the player stands right next to the NPC
 * and the response's condition holds. The NPC's dialogue is found through the "dialogue" string of
 * its NPC definition, and then the conversation and the response are looked up in turn. A missing
 * link at any step ends handling without any reply. The triggered action receives the NPC as actor
 * and the player as target.
 */
package net.elvolin.command.core.trigger;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.dialogue.Conversation;
import net.elvolin.state.dialogue.Dialogue;
import net.elvolin.util.FastMath;

import org.json.JSONException;

public class DialogTriggeredActionCommand extends Command {
    protected Command.Response iRes;
    
    @Override
    public String getCommandId() {
        return "CORE.COMMAND.DIALOG.TRIGGER";
    }

    @Override
    public String getName() {
        return "Dialogue Triggered Action";
    }

    @Override
    public String getDescription() {
        return "Triggered action invocation via a dialogue choice.";
    }

    @Override
    public boolean hasClientSide() {
        return true;
    }

    @Override
    public int getCommandLength() {
        return iRes.length();
    }

    @Override
    public void handle(CommandRequest req) throws IOException {
        PlayerCharacter pc=req.getOrigin().getAccount().getActiveCharacter();
        
        // Fields are read in a fixed order: a UTF conversation id, the NPC id sent as a double and
        // cast to long, then one byte for the choice, which read() returns as 0 to 255 or -1 at
        // end of data.
        String dialogueId=req.getData().readUTF();
        
        NonPlayerCharacter npc=State.instance().getWorld().getInstance(pc.getInstanceId()).getNpcCache().getNpc((long)req.getData().readDouble());
        
        int choice=req.getData().read();
        
        // A squared distance of at most 2 means within about 1.41 units, much tighter than the
        // vendor commands' limit of 9, or 3 units.
        if(npc!=null && FastMath.distanceSquared(pc.getLocation(),npc.getLocation(),
                        State.instance().getWorld().getInstance(pc.getInstanceId()).getTerrain().getSize())<=2) {
            try {
                Dialogue d=State.instance().getWorld().getDialogueDefinitions()
                        .getDialogue(State.instance().getWorld().getNpcDefinitions().getNpcDef(
                                npc.getNpcDef()).getString("dialogue"));
                
                if(d!=null) {
                    Conversation c=d.getConversation(dialogueId);

                    if(c!=null) {
                        net.elvolin.state.dialogue.Response r=c.getResponse(choice);
                        
                        if(r!=null) {
                            // A response with no condition counts as met.
                            boolean condMet=true;
                            
                            if(r.getDialogueCondition()!=null) {
                                condMet=r.getDialogueCondition().conditionMet(pc);
                            }
                            
                            if(condMet) {
                                if(r.getTriggeredAction()!=null) {
                                    CommandProperties cp=new CommandProperties();
                
                                    cp.setCharacter("actor",npc);
                                    cp.setCharacter("target",pc);
                                    
                                    r.getTriggeredAction().fire(npc,cp);
                                }
                            }
                        }
                    }
                }
            } catch(JSONException jsone) {
            }
        }
    }
}
