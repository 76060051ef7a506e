/*
 * Answers a client asking whether an NPC can repair. The reply is true followed by the NPC's id
 * when the NPC exists, is within 3 units (squared distance at most 9) and offers repairs;
 * otherwise it is a single false. The payload is built in an internal response and then copied
 * into the outgoing response sent to the requesting connection.
 */
package net.elvolin.command.core.vendor;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.util.FastMath;

public class GetRepairCommand extends Command {
    protected Response iRes;
    
    @Override
    public String getCommandId() {
        return "CORE.COMMAND.GET.REPAIR";
    }

    @Override
    public String getName() {
        return "Retrieve Repair Instance";
    }

    @Override
    public String getDescription() {
        return "Retrieves a repair instance.";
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
        
        NonPlayerCharacter npc=State.instance().getWorld().getInstance(pc.getInstanceId()).getNpcCache().getNpc((long)req.getData().readDouble());
        
        iRes=initializeInternalResponse();
        
        if(npc!=null && FastMath.distanceSquared(pc.getLocation(),npc.getLocation(),
                State.instance().getWorld().getInstance(pc.getInstanceId()).getTerrain().getSize())<=9
                && npc.isRepair()) {
            
            iRes.out.writeBoolean(true);
            // The NPC id goes back as a double, matching how ids are read from requests.
            iRes.out.writeDouble(npc.getNpcId());
        } else {
            iRes.out.writeBoolean(false);
        }
        
        // iRes stays assigned after handling, so getCommandLength reports the size of this
        // payload.
        Response res=initializeResponse();
        
        res.out.write(iRes.bytes());
                
        req.getOrigin().sendMessage(res.bytes());
    }
}
