package net.elvolin.command.core.player;

import java.io.IOException;
import java.util.Map;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IManagementInvokedCommand;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.Account;
import net.elvolin.state.State;

/**
 * Kicks an account off the server: its client is sent the "reason", then its connection is
 * closed, which logs the account out. The management route kicks the "account" it names, with an
 * optional "reason".
 */
public class KickCommand extends Command implements IServerInvokedCommand, IManagementInvokedCommand {
	/**
	 * Payload of the latest kick; getCommandLength reports its length, so it is written before the
	 * outer response is built.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.KICK";
	}

	@Override
	public String getName() {
		return "Kick";
	}

	@Override
	public String getDescription() {
		return "Kicks an account off the server.";
	}

	@Override
	public int getCommandLength() {
		// Valid only after handle has built iRes.
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			Account account = properties.getAccount("account");
			String reason = properties.getString("reason");

			iRes = initializeInternalResponse();

			// A missing reason goes out as an empty string, since writeUTF throws on null.
			iRes.out.writeUTF(reason == null ? "" : reason);

			Response res = initializeResponse();

			res.out.write(iRes.bytes());

			// The message is sent before the connection closes, so the client receives the reason.
			account.getConnection().sendMessage(res.bytes(), 0, res.length());
			account.getConnection().close();
		} catch (IOException e) {}
	}

	@Override
	public void handle(Map args) {
		// Management arguments arrive as string arrays and only the first value is used; "reason"
		// may be absent, which passes null on.
		String[] reason = (String[])args.get("reason");

		State.instance().kickAccount(((String[])args.get("account"))[0], reason == null ? null : reason[0]);
	}

	@Override
	public void handle(CommandRequest request) {}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
