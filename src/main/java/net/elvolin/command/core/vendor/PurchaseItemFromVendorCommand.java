/*
 * Handles a purchase request that carries a vendor instance id, an NPC id, a slot index byte and a
 * buyback flag, in that order. The checks match opening a vendor: both must exist, the player must
 * be within 3 units (squared distance at most 9) and the vendor must belong to the NPC's
 * definition. Failing any check sends nothing. A buyback goes through the character, and a normal
 * buy goes through the vendor slot.
 */
package net.elvolin.command.core.vendor;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.vendor.VendorInstance;
import net.elvolin.util.FastMath;

/**
 * Buys an item from a vendor slot or buys one back. The client gets a reply holding the reason
 * only when the purchase is refused.
 */
public class PurchaseItemFromVendorCommand extends Command {
    protected Response iRes;
    
    @Override
    public String getCommandId() {
        return "CORE.COMMAND.PURCHASE.ITEM.VENDOR";
    }

    @Override
    public String getName() {
        return "Purchase Item From Vendor";
    }

    @Override
    public String getDescription() {
        return "Purchases an item from a vendor.";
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

        VendorInstance vi=State.instance().getWorld().getVendorCache().getVendorInstance((long)req.getData().readDouble());
        
        NonPlayerCharacter npc=State.instance().getWorld().getInstance(pc.getInstanceId()).getNpcCache().getNpc((long)req.getData().readDouble());
        
        // readByte is signed, so an index above 127 arrives as a negative number.
        byte slotIdx=req.getData().readByte();
        
        boolean buyback=req.getData().readBoolean();
        
        if(vi!=null && npc!=null && FastMath.distanceSquared(pc.getLocation(),npc.getLocation(),
                State.instance().getWorld().getInstance(pc.getInstanceId()).getTerrain().getSize())<=9
                && vi.getNpcDefId().equals(npc.getNpcDef())) {
            
            String name=null;
            
            if(buyback) {
                name=pc.buybackItem(npc,slotIdx);
            } else if(vi.getSlot(slotIdx)!=null) {
                name=vi.getSlot(slotIdx).handlePurchase(pc,npc);
            }
            
            // A null name means the item was bought, and no reply is sent; otherwise it is the
            // reason the purchase was refused.
            if(name!=null) {
                iRes=initializeInternalResponse();
                
                // The reason travels as a single UTF string.
                iRes.out.writeUTF(name);
                
                Response res=initializeResponse();
                
                res.out.write(iRes.bytes());
                        
                req.getOrigin().sendMessage(res.bytes());
            }
        }
    }
}
