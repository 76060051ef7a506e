/*
 * Traps the active character's current target into a barrel item when the character handles a
 * client request. It reads a slot selector and a slot index, then checks that the target is a
 * domesticable, undomesticated NPC within the tool's range. It also checks that the tool is a
 * TRAP.BARREL the character can use. If so, it removes the "consumes" count from the tool stack
 * and grants an ITEM.BARREL item for the animal type, carrying over the tool's quest and dungeon
 * data. It then drops the NPC's health to zero and records a metric.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.util.FastMath;

public class TrapAnimalCommand extends Command {
	
	protected Command.Response iRes = null;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.TRAP.ANIMAL";
	}

	@Override
	public String getName() {
		return "Trap Animal";
	}
	
	@Override
	public String getDescription() {
		return "Traps an appropriate animal for domestication.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return this.iRes.length();
	}

	@Override
	public void handle(CommandRequest request) {
		
		try {
			
			// The target is captured from the active character before canPerformAction is checked.
			net.elvolin.state.character.Character actedUpon = request.getOrigin().getAccount().getActiveCharacter().getTarget();
			int slotType = request.getData().read();
			int itemSlotIdx;
			
			if(!canPerformAction(request.getOrigin().getAccount().getActiveCharacter())) return;
					
			// A selector of 0 means slot type 2 with no further byte. A selector of 1 means the
			// next byte is the slot type, and any other selector ends the command. For example,
			// bytes [1,5,3] give slot type 5 and slot 3, while [0,3] give slot type 2 and slot 3.
			if(slotType == 0 || slotType == 1) {
				if(slotType == 0) {
					slotType = 2;
				} else {
					slotType = request.getData().read();
				}
			} else {
				return;
			}
			
			itemSlotIdx = request.getData().read();

			ItemInstance toolInstance = request.getOrigin().getAccount().getActiveCharacter().getInventoryItem(itemSlotIdx, slotType);
			
			// Distance is compared in squared form. A tool range of 3 allows a squared distance of
			// at most 9.
			if(
					actedUpon != null && 
					actedUpon instanceof NonPlayerCharacter &&
					((NonPlayerCharacter)actedUpon).canBeDomesticated() &&
					!((NonPlayerCharacter)actedUpon).isDomesticated() &&
					FastMath.distanceSquared(
							request.getOrigin().getAccount().getActiveCharacter().getLocation(),
							actedUpon.getLocation(),
							State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId()).getTerrain().getSize()
						) <= Math.pow(toolInstance.getItemDef().getToolRange(), 2) &&
					toolInstance != null && 
					"TRAP.BARREL".equals(toolInstance.getItemDef().getItemType()) &&
					request.getOrigin().getAccount().getActiveCharacter().getCharacterStats().itemUsedAsTool(toolInstance.getItemDef())
			) {
				
				// A tool definition without "consumes" costs 0, so the removal request is then
				// queued with a count of 0.
				int cost = toolInstance.getItemDef().getToolDef().has("consumes") ? toolInstance.getItemDef().getToolDef().getInt("consumes") : 0;
				
				NonPlayerCharacter npc = ((NonPlayerCharacter)actedUpon);
				
				// For an NPC whose animal type is X, the item id is ITEM.BARREL.X. The command
				// stops if no such definition exists.
				String animalItemId = "ITEM.BARREL." + npc.getAnimalType();
				
				if(State.instance().getWorld().getItemDefinitions().getItemDef(animalItemId) == null) return;
				
				// A stack smaller than the cost ends the command before anything is removed.
				if(toolInstance.getStackSize() < cost) return;
				
				try {
					
					CommandProperties removeProperties = new CommandProperties();
					
					removeProperties.setAccount("account", request.getOrigin().getAccount());
					removeProperties.setCharacter("character", request.getOrigin().getAccount().getActiveCharacter());
					removeProperties.setInt("count", cost);
					removeProperties.setInt("slotIndex", itemSlotIdx);
					removeProperties.setInt("slotType", slotType);
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", removeProperties);
					
					// The quest and dungeon flags, quest definition and dungeon instance id of the
					// tool are passed on to the granted barrel item.
					boolean isQuestItem = toolInstance.isQuestItem();
					boolean isDungeonItem = toolInstance.isDungeonItem();
					String questDefId = toolInstance.getQuestDef();
					long dungeonInstanceId = toolInstance.getDungeonInstanceId();
					
					CommandProperties assignItemProperties = new CommandProperties();
	
					assignItemProperties.setBoolean("isQuestItem", isQuestItem);
					assignItemProperties.setBoolean("isDungeonItem", isDungeonItem);
					assignItemProperties.setString("questDef", questDefId);
					assignItemProperties.setLong("dungeonInstanceId", dungeonInstanceId);
					
					assignItemProperties.setInt("amount", 1);
					assignItemProperties.setItem("item", State.instance().getWorld().getItemDefinitions().getItemDef(animalItemId));
					assignItemProperties.setCharacter("playerCharacter", request.getOrigin().getAccount().getActiveCharacter());
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", assignItemProperties);
					
					// The health change equals minus the current health, which brings it to zero.
					// The change is passed code 9 and credited to the trapping character.
					actedUpon.getCharacterStats().modifyHealth(-actedUpon.getCharacterStats().getCurrentHealth(), 9, request.getOrigin().getAccount().getActiveCharacter());

					// The metric is keyed by the NPC definition rather than by the tool.
					request.getOrigin().getAccount().getActiveCharacter().getMetricsManager().handleMetricUpdate("CORE.METRIC.ANIMAL.TRAPPED", ((NonPlayerCharacter)actedUpon).getNpcDef());
					
				} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
				
			}
		} catch(Exception e) {}
	}
	
}
