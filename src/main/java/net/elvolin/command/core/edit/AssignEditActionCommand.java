/*
 * Reads a slot byte and an item string from a GM's request, stores the resulting item, or nothing,
 * in that slot of the sender's active character, and sends the slot and item back to the sender
 * only. handleAsGm fills iRes, which getCommandLength reads, so the length is valid only after a
 * request has been handled.
 */
package net.elvolin.command.core.edit;

import java.io.IOException;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;

public class AssignEditActionCommand extends GmOnlyCommand {
	/**
	 * Holds the most recent internal payload and is replaced on each handled request.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.ASSIGN.EDIT.ACTION";
	}

	@Override
	public String getName() {
		return "Assign Edit Action.";
	}

	@Override
	public String getDescription() {
		return "Assigns an edit action to the player's edit action bar (Editor).";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handleAsGm(CommandRequest request) throws IOException {
		int                  slot     = request.getData().read();
		String               itemData = request.getData().readUTF();
		ItemInstance         item     = null;

		// An empty string clears the slot: item stays null and null is stored.
		if(!itemData.equals("")) {
			item = State.instance().getWorld().getItemCache().newItem(itemData);
		} 

		request.getOrigin().getAccount().getActiveCharacter().setInventory(slot, 3, item);

		iRes = initializeInternalResponse();
		iRes.out.write(slot);
		
		// An empty slot is sent as -1 in place of the item data.
		if(item == null) {
			iRes.out.writeDouble(-1);
		} else {
			iRes.out.write(item.toBytes());
		}

		Response res = this.initializeResponse();
		res.out.write(iRes.bytes());
		
		request.getOrigin().sendMessage(res.bytes());
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
