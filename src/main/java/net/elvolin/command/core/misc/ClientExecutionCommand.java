package net.elvolin.command.core.misc;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.Account;

/**
 * Sends an account's client a line of client code to run (queued with "account" and "code", e.g.
 * by InstanceTransitionPlayerTrigger to open its progress dialog). Payload: the code as UTF.
 */
public class ClientExecutionCommand extends Command implements IServerInvokedCommand {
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
		return "Runs code on a client.";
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
	public void handle(CommandProperties properties) throws IOException {
		Account account = properties.getAccount("account");
		
		iRes = initializeInternalResponse();
		
		iRes.out.writeUTF(properties.getString("code"));
		
		Response res = initializeResponse();
		
		res.out.write(iRes.bytes());
		
		account.getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
	}

	@Override
	public void handle(CommandRequest request) {
	}
}
