/*
 * Grants or removes game master rights through the management route, which passes each argument as
 * an array of strings; the client route does nothing.
 */
package net.elvolin.command.core.gm;

import java.util.Map;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IManagementInvokedCommand;
import net.elvolin.state.State;

/**
 * Makes the "account" a game master, or with "revoke" true no longer one. Only the management
 * route runs it.
 */
public class GmCommand extends Command implements IManagementInvokedCommand {
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.GM";
	}

	@Override
	public String getName() {
		return "GM";
	}

	@Override
	public String getDescription() {
		return "Grants or revokes an account's game master rights.";
	}

	@Override
	public int getCommandLength() {
		return 0;
	}

	@Override
	public boolean hasClientSide() {
		return false;
	}

	@Override
	public void handle(Map args) {
		// The first value of "account" is used, so that argument must be present.
		String account = ((String[])args.get("account"))[0];
		String[] revoke = (String[])args.get("revoke");

		// Rights are revoked only when "revoke" is present and its first value parses as true,
		// ignoring case. If it is absent, or holds any other value, rights are granted.
		if (revoke != null && Boolean.parseBoolean(revoke[0])) {
			State.instance().deGm(account);
		} else {
			State.instance().gm(account);
		}
	}

	@Override
	public void handle(CommandRequest request) {}
}
