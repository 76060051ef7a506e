/*
 * Gates console commands on game master rights. A line typed by a client is read from the request
 * payload, the sender's account is checked, and only then is it passed to the subclass's
 * handleAsGm.
 */
package net.elvolin.command.core.console.gm;

import java.io.IOException;

import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.console.ConsoleFiredCommand;
import net.elvolin.state.State;

/**
 * A console command only game masters may run: other accounts get a refusal on their console.
 */
public abstract class GmOnlyConsoleFiredCommand extends ConsoleFiredCommand {
	@Override
	public void handle(CommandRequest request) throws IOException {
		// The payload holds the rest of the console line as a single writeUTF string.
		handle(request, request.getData().readUTF());
	}

	@Override
	public void handle(CommandRequest request, String message) throws IOException {
		if (State.instance().isGm(request.getOrigin().getAccount().getAccountName())) {
			handleAsGm(request, message);
		} else {
			// A null channel is sent as "", so the refusal shows on the general channel.
			logToClient("You must be a GM to use /" + getConsoleOpCodeAlias() + ".", "#F00", null, request.getOrigin().getAccount().getActiveCharacter());
		}
	}

	public abstract void handleAsGm(CommandRequest request, String message) throws IOException;
}
