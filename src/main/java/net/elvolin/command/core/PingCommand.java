/*
 * Heartbeat reply that returns the client's value alongside the world calendar time.
 */
package net.elvolin.command.core;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;

public class PingCommand extends Command {

	/* (non-Javadoc)
	 * @see net.elvolin.command.Command#getCommandId()
	 */
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PING";
	}

	@Override
	public String getName() {
		return "Ping";
	}

	@Override
	public String getDescription() {
		return "Heartbeat.";
	} 
	
    @Override
    public int getCommandLength() {
        return 8 + 16;
    }
	
	/* (non-Javadoc)
	 * @see net.elvolin.command.Command#handle(net.elvolin.command.CommandRequest)
	 */
	@Override
	public void handle(final CommandRequest request) throws IOException {
		// No internal response is used here; both doubles go straight into the outer response.
		Response res = this.initializeResponse();
		
		// The client's double is echoed unchanged before the server time, so the payload is
		// exactly two doubles, 16 bytes.
		res.out.writeDouble(request.getData().readDouble());
		res.out.writeDouble(
				State.instance().getWorld().getSubsystems().getEnvironment().getCalendar().getTime()
		);
		
		request.getOrigin().sendMessage(res.bytes());
	}
	
	@Override
	public boolean hasClientSide() {
		return true;
	}
}
