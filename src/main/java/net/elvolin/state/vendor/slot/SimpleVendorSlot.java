/*
 * Vendor slot selling a fixed item and stack size, loaded from a JSON definition whose optional
 * flag sets availability. A purchase prices the stack, checks availability, funds and inventory
 * room, then queues a currency-change request and an item-assignment request through the game. It
 * keeps no runtime state, so dehydrate returns null and hydrate does nothing.
 */
package net.elvolin.state.vendor.slot;

import java.io.ByteArrayOutputStream;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.vendor.VendorInstance;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleVendorSlot implements IVendorSlot {
	private Logger logger = LoggerFactory.getLogger(SimpleVendorSlot.class);
	
	private JSONObject props;
	private ItemDefAndStackSize itemDefAndStackSize;
	private boolean available;
	private VendorInstance vendorInstance;

	@Override
	public void setVendorInstance(VendorInstance vendorInstance) {
		this.vendorInstance = vendorInstance;
	}
	
	@Override
	public VendorInstance getVendorInstance() {
		return this.vendorInstance;
	}
	
	/**
	 * Returns null once both requests have been submitted, otherwise a message naming the failed
	 * check: availability first, then funds, then inventory room.
	 */
	@Override
	public String handlePurchase(PlayerCharacter character, NonPlayerCharacter vendor) {
		if(this.isAvailable()) {
			// Price is item worth times stack size times the vendor markup times the buyer's
			// faction modifier, all applied to a clone of the item's worth.
			ICurrency	worth	= this.itemDefAndStackSize.item.getWorth().clone();

			worth.multiply(this.itemDefAndStackSize.stackSize);

			worth.multiply(State.instance().getWorld().getVendorDefinitions().getVendorMarkup());

			worth.multiply(character.getFactionBuyModifier(vendor));

			// Funds are compared as primitive values, so a buyer holding exactly the price may
			// purchase.
			if(character.getCurrency().toPrimitive()>=worth.toPrimitive()) {

				if(character.canAssignItem(this.itemDefAndStackSize.item,this.itemDefAndStackSize.stackSize)) {

					// Exceptions from queuing either request are ignored; the method still returns
					// null afterwards.
					try {
						CommandProperties properties = new CommandProperties();

						properties.setCharacter("character", character);
						properties.setCurrency("currency", worth);
						properties.setInt("mode", 1);

						properties.set("reason", this.itemDefAndStackSize);

						State.instance().getGame().addIncomingRequest("CORE.COMMAND.ALTER.CURRENCY", properties);
					} catch (CommandNotSupportedException e) {
					} catch (IsNotServerInvokedCommand e) {
					}

					try {
						CommandProperties properties = new CommandProperties();

						properties.setCharacter("playerCharacter", character);
						properties.setItem("item", this.itemDefAndStackSize.item);
						properties.setInt("amount", this.itemDefAndStackSize.stackSize);

						State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", properties);
					} catch (CommandNotSupportedException e) {
					} catch (IsNotServerInvokedCommand e) {
					}

					return null;
				}

				return "You have no room in your inventory to place this item.";
			}

			return "You do not posess the funds required to purchase this item.";
		}
		
		return "Item is currently unavailable for purchase.";
	}

	@Override
	public JSONObject dehydrate() {
		return null;
	}

	@Override
	public void hydrate(JSONObject hydratedState) {
	}

	@Override
	public JSONObject getProps() {
		return this.props;
	}

	@Override
	public String getVendorSlotClass() {
		// Runtime class name, so subclasses report their own type; toBytes writes it first.
		return this.getClass().getCanonicalName();
	}

	@Override
	public String getItemDef() {
		return this.itemDefAndStackSize.item.getItemId();
	}

	@Override
	public int getStackSize() {
		return this.itemDefAndStackSize.stackSize;
	}

	@Override
	public boolean isAvailable() {
		return this.available;
	}

	
	@Override
	public void fromJSONObject(JSONObject slot) {
		this.props = slot;

		// The item key is resolved against the world's item definitions; a null result or a result
		// without an item is logged and handed to the fatal error handler.
		this.itemDefAndStackSize = State.instance().getWorld().getItemDefinitions().getItemDefAndStackSize(this.props.getString("item"));

		if(this.itemDefAndStackSize==null||this.itemDefAndStackSize.item==null) {
			logger.error("Cannot load SimpleVendorSlot with item def {}.",this.props.getString("item"));

			State.instance().getFatalErrorHandler().handleFatalError();
		}
		
		
		// Slots are available unless the definition sets available to false.
		if(this.props.has("available")) {
			this.available = this.props.getBoolean("available");
		}else {
			this.available = true;
		}
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}

	@Override
	public byte[] toBytes() {
		// Binary layout: slot class name and item id as UTF strings, stack size as a short, then
		// the availability flag; any exception is logged and yields null.
		EnhancedDataOutputStream 	data 		= null;

		try {
			ByteArrayOutputStream 		baos 		= new ByteArrayOutputStream();

			data = new EnhancedDataOutputStream(baos);

			data.writeUTF(this.getVendorSlotClass());

			data.writeUTF(this.getItemDef());

			data.writeShort(this.getStackSize());
			
			data.writeBoolean(this.isAvailable());

			return baos.toByteArray();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);

			return null;
		} finally {
			try {
				data.close();
			}catch(Exception e) {}
		}
	}
}
