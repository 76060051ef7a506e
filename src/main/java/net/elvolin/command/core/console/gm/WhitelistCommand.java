/*
 * GM console command that lists the world's account whitelist or toggles one account on it, and
 * answers with binary messages. handleAsGm does nothing for callers who are not GMs and reports an
 * error when the world has no whitelist implementation. Otherwise it writes the payload into the
 * shared response field and wraps it in a response from initializeResponse. A listing goes back to
 * the requester only, while a toggle is sent to every active character whose account is a GM.
 */
package net.elvolin.command.core.console.gm;

import java.util.Iterator;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.console.ConsoleFiredCommand.ConsoleCommandParameter;
import net.elvolin.state.State;
import net.elvolin.state.account.IAccountWhitelist;
import net.elvolin.state.character.PlayerCharacter;

/**
 * Whitelists / Unwhitelists / Lists whitelisted.
 * whitelist [account] toggles white listing for [account].
 * whitelist without any parameters lists the whitelisted accounts.
 */
public class WhitelistCommand extends GmOnlyConsoleFiredCommand {
	/**
	 * Payload built by the latest handleAsGm call; getCommandLength reports its length.
	 */
	private Response response;

	@Override
	public String getConsoleOpCodeAlias() {
		return "whitelist";
	}
	@Override
	public String[] getConsoleOpCodeAliases() {
		return new String[] {
			"wl"
		};
	}
	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters() {
		return new ConsoleCommandParameter[] {
			new ConsoleCommandParameter(
				"",
				"List whitelisted accounts."
			),
			new ConsoleCommandParameter(
				"{accountName}",
				"Toggles the specified account's whitelist status."
			),
		};
	}
	@Override
	public String getName() {
		return "Whitelist";
	}
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.WHITELIST";
	}
	@Override
	public String getDescription() {
		return "Whitelists / Unwhitelists / Lists whitelisted.";
	}
	@Override
	public int getCommandLength() {
		return response.length();
	}
	@Override
	public void handleAsGm(CommandRequest rq, String accountName) {
		try {
			// Origins that are not GMs fall through and receive no reply.
			if(State.instance().isGm(rq.getOrigin().getAccount().getAccountName())) {
				response=initializeInternalResponse();

				if(!State.instance().hasWhitelistImplementation()) {
					logToClient(
						"The currently loaded world has no account whitelist implementation. Please check your world configuration.",
						"#F00",
						null,
						rq.getOrigin().getAccount().getActiveCharacter()
					);

					return;
				}

				IAccountWhitelist wlImpl=State.instance().getWhitelistImplementation();

				if("".equals(accountName)) {
					// Payload layout: byte 0 marks a listing, then a count byte, then that many
					// writeUTF names.
					response.out.write(0);
					// The count is a single byte, so at most 255 accounts are listed.
					int listed=Math.min(wlImpl.whiteListCount(),255);
					
					response.out.write(listed);

					Iterator<String> itr=wlImpl.whiteListIterator();

					// hasNext is tested before the decrement, and the loop stops after listed
					// names even if the iterator holds more.
					while(itr.hasNext() && listed-- > 0) {
						response.out.writeUTF(itr.next());
					}

					Response res=initializeResponse();

					res.out.write(response.bytes());

					rq.getOrigin().sendMessage(res.bytes());

					return;
				} else {
					// Super users are refused before anything is written to the payload.
					if(State.instance().isSuperUser(accountName)) {
						logToClient(
							accountName+" is the server's super user. Super users can neither be whitelisted nor unwhitelisted.",
							"#F00",
							null,
							rq.getOrigin().getAccount().getActiveCharacter()
						);

						return;
					}

					// Payload layout: byte 1 marks a toggle, then 0 for removed or 1 for added,
					// then the account name.
					response.out.write(1);

					if(wlImpl.isWhiteListed(accountName)) {
						wlImpl.unWhiteList(accountName);

						response.out.write(0);
					} else {
						wlImpl.whiteList(accountName);

						response.out.write(1);
					}

					response.out.writeUTF(accountName);

					Response res2=initializeResponse();

					res2.out.write(response.bytes());

					byte[] byteRes=res2.bytes();

					// The encoded bytes are built once and reused for each GM's connection.
					for(PlayerCharacter pc:State.instance().listActiveCharacters()) {
						if(State.instance().isGm(pc.getAccount().getAccountName())) {
							pc.getAccount().getConnection().sendMessage(
								byteRes,
								0,
								byteRes.length
							);
						}
					}

					return;
				}
			}
		} catch(Throwable t) {
			// The throw keyword only satisfies the compiler, because sneakyThrow itself rethrows t
			// unchanged, checked exceptions included.
			throw sneakyThrow(t);
		}
	}
	@Override
	public boolean hasClientSide() {
		return true;
	}

	/**
	 * Rethrows any throwable, checked ones included, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates as it is.
		throw (T) thrown;
	}

}
