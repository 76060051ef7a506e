/*
 * Serializes the "code" property into iRes, wraps it in a response frame and sends it on the given
 * account's connection; getCommandLength reports the size of that latest payload.
 */
package net.elvolin.command.core.misc;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.Account;

/**
 * Has an account's client run a piece of client code: the payload is the "code" as one string.
 */
public class ClientExecutionCommand extends Command implements IServerInvokedCommand {
	/**
	 * Null until handle(CommandProperties) runs, so getCommandLength needs a prior send.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.CLIENT.EXECUTION";
	}

	@Override
	public String getName() {
		return "Client Execution";
	}

	@Override
	public String getDescription() {
		return "Runs code on the client.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			Account account = properties.getAccount("account");

			iRes = initializeInternalResponse();

			// writeUTF rejects code over 65535 encoded bytes with an IOException, which is caught
			// below, so nothing is sent.
			iRes.out.writeUTF(properties.getString("code"));

			Response res = initializeResponse();

			res.out.write(iRes.bytes());

			account.getConnection().sendMessage(res.bytes(), 0, res.length());
		} catch (IOException e) {}
	}

	/**
	 * Clients cannot trigger this; only the server queues it.
	 */
	@Override
	public void handle(CommandRequest request) {}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
