/*
 * Handles a client request to sell an inventory item to a vendor. It reads the slot and three mode
 * flags from the request data, rejects unsellable items with an error reply, and otherwise queues
 * follow-up commands with the game. For a stackable stack larger than one, a split mode leaves the
 * remainder in the slot, reports it to the client and sells a newly created instance holding the
 * rest. Otherwise the whole item is queued for removal. Either way, the sale value is then queued
 * as a currency change and the sold instance is queued for the vendored-items list.
 */
package net.elvolin.command.core.vendor;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.ItemInstance;

public class SellItemToVendorCommand extends Command {
	
	/**
	 * Holds the last internal response body built by handle; getCommandLength reads its length, so
	 * it depends on handle having set it first.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SELL.ITEM.VENDOR";
	}

	@Override
	public String getName() {
		return "Sell Item To Vendor";
	}

	@Override
	public String getDescription() {
		return "Sells an item to a vendor.";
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
	public void handle(CommandRequest request) throws IOException {
		String errorMessage = null;
		
		PlayerCharacter character = request.getOrigin().getAccount().getActiveCharacter();
		
		// Read order must match the client's layout: slot type, slot index, then split, singular
		// and all-but-one flags; getInventoryItem takes the index before the type.
		byte slotType = request.getData().readByte();
		byte slotIndex = request.getData().readByte();
		
		ItemInstance itemInstance = character.getInventoryItem(slotIndex, slotType);
		
		boolean split = request.getData().readBoolean();
		boolean sellSingular = request.getData().readBoolean();
		boolean sellAllButOne = request.getData().readBoolean();
		
		if(itemInstance == null) {
			errorMessage = "There is no item in that slot.";
		} else if(itemInstance.isQuestItem()) {
			errorMessage = "You can't sell a quest item.";
		} else if(itemInstance.isDungeonItem()) {
			errorMessage = "You can't sell a dungeon item.";
		} else if(itemInstance.getItemDef().isNonInstanced()) {
			errorMessage = "You can't sell a non-instanced item.";
		} else if(itemInstance.getItemDef().getWorth() == null) {
			errorMessage = "The merchant does not want this item.";
		}
		
		// Error replies start with a true flag followed by the message, while the split reply
		// below starts with false.
		if(errorMessage != null) {
			iRes = initializeInternalResponse();
			
			iRes.out.writeBoolean(true);
			
			iRes.out.writeUTF(errorMessage);
			
			Response pack = initializeResponse();
			
			pack.out.write(iRes.bytes());
			
			request.getOrigin().sendMessage(pack.bytes());
			
			return;
		}
		
		ItemInstance originalInstance = null;
		
		// We're gonna split this ItemInstance
		if(itemInstance.getItemDef().isStackable() && itemInstance.getStackSize() > 1 && (split || sellSingular || sellAllButOne)) {
			originalInstance = State.instance().getWorld().getItemCache().newItem(itemInstance.getItemDef());
			
			if(split) {
				// For a stack of 7, split0 is 3.5: the sold instance gets round(3.5) = 4 and the
				// slot keeps floor(3.5) = 3, so the total stays 7.
				float split0 = ((float)itemInstance.getStackSize() / (float)2);
				
				originalInstance.setStackSize(Math.round(split0));
				itemInstance.setStackSize((int)Math.floor(split0));
			} else if(sellAllButOne) {
				originalInstance.setStackSize(itemInstance.getStackSize() - 1);
				itemInstance.setStackSize(1);
			} else if(sellSingular) {
				originalInstance.setStackSize(1);
				itemInstance.setStackSize(itemInstance.getStackSize() - 1);
			}
			
			iRes = initializeInternalResponse();
			
			iRes.out.writeBoolean(false);
			
			// Each write(byte) emits one byte, so the client receives the slot coordinates
			// followed by the item's updated bytes.
			iRes.out.write(slotType);
			iRes.out.write(slotIndex);
			
			iRes.out.write(itemInstance.toBytes());
			
			Response pack = initializeResponse();
			
			pack.out.write(iRes.bytes());
			
			request.getOrigin().sendMessage(pack.bytes());
			
			// From here on, price and vendored records use the new instance with the sold amount,
			// and the slot keeps the reduced stack.
			itemInstance = originalInstance;
		} else {
			try {
				CommandProperties commandProperties = new CommandProperties();
				
				commandProperties.setAccount("account", request.getOrigin().getAccount());
				
				commandProperties.setCharacter("character", character);
				
				commandProperties.setInt("slotIndex", slotIndex);
				commandProperties.setInt("slotType", slotType);
				
				// The removal command receives the "sold" flag alongside the account, character
				// and slot.
				commandProperties.setBoolean("sold", true);
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", commandProperties);
			} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
		}
		
		try {
			ICurrency currency = itemInstance.getItemDef().getWorth().clone();
			
			if(itemInstance.isDurable()) {
				// Durability scales the base worth, rounding up: worth 10 at 0.45 gives ceil(4.5)
				// = 5; a stackable item then multiplies by its stack size.
				currency.fromPrimitive((long)Math.ceil(currency.toPrimitive() * itemInstance.getCurrentDurabilityAsPercentage()));
			}
			
			if(itemInstance.getItemDef().isStackable()) {
				currency.multiply(itemInstance.getStackSize());
			}
			
			CommandProperties commandProperties = new CommandProperties();
			
			commandProperties.setCharacter("character", character);
			
			commandProperties.setCurrency("currency", currency);
			
			// The sold instance is attached as the "reason" for the currency change.
			commandProperties.set("reason", itemInstance);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.ALTER.CURRENCY", commandProperties);
		} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
		
		try {
			CommandProperties properties = new CommandProperties();
			
			properties.setCharacter("character", character);
			
			properties.setItemInstance("itemInstance", itemInstance);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.UPDATE.VENDORED.ITEMS", properties);
		} catch(CommandNotSupportedException e) {} catch(IsNotServerInvokedCommand e) {}
	}

	

}
