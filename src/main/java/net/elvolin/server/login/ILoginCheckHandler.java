/*
 * Contract for a per-request login check with a failure message.
 */
package net.elvolin.server.login;

import net.elvolin.command.CommandRequest;

public interface ILoginCheckHandler {

	public boolean						handleLoginCheck(String uid, CommandRequest request);
	public String						getLoginCheckFailedMessage();
	
}
