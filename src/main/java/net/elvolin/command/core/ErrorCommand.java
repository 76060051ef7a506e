/*
 * A core command with no client side, a command length of zero and a handler that ignores its
 * request.
 */
package net.elvolin.command.core;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;

/**
 * Sends an error to the client.
 * 
 */
public class ErrorCommand extends Command {

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.ERROR";
	}

	@Override
	public boolean hasClientSide() {
		return false;
	}

	@Override
	public String getName() {
		return "Error";
	}

	@Override
	public String getDescription() {
		return "Sends an error to the client.";
	}

	@Override
	public int getCommandLength() {
		return 0;
	}

	/**
	 * Returns without reading the request or sending anything.
	 */
	@Override
	public void handle(CommandRequest request) {
		
	}
}
