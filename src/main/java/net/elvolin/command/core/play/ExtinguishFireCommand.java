/*
 * Puts out a campfire when a player uses a water item on it, removing the placeable and, for a
 * bucket, swapping the used bucket for an empty one. The client sends the placeable id as a double
 * and the slot index as one byte. The handler then checks action permission, modify rights, the
 * item's identity, tool use, instance, range and stamina in turn. Follow-up work is queued through
 * addIncomingRequest instead of being done here, and every exception is swallowed, so any failure
 * ends the command silently.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

public class ExtinguishFireCommand extends Command {
	protected Response internalResponse;

	public ExtinguishFireCommand() {
		super();
	}

	public String getCommandId() {
		return "CORE.COMMAND.EXTINGUISH.FIRE";
	}

	public String getName() {
		return "Extinguish Fire";
	}

	public String getDescription() {
		return "Extinguishes a fire.";
	}

	public boolean hasClientSide() {
		return true;
	}

	public int getCommandLength() {
		return internalResponse.length();
	}

	public void handle(CommandRequest commandRequest) {
		try {
			long placeableItemInstanceId =(long)commandRequest.getData().readDouble();
			// read() takes a single byte as the slot index into slot type 2.
			int slotIndex = commandRequest.getData().read();
			
			PlaceableItemInstance placeableItemInstance = State.instance().getWorld()
					.getInstance(commandRequest.getOrigin().getAccount().getActiveCharacter().getInstanceId())
					.getPlaceableItemCache().getPlaceableItemReference(placeableItemInstanceId);
			
			ItemInstance ii = commandRequest.getOrigin().getAccount().getActiveCharacter().getInventoryItem(slotIndex, 2);
			
			if(!canPerformAction(commandRequest.getOrigin().getAccount().getActiveCharacter())) {
				return;
			}
			
			// canModify gets a null damage type here, since extinguishing is not tied to one.
			if(placeableItemInstance != null && placeableItemInstance.canModify(null, commandRequest.getOrigin().getAccount().getActiveCharacter())) {
				// If the slot is empty, ii is null and reading its definition throws, which the
				// outer catch swallows.
				if("CRAFT.CAMPFIRE".equals(placeableItemInstance.getItemDef().getItemId()) && "WATER".equals(ii.getItemDef().getItemSubType())) {

					if(commandRequest.getOrigin().getAccount().getActiveCharacter().getCharacterStats().itemUsedAsTool(ii.getItemDef()) && commandRequest.getOrigin().getAccount().getActiveCharacter().getInstanceId() == placeableItemInstance.getInstanceId()) {
						if(State.instance().getWorld().rangeCheck(ii.getItemDef().getToolDef(), commandRequest.getOrigin().getAccount().getActiveCharacter().getLocation(), placeableItemInstance)) {
							if(commandRequest.getOrigin().getAccount().getActiveCharacter().getCharacterStats().satisfiesStaminaRequirement(ii.getItemDef(), 0, true)) {												
								// Quest and dungeon attributes are copied before the bucket is
								// queued for removal, so the empty bucket assigned next keeps
								// them.
								boolean isQuestItem = ii.isQuestItem();
								boolean isDungeonItem = ii.isDungeonItem();
								String questDef = ii.getQuestDef();
								long dungeonInstanceId = ii.getDungeonInstanceId();
								
								CommandProperties itemProps = new CommandProperties();
								
								// Only BUCKET-type items are swapped; other water items are not
								// consumed here, and the campfire is removed in either case.
								if("BUCKET".equals(ii.getItemDef().getItemType())) {
									try {
										CommandProperties props = itemProps;
										
										props = new CommandProperties();
										
										props.<Account>setAccount("account", commandRequest.getOrigin().getAccount());
										props.<Character>setCharacter("character", commandRequest.getOrigin().getAccount().getActiveCharacter());
										props.setInt("count", 1);
										props.setInt("slotIndex", slotIndex);
										props.setInt("slotType", 2);
										
										// The removal is queued before the assign request, so the
										// slot is freed first in queue order.
										State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", props);
										
										props = new CommandProperties();
										
										props.setBoolean("isQuestItem", isQuestItem);
										props.setBoolean("isDungeonItem", isDungeonItem);
										props.setString("questDef", questDef);
										props.setLong("dungeonInstanceId", dungeonInstanceId);
										props.setInt("amount", 1);
										props.<Item>setItem("item", State.instance().getWorld().getItemDefinitions().getItemDef("ITEM.BUCKET.EMPTY"));
										props.<Character>setCharacter("playerCharacter", commandRequest.getOrigin().getAccount().getActiveCharacter());
										
										// The empty bucket is looked up by its fixed item id and
										// given a count of one with the captured quest and dungeon
										// flags.
										State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", props);
									} catch (CommandNotSupportedException e) { } catch (IsNotServerInvokedCommand e) { }
								}

								try {
									CommandProperties props = new CommandProperties();
									
									props.<PlaceableItemInstance>setPlaceableItemInstance("placeableItemInstance", placeableItemInstance);
									props.<Character>setCharacter("playerCharacter", commandRequest.getOrigin().getAccount().getActiveCharacter());
									
									State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.PLACEABLE.ITEM", props);
								} catch (IsNotServerInvokedCommand e) {
									return;
								} catch (CommandNotSupportedException e) { }
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
