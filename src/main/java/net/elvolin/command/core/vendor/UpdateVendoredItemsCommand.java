/*
 * Optionally adds one item to a character's vendored list, then sends that character a packet
 * listing all its vendored items. The body is a one-byte count followed by each item's bytes, and
 * this inner body is copied into an outer response before being sent to the character's own
 * connection. Required property: "character"; optional: "itemInstance".
 */
package net.elvolin.command.core.vendor;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.vendor.VendoredItem;

public class UpdateVendoredItemsCommand extends Command implements IServerInvokedCommand {
	
	/**
	 * Null until handle(CommandProperties) assigns it, so getCommandLength only works after that
	 * call.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.UPDATE.VENDORED.ITEMS";
	}

	@Override
	public String getName() {
		return "Update Vendored Items";
	}

	@Override
	public String getDescription() {
		return "Updates a character's vendored items.";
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
	public void handle(CommandProperties properties) {
		try {
			PlayerCharacter character = properties.getPlayerCharacter("character");

			// The item is vendored before the list is read, so the packet already includes it;
			// without the key the current list is sent unchanged.
			if(properties.contains("itemInstance")) {
				ItemInstance itemInstance = properties.getItemInstance("itemInstance");
				
				character.vendorItem(new VendoredItem(itemInstance));
			}
			
			iRes = initializeInternalResponse();
			
			// The count is written as a single byte ahead of the item data, and must match the
			// number of items the loop writes next.
			iRes.out.writeByte(character.listVendoredItems().size());
			
			// Items are written in list order, with no separator beyond each item's own bytes.
			for(VendoredItem item : character.listVendoredItems()) {
				iRes.out.write(item.getItem().toBytes());
			}
			
			Response pack = initializeResponse();
			
			pack.out.write(iRes.bytes());
			
			// Sent only to this character's connection, not to other players.
			character.getAccount().getConnection().sendMessage(pack.bytes(), 0, pack.bytes().length);
		} catch(Throwable thrown) {
			// Checked exceptions leave unchanged through rethrow, whose type parameter is inferred
			// as RuntimeException.
			throw rethrow(thrown);
		}
	}

	@Override
	public void handle(CommandRequest request) {}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
