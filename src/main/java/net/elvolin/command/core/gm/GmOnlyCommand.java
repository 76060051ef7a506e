package net.elvolin.command.core.gm;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;

/**
 * A command only game masters may run: requests from other accounts are refused with an error.
 */
public abstract class GmOnlyCommand extends Command {
	@Override
	public void handle(CommandRequest request) throws IOException {
		// The origin must have a logged-in account, or this throws.
		if (State.instance().isGm(request.getOrigin().getAccount().getAccountName())) {
			handleAsGm(request);
		} else {
			// Refusals are sent as a CORE.COMMAND.ERROR frame, not as a console line.
			request.getOrigin().sendMessage(getErrorResponse("You must be a GM to use " + getName() + "."));
		}
	}

	public abstract void handleAsGm(CommandRequest request) throws IOException;
}
