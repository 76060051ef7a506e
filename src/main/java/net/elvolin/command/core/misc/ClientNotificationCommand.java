package net.elvolin.command.core.misc;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

/**
 * Shows a notification on a client: a boolean "simple", then for a simple one the message and its
 * CSS colour, otherwise a title and its content. It goes to the "account", or to every active
 * player when none is given. A missing text is sent empty.
 */
public class ClientNotificationCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.CLIENT.NOTIFICATION";
	}

	@Override
	public String getName() {
		return "Client Notification";
	}

	@Override
	public String getDescription() {
		return "Shows a notification on the client.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			// "simple" picks the pair of strings that follows: message and colour, or title and
			// content.
			boolean simple = properties.getBoolean("simple");
			Account account = properties.getAccount("account");

			iRes = initializeInternalResponse();

			iRes.out.writeBoolean(simple);

			if (simple) {
				iRes.out.writeUTF(text(properties, "message"));
				iRes.out.writeUTF(text(properties, "color"));
			} else {
				iRes.out.writeUTF(text(properties, "title"));
				iRes.out.writeUTF(text(properties, "content"));
			}

			Response res = initializeResponse();

			res.out.write(iRes.bytes());

			// The bytes are taken once and the same array is sent to every recipient.
			byte[] b = res.bytes();

			if (account != null) {
				account.getConnection().sendMessage(b, 0, b.length);
			} else {
				List<PlayerCharacter> characters = State.instance().listActiveCharacters();

				// The list's lock is held for the whole loop, including every send.
				synchronized (characters) {
					for (PlayerCharacter character : characters) {
						character.getAccount().getConnection().sendMessage(b, 0, b.length);
					}
				}
			}
		} catch (IOException e) {}
	}

	/**
	 * A missing text becomes "", since writeUTF cannot write null.
	 */
	private static String text(CommandProperties properties, String key) {
		String text = properties.getString(key);

		return text == null ? "" : text;
	}

	@Override
	public void handle(CommandRequest request) {}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
