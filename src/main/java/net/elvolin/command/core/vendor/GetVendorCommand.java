/*
 * Opens or closes a vendor window for the active character. A leading boolean chooses the mode:
 * when it is false, the character's vendor instance is reset to -1 and nothing is sent. When it is
 * true, a vendor instance id and an NPC id follow. The vendor is bound to the character only if
 * both exist, the NPC is within 3 units and the vendor belongs to that NPC's definition. A
 * successful reply carries the vendor bytes, the character's vendored items, and then both ids; a
 * failed one is a single false and also clears the binding.
 */
package net.elvolin.command.core.vendor;

import java.io.IOException;
import java.util.Set;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.vendor.VendorInstance;
import net.elvolin.state.vendor.VendoredItem;
import net.elvolin.util.FastMath;

public class GetVendorCommand extends Command {
    protected Response iRes;
    
    @Override
    public String getCommandId() {
        return "CORE.COMMAND.GET.VENDOR";
    }

    @Override
    public String getName() {
        return "Retrieve Vendor Instance";
    }

    @Override
    public String getDescription() {
        return "Retrieves a vendor instance.";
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
        
        boolean forced=req.getData().readBoolean();
        
        if(forced) {
            long id=(long)req.getData().readDouble();
            VendorInstance vi=State.instance().getWorld().getVendorCache().getVendorInstance(id);
            
            NonPlayerCharacter npc=State.instance().getWorld().getInstance(pc.getInstanceId()).getNpcCache().getNpc((long)req.getData().readDouble());
            
            iRes=initializeInternalResponse();
            
            if(vi!=null && npc!=null && FastMath.distanceSquared(pc.getLocation(),npc.getLocation(),
                    State.instance().getWorld().getInstance(pc.getInstanceId()).getTerrain().getSize())<=9
                    && vi.getNpcDefId().equals(npc.getNpcDef())) {
                // The character keeps the vendor instance id; -1 is the value used elsewhere here
                // for no open vendor.
                pc.setVendorInstance(vi.getVendorInstanceId());
                
                iRes.out.writeBoolean(true);
                iRes.out.write(vi.toBytes());
                // The item count goes out as a single byte, ahead of the item bytes it describes.
                iRes.out.writeByte(pc.listVendoredItems().size());
                
                for(VendoredItem vitem : pc.listVendoredItems()) {
                    iRes.out.write(vitem.getItem().toBytes());
                }
                
                iRes.out.writeDouble(vi.getVendorInstanceId());
                iRes.out.writeDouble(npc.getNpcId());
            } else {
                pc.setVendorInstance(-1);
                
                iRes.out.writeBoolean(false);
            }
            
            Response res=initializeResponse();
            
            res.out.write(iRes.bytes());
                    
            req.getOrigin().sendMessage(res.bytes());
        } else {
            pc.setVendorInstance(-1);
        }
    }
}
