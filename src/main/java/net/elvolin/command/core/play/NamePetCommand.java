/*
 * Renames a domesticated NPC at a player's request, using a nametag held as a tool. The request
 * data gives an inventory selector, an optional slot type, a slot index and the new name. The
 * rename goes ahead only if the player's target is an NPC that this player domesticated and that
 * is within the tool's range. On success it queues removal of the consumed nametags and renames
 * the NPC. It then broadcasts the NPC id and new name to every active player in the instance and
 * records a metric. iRes is assigned during a successful rename, and getCommandLength reports its
 * length.
 */
package net.elvolin.command.core.play;

import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

public class NamePetCommand extends Command {
	/**
	 * Internal payload of the NPC id followed by the custom name; its length is what
	 * getCommandLength returns.
	 */
	protected Response iRes;

    @Override
    public String getCommandId() {
		return "CORE.COMMAND.NAME.PET";
	}
	
    @Override
	public String getName() {
		return "Name Pet";
	}
	
    @Override
	public String getDescription() {
		return "Names a pet or livestock that you have domesticated.";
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
	public void handle(CommandRequest cr) {
        try{
            net.elvolin.state.character.Character iPc = cr.getOrigin().getAccount().getActiveCharacter();
            net.elvolin.state.character.Character t = iPc.getTarget();

            Instance iI = State.instance().getWorld().getInstance(iPc.getInstanceId());

            // 0 - hotbar
            // 1 - slot type is read from the request
            int inventoryType = cr.getData().read();
            int iInventoryType;

            if(!canPerformAction(iPc)) {
                // cannot perform this command at this time
                return;
            }

            // Example: data 0, 3, "Rex" names with hotbar slot 3, while data 1, 1, 7, "Rex" uses
            // slot type 1, slot 7. Any selector other than 0 or 1 returns without reading further.
            if(inventoryType == 0) {
                iInventoryType = 2;
            }else{
                if(inventoryType != 1) {
                    // invalid inventory type
                    return;
                }

                iInventoryType = cr.getData().read();
            }

            int slotIndex = cr.getData().read();

            ItemInstance i = iPc.getInventoryItem(slotIndex, iInventoryType);

            String customName = cr.getData().readUTF();

            // Ownership is decided by comparing getDomesticatedBy with the player's character
            // name, the same name OpenAnimalBarrelCommand stores as the domesticator.
            if(t == null || !(t instanceof NonPlayerCharacter) || !((NonPlayerCharacter)t).isDomesticated() || 
                                         !((NonPlayerCharacter)t).getDomesticatedBy().equals(iPc.getName())) {
                // must be targeting a domesticated NPC that you have domesticated
                return;
            }

            // Squared distance is compared with the squared tool range. For example, a range of 3
            // allows a squared distance of up to 9.
            if(FastMath.distanceSquared(iPc.getLocation(), t.getLocation(), 
                        State.instance().getWorld().getInstance(iPc.getInstanceId()).getTerrain().getSize()) > Math.pow(i.getItemDef().getToolRange(), 2)) {
                // target is out of range for this tool
                return;
            }

            if(i != null && "NAMETAG".equals(i.getItemDef().getItemType()) &&
                    iPc.getCharacterStats().itemUsedAsTool(i.getItemDef())) {
                // item used to name must be a nametag and used as a tool now
                JSONObject tDef = i.getItemDef().getToolDef();

                // When the tool definition has no "consumes" key, the count is 0, so any stack
                // passes the check below and a removal of 0 is queued.
                int consumes = tDef.has("consumes") ? tDef.getInt("consumes"): 0;

                if(i.getStackSize() >= consumes) {
                    try{
                        CommandProperties cp = new CommandProperties();

                        cp.setAccount("account", cr.getOrigin().getAccount());
        
                        cp.setCharacter("character", iPc);
        
                        cp.setInt("count", consumes);
                        cp.setInt("slotIndex", slotIndex);
                        cp.setInt("slotType", iInventoryType);
        
                        State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", cp);
                    }catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}

                    ((NonPlayerCharacter)t).rename(customName);

                    // send a name update to every active player in the instance
                    iRes = initializeInternalResponse();

                    // The NPC id is written as a double, followed by the name in modified UTF-8.
                    iRes.out.writeDouble(((NonPlayerCharacter)t).getNpcId());
                    iRes.out.writeUTF(((NonPlayerCharacter)t).getCustomName());

                    Response res = initializeResponse();

                    // The internal payload is wrapped in the outer response, and the same bytes go
                    // to each active player in the instance, including the renamer.
                    res.out.write(iRes.bytes());

                    for(PlayerCharacter pc: State.instance().listActiveCharactersInInstance(iI.getInstanceId())) {
                        pc.getAccount().getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
                    }

                    // notify the metrics manager that this player has renamed an animal
                    JSONObject md = new JSONObject();

                    md.put("animal", ((NonPlayerCharacter)t).getNpcDef());
                    md.put("name", customName);

                    ((PlayerCharacter)iPc).getMetricsManager().handleMetricUpdate("CORE.METRIC.ANIMAL.RENAMED", md);
                }
            }
        }catch(Exception e) {}
	}
}
