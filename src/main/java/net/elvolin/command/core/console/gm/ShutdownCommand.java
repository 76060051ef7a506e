/*
 * Both routes meet in handle(properties): the GM console path turns its argument into the same
 * "initiator", "mode" and "minutes" properties the server passes in directly.
 */
package net.elvolin.command.core.console.gm;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shuts the server down: at once with mode "now", otherwise after "minutes" (5 by default) with
 * warnings to the players on the way. A GM runs it as /shutdown [now|minutes].
 */
public class ShutdownCommand extends GmOnlyConsoleFiredCommand implements IServerInvokedCommand {
	Logger logger = LoggerFactory.getLogger(ShutdownCommand.class);

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SHUTDOWN";
	}

	@Override
	public String getName() {
		return "Shutdown";
	}

	@Override
	public String getDescription() {
		return "Shuts the server down, now or after a number of minutes.";
	}

	@Override
	public int getCommandLength() {
		return 0;
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public long getCommandCompletionThreshold() {
		// -1 lets the game loop wait for this command without limit.
		return -1;
	}

	@Override
	public String getConsoleOpCodeAlias() {
		return "shutdown";
	}

	@Override
	public String[] getConsoleOpCodeAliases() {
		return null;
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters() {
		return new ConsoleCommandParameter[] {
				new ConsoleCommandParameter("","Shuts the server down in 5 minutes."),
				new ConsoleCommandParameter("{minutes}","Shuts the server down in {minutes} minutes."),
				new ConsoleCommandParameter("now","Shuts the server down now.")
		};
	}

	@Override
	public void handle(CommandProperties properties) {
		logger.info("Server shutdown requested by {}.", properties.getString("initiator"));

		// Only the exact string "now" shuts down at once; any other mode, or none, schedules the
		// timer.
		if ("now".equals(properties.getString("mode"))) {
			State.instance().getGame().shutdown();
		} else {
			ShutdownTimer timer = new ShutdownTimer(this);

			// The long literal keeps the multiplication in long arithmetic. The default of 5
			// minutes gives 300000 ms.
			timer.schedule(properties.getInt("minutes", 5) * 60000L);

			State.instance().getGame().registerUpdateable(timer);
		}
	}

	@Override
	public void handleAsGm(CommandRequest request, String args) {
		CommandProperties properties = new CommandProperties();

		properties.setString("initiator", request.getOrigin().getAccount().getAccountName());

		// "now" sets the mode, and a string of digits sets the minutes. Anything else, such as ""
		// or "10m", sets neither, so handle falls back to 5 minutes.
		if ("now".equals(args)) {
			properties.setString("mode", "now");
		} else if (args.matches("\\d+")) {
			properties.setInt("minutes", Integer.parseInt(args));
		}

		handle(properties);
	}
}
