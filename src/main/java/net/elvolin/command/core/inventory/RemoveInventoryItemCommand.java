/*
 * Removes an item, or part of a stack, from a slot and tells the affected clients.
 * handle(CommandRequest) reads a client packet into CommandProperties and passes them to
 * handle(CommandProperties), which can also be called with properties built on the server. The
 * slot type picks where the item lives: a placeable item's inventory, a mail attachment, or the
 * character's own inventory. clearSlot repeats that same choice. After the state change, an
 * account-backed call gets a direct reply, metric updates and a queued sound. Then other
 * characters in the instance receive a broadcast of the change.
 */
package net.elvolin.command.core.inventory;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.mail.Mail;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveInventoryItemCommand extends Command implements IServerInvokedCommand {
	/**
	 * Holds the internal response last built by handle(CommandProperties); getCommandLength reads
	 * it, so it has a value only after handle has written one.
	 */
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.REMOVE.INVENTORY.ITEM";
	}

	@Override
	public String getName() {
		return "Remove Inventory Item";
	}

	@Override
	public String getDescription() {
		return "Remove an item from a player's inventory.";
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
	public void handle(CommandProperties props) {
		try {
			Account						account					= props.getAccount("account");
			Character					character				= props.getCharacter("character");
			PlaceableItemInstance		placeableItemInstance	= props.getPlaceableItemInstance("placeableItemInstance");
			
			// The instance comes from the character when there is one, otherwise from the
			// placeable item, so a call without a character still needs a placeable item.
			Instance instance = State.instance().getWorld().getInstance(character == null 
					? placeableItemInstance.getInstanceId() 
					: character.getInstanceId()
			);
			
			boolean						destroy					= props.getBoolean("destroy",false);
			boolean						sold					= props.getBoolean("sold",false);
			int							slotType				= props.getInt("slotType");
			int							slotIndex				= props.getInt("slotIndex");
			int							itemCount				= props.getInt("count",0);
			int							actionBarIndex			= props.getInt("actionBarIndex",-1);
			
			Mail						mail					= props.getMessage("mail");
			
			ItemInstance				itemInstance;
			
			// Default reach is 3 units, kept squared so it can be compared with a squared distance
			// and no square root is needed.
			int							maxDistanceSquared		= 9;
			
			if(
					character == null &&
					!isInstanceSlot(character,slotType) &&
					!isPlaceableSlot(slotType) &&
					!isContainerSlot(slotType) &&
					!isGroundSlot(slotType) &&
					!isMailSlot(slotType)
			) {
				return;
			} else if(character != null) {
				// If the action bar entry (inventory type 2) is a WRENCH, its tool range replaces
				// the default reach; for example, a tool range of 5 gives maxDistanceSquared 25.
				if(
						actionBarIndex >= 0 && 
						character.getInventoryItem(actionBarIndex,2) != null && 
						"WRENCH".equals(character.getInventoryItem(actionBarIndex,2).getItemDef().getItemType())
				) {
					maxDistanceSquared = character.getInventoryItem(actionBarIndex,2).getItemDef().getToolRange() * character.getInventoryItem(actionBarIndex,2).getItemDef().getToolRange();
				}
				
				// The placeable's grounded location is passed through FastMath.wrap with the
				// terrain size before the distance is measured; out-of-reach requests return with
				// no reply and no change.
				if( (isGroundSlot(slotType) || isPlaceableSlot(slotType) || isContainerSlot(slotType)) &&
						FastMath.distanceSquared(character.getLocation(),FastMath.wrap(placeableItemInstance.getGroundedLocation(),instance.getTerrain().getSize())) > maxDistanceSquared
				) {
					return;
				}
				
				// Only the character named as the mail's receiver can take an attachment.
				if( isMailSlot(slotType) && !character.getName().equals(mail.getReceiver()) ) {
					return;
				}
			}
			
			// Placeable-backed slot types are checked first, then mail, and anything else reads
			// the character's inventory; slot type 4 counts as placeable-backed only when there is
			// no character.
			if(isInstanceSlot(character,slotType) || isPlaceableSlot(slotType) || isContainerSlot(slotType) || isGroundSlot(slotType)) {
				itemInstance = placeableItemInstance.getInventoryItem(slotIndex,slotType);
			} else if(isMailSlot(slotType)) {
				itemInstance = mail.getAttachment(slotIndex);
			} else {
				itemInstance = character.getInventoryItem(slotIndex,slotType);
			}
			
			// A negative count stops here, and by this point only the slot has been read, so
			// nothing has changed.
			if(itemCount < 0) {
				return;
			}
			
			
			// A count of 0 empties the whole slot and keeps the item unless destroy was requested.
			// A stackable item with more than count left is reduced, so a stack of 10 with count 3
			// leaves 7. Any other case empties the slot and forces the item's deletion.
			if(itemCount == 0) {
				clearSlot(character, placeableItemInstance, mail, slotIndex, slotType);
			} else if(
					itemInstance.getItemDef().isStackable() && 
					itemInstance.getStackSize() - itemCount > 0
			) {
				itemInstance.setStackSize(itemInstance.getStackSize() - itemCount);
			} else {
				destroy = true;
				clearSlot(character,placeableItemInstance,mail,slotIndex,slotType);
			}
			
			if(destroy) {
				// The item reference read earlier still holds the id even though its slot may
				// already be emptied.
				State.instance().getWorld().getItemCache().deleteItem(itemInstance.getItemInstanceId());;
			}
			
			// Properties without an account skip the reply, metrics and sound, and go straight to
			// the broadcast.
			if(account != null) {
				iRes = initializeInternalResponse();

				// Reply layout: marker 0, character name, slot type, slot index, and the remaining
				// stack (0 when sold, destroyed, non-stackable or empty). Placeable-backed and
				// mail slots then add the owner's id as a double.
				iRes.out.write(0);
			
				iRes.out.writeUTF(character.getName());

				iRes.out.write(slotType);
				iRes.out.write(slotIndex);

				if(sold || destroy || !itemInstance.getItemDef().isStackable() || itemInstance.getStackSize() <= 0) {
					iRes.out.write(0);
				} else {
					iRes.out.write(itemInstance.getStackSize());
				}
				
				if(isPlaceableSlot(slotType) || isContainerSlot(slotType) || isGroundSlot(slotType)) {
					iRes.out.writeDouble(placeableItemInstance.getItemInstanceId());
				} else if ( isMailSlot(slotType) ) {
					iRes.out.writeDouble(mail.getId());
				}

				// The internal response is copied into the outer response built by
				// initializeResponse, and that outer response is what gets sent.
				Response response = initializeResponse();
				
				response.out.write(iRes.bytes());

				account.getConnection().sendMessage(response.bytes(),0,response.bytes().length);

				// The count reported to metrics is the explicit count, or, when it is 0, the whole
				// stack (1 for non-stackable); clearing a stack of 8 with count 0 reports 8. JSON
				// errors are swallowed so that metrics cannot abort the removal.
				if(!itemInstance.getItemDef().isMacro() && !itemInstance.getItemDef().isNonInstanced()) {
					try {
						JSONObject jso = new JSONObject();
						jso.put("itemId", itemInstance.getItemDef().getItemId());
						jso.put("count",itemCount == 0 ? (itemInstance.getItemDef().isStackable() ? itemInstance.getStackSize() : 1) : itemCount);
						((PlayerCharacter)character).getMetricsManager().handleMetricUpdate(
								"CORE.METRIC.ITEM.REMOVED",
								jso
						);
					} catch (JSONException e) {
					}
					
					// Slot type 0 also records an unequip metric with the slot and item id.
					if(slotType == 0) {
						try {
							JSONObject jso = new JSONObject();
							jso.put("slotType", slotType);
							jso.put("slotIndex", slotIndex);
							jso.put("itemId", itemInstance.getItemDef().getItemId());
							((PlayerCharacter)character).getMetricsManager().handleMetricUpdate(
									"CORE.METRIC.ITEM.UNEQUIPPED",
									jso
							);
						} catch (JSONException e) {
						}
					}
				}
				
				// The sound is queued as a separate command for the account's active character,
				// and dispatch failures are ignored.
				try {
					CommandProperties soundProps = new CommandProperties();
					
					soundProps.setCharacter("character", account.getActiveCharacter());
					soundProps.setString("sound","DELETE");
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND", soundProps);
				} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
				}
			}
			
			// For slot type 0, the rest of the character's instance gets the reply layout with the
			// stack always 0 and no id; the acting character is skipped because it already got its
			// own reply.
			if(slotType == 0) {
				iRes = initializeInternalResponse();
			
				iRes.out.write(0);
				
				iRes.out.writeUTF(character.getName());
				
				iRes.out.write(slotType);
				iRes.out.write(slotIndex);
			
				iRes.out.write(0);
				
				Response response = initializeResponse();
				
				response.out.write(iRes.bytes());
				
				for(PlayerCharacter pc : State.instance().listActiveCharactersInInstance(character.getInstanceId())) {
					if(pc != character) {
						pc.getAccount().getConnection().sendMessage(response.bytes(),0,response.bytes().length);
					}
				}
			} else if(isInstanceSlot(character,slotType) || isPlaceableSlot(slotType) || isContainerSlot(slotType) || isGroundSlot(slotType)) {
				// For placeable-backed slots, the broadcast uses marker 1 and puts the placeable
				// id before slot type, index and remaining stack; everyone in the instance except
				// the actor receives it.
				iRes = initializeInternalResponse();
			
				iRes.out.write(1);
				
				iRes.out.writeDouble(placeableItemInstance.getItemInstanceId());
				
				iRes.out.write(slotType);
				iRes.out.write(slotIndex);

				if(sold || destroy || !itemInstance.getItemDef().isStackable() || itemInstance.getStackSize() <= 0) {
					iRes.out.write(0);
				} else {
					iRes.out.write(itemInstance.getStackSize());
				}
				
				Response response = initializeResponse();
				
				response.out.write(iRes.bytes());
				
				for(PlayerCharacter pc : State.instance().listActiveCharactersInInstance(instance.getInstanceId())) {
					if(pc != character) {
						pc.getAccount().getConnection().sendMessage(response.bytes(),0,response.bytes().length);
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, including checked IOExceptions from the writes, is rethrown unwrapped,
			// although this method declares none.
			throw sneakyThrow(t);
		}
	}
	
	@Override
	public void handle(CommandRequest req) throws IOException {
		// The read order defines the packet layout: action bar index, destroy flag, slot type,
		// slot index and count as single reads, then the placeable id and mail id as doubles cast
		// to long.
		CommandProperties props = new CommandProperties();
		
		props.setAccount("account", req.getOrigin().getAccount());
		props.setCharacter("character",req.getOrigin().getAccount().getActiveCharacter());
		props.setInt("actionBarIndex",(int)req.getData().readByte());
		props.setBoolean("destroy",req.getData().readBoolean());
		props.setInt("slotType",(int)req.getData().readByte());
		props.setInt("slotIndex",(int)req.getData().readByte());
		props.setInt("count",(int)req.getData().readByte());
		// Both lookups run on every request, so each packet carries both ids even when only one of
		// them applies.
		props.setPlaceableItemInstance("placeableItemInstance", State.instance().getWorld().getInstance(req.getOrigin().getAccount().getActiveCharacter().getInstanceId()).getPlaceableItemCache().getPlaceableItemReference((long)req.getData().readDouble()));
		props.setMessage("mail", State.instance().getWorld().getMailCache().getMail((long)req.getData().readDouble()));

		handle(props);
	}

	/**
	 * Branches exactly as the item lookup in handle does, so the slot that gets emptied is the one
	 * the item was read from.
	 */
	private void clearSlot(Character character, PlaceableItemInstance placeableItemInstance, Mail mail, int slotIndex, int slotType) {
		if(isInstanceSlot(character,slotType) || isPlaceableSlot(slotType) || isContainerSlot(slotType) || isGroundSlot(slotType)) {
			placeableItemInstance.setInventory(slotIndex,slotType,null);
		} else if(isMailSlot(slotType)) {
			mail.setAttachment(slotIndex, (ItemInstance)null);
		} else {
			character.setInventory(slotIndex,slotType,null);
		}
	}

	private static boolean isMailSlot(int slotType) {
		return slotType == 7;
	}

	private static boolean isPlaceableSlot(int slotType) {
		return slotType == 5;
	}

	/**
	 * With a character present, slot type 4 is not placeable-backed and falls through to the
	 * character's own inventory.
	 */
	private static boolean isInstanceSlot(Character character, int slotType) {
		return character == null && slotType == 4;
	}

	/**
	 * Slot types 8 through 13 inclusive all count as container slots.
	 */
	private static boolean isContainerSlot(int slotType) {
		return 
				slotType == 8 ||
				slotType == 9 ||
				slotType == 10 ||
				slotType == 11 ||
				slotType == 12 ||
				slotType == 13;
	}

	private static boolean isGroundSlot(int slotType) {
		return slotType == 6;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T lets the compiler treat the throw as unchecked, and the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
