/*
 * Handles repairs at a repair NPC within 3 units, in one of two modes chosen by a boolean in the
 * request: repair one inventory slot, or repair everything. Each candidate is priced by
 * repairItem, which scales the item's repair cost by the faction buy modifier and records the
 * missing durability. When the player can afford the cost, a currency change request and then
 * durability update requests are queued through the game. Each request has its own catch, so one
 * that throws does not stop the next.
 */
package net.elvolin.command.core.vendor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.RepairItemInstance;
import net.elvolin.util.FastMath;

public class RepairItemCommand extends Command {
    protected Response iRes;
    
    @Override
    public String getCommandId() {
        return "CORE.COMMAND.REPAIR.ITEM";
    }

    @Override
    public String getName() {
        return "Repair Item";
    }

    @Override
    public String getDescription() {
        return "Repairs an item.";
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
        
        if(npc!=null && FastMath.distanceSquared(pc.getLocation(),npc.getLocation(),
                State.instance().getWorld().getInstance(pc.getInstanceId()).getTerrain().getSize())<=9
                && npc.isRepair()) {
            
            // True means one slot follows as two bytes, slot type then slot index; false means
            // repair all.
            if(req.getData().readBoolean()) {
                int slotType=req.getData().readByte();
                int slotIndex=req.getData().readByte();
                
                RepairItemInstance ri=repairItem(pc,npc,slotType,slotIndex);
                
                // Affordability compares primitive currency values; for example, a cost of 120
                // against 100 held queues nothing, and no reply is sent in either case.
                if(ri!=null && ri.getCost().toPrimitive()<=pc.getCurrency().toPrimitive()) {
                    try {
                        CommandProperties cp=new CommandProperties();
                    
                        cp.setCharacter("character",pc);
                        cp.setCurrency("currency",ri.getCost());
                        cp.setInt("mode",1);
                        // The repair record goes along as the reason for the currency change.
                        cp.set("reason",ri);
                        
                        State.instance().getGame().addIncomingRequest("CORE.COMMAND.ALTER.CURRENCY",cp);
                    } catch(CommandNotSupportedException cnse) {
                    } catch(IsNotServerInvokedCommand inservai) {}
                    
                    try {
                        CommandProperties cdp=new CommandProperties();
                        
                        cdp.setCharacter("character",pc);
                        cdp.setInt("slotType",ri.getSlotType());
                        cdp.setInt("slotIndex",ri.getSlotIndex());
                        // The modify amount is the missing durability; for example, a maximum of
                        // 80 and a current value of 55 give 25.
                        cdp.setInt("modify",ri.getDamage());
                        
                        State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE",cdp);
                    } catch(CommandNotSupportedException cnse) {
                    } catch(IsNotServerInvokedCommand inservai) {}
                }
            } else {
                try {
                    List<RepairItemInstance> items=new ArrayList<RepairItemInstance>();
                    
                    // The running total is a fresh instance of the class the CURRENCY subsystem
                    // names, loaded through this class's class loader. Any failure here or later
                    // in this branch is caught by the outer catch, and nothing further is queued.
                    ICurrency total=(ICurrency)RepairItemCommand.class.getClassLoader().loadClass(
                            State.instance().getWorld().getSubsystems()
                                .getSubsystemImplementation("CURRENCY")).newInstance();
                    
                    // Slot type 0 is scanned for indexes 0 to 11, then type 2 for 0 to 9, then
                    // type 1 for 0 to 44. This order fixes the order of the list and of the
                    // durability updates.
                    for(int i=0;i<12;i++) {
                        RepairItemInstance ri=repairItem(pc,npc,0,i);
        
                        if(ri!=null) {
                            items.add(ri);
        
                            total.add(ri.getCost());
                        }
                    }
                    
                    for(int i=0;i<10;i++) {
                        RepairItemInstance ri=repairItem(pc,npc,2,i);
        
                        if(ri!=null) {
                            items.add(ri);
        
                            total.add(ri.getCost());
                        }
                    }
                    
                    for(int i=0;i<45;i++) {
                        RepairItemInstance ri=repairItem(pc,npc,1,i);
        
                        if(ri!=null) {
                            items.add(ri);
        
                            total.add(ri.getCost());
                        }
                    }
                    
                    // The total is all or nothing: if it exceeds the player's currency, no item is
                    // repaired, not even one the player could afford alone.
                    if(total.toPrimitive()<=pc.getCurrency().toPrimitive()) {
                        try {
                            CommandProperties cp=new CommandProperties();
                        
                            cp.setCharacter("character",pc);
                            cp.setCurrency("currency",total);
                            cp.setInt("mode",1);
                            // The whole list is the reason for the single combined charge.
                            cp.set("reason",items);
                            
                            State.instance().getGame().addIncomingRequest("CORE.COMMAND.ALTER.CURRENCY",cp);
                        } catch(CommandNotSupportedException cnse) {
                        } catch(IsNotServerInvokedCommand inservai) {}
                        
                        for(RepairItemInstance ri : items) {
                            try {
                                CommandProperties cdp=new CommandProperties();
                                
                                cdp.setCharacter("character",pc);
                                cdp.setInt("slotType",ri.getSlotType());
                                cdp.setInt("slotIndex",ri.getSlotIndex());
                                cdp.setInt("modify",ri.getDamage());
                                
                                State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE",cdp);
                            } catch(CommandNotSupportedException cnse) {
                            } catch(IsNotServerInvokedCommand inservai) {}
                        }
                    }
                } catch(Exception e) {}
            }
        }
    }
    
    /**
     * Builds a repair record for one slot, or returns null when the slot is empty or the item has
     * no repair cost. An undamaged item still yields a record with damage 0 whenever its cost is
     * non-null. getInventoryItem takes the index first and the type second.
     */
    public RepairItemInstance repairItem(PlayerCharacter pc,NonPlayerCharacter npc,int slotType,int slotIndex) {
        ItemInstance ii=pc.getInventoryItem(slotIndex,slotType);
        
        if(ii!=null) {
            ICurrency cost=ii.getRepairCost();
            
            if(cost!=null) {
                // Scales the cost by the character's faction buy modifier toward this NPC; for
                // example, 100 at a modifier of 0.9 gives 90. The result of the call is not used,
                // so the record carries whatever cost holds afterwards.
                cost.multiply(pc.getFactionBuyModifier(npc));
                
                return new RepairItemInstance(ii,
                        (ii.getMaximumDurability()-ii.getCurrentDurability()),slotType,slotIndex,cost);
            }
        }
        
        return null;
    }
}
