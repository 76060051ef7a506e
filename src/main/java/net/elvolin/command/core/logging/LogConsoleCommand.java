package net.elvolin.command.core.logging;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;

/**
 * A line on a player's console, sent by {@link Command#logToClient}: the message, its CSS colour
 * and the channel ("" for the general one). The server queues it with the "player", "message",
 * "color" and optional "channel" properties.
 */
public class LogConsoleCommand extends Command implements IServerInvokedCommand {
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.LOG.CONSOLE";
	}

	@Override
	public String getName() {
		return "Log Console";
	}

	@Override
	public String getDescription() {
		return "Writes a line to a player's console.";
	}

	@Override
	public int getCommandLength() {
		// Nothing is built here; logToClient writes the line itself.
		return 0;
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			// A failed send is dropped, and the line is not retried.
			logToClient(properties.getString("message"), properties.getString("color"), properties.getString("channel"), properties.getPlayerCharacter("player"));
		} catch (IOException e) {}
	}

	@Override
	public void handle(CommandRequest request) {}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
