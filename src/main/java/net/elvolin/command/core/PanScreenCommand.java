/*
 * Moves the editor's view. handle shifts the account's editing location by the negated pan deltas,
 * then queues a player move to that new point.
 */
package net.elvolin.command.core;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;

public class PanScreenCommand extends Command {

	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PAN.SCREEN";
	}

	@Override
	public String getName() {
		return "Pan";
	}

	@Override
	public String getDescription() {
		return "Pans Screen (Editor).";
	}
	
	@Override
	public int getCommandLength() {
		return iRes.length();
	}
	
	@Override
	public void handle(CommandRequest request) throws IOException {
		// Both deltas are negated, so a pan of 5 on X lowers the editing X by 5; X is read before
		// Y to match the order on the wire.
		request.getOrigin().getAccount().adjustEditingLocationX(-request.getData().readShort());
		request.getOrigin().getAccount().adjustEditingLocationY(-request.getData().readShort());
		
		try {
			CommandProperties properties = new CommandProperties();
			
			properties.setAccount("account",request.getOrigin().getAccount());
			// Read after both adjustments, so the queued move targets the panned position;
			// cancelPath false is passed on to the move command.
			properties.setPoint("location",request.getOrigin().getAccount().getEditingLocation());
			properties.setBoolean("cancelPath",false);
			
			State.instance().getGame().addIncomingRequest(
					"CORE.COMMAND.PLAYER.MOVE", 
					properties
			);
		} catch (CommandNotSupportedException ignore) {
		} catch (IsNotServerInvokedCommand ignore) { }
	}
	
	@Override
	public boolean hasClientSide() {
		return true;
	}
}
