package net.elvolin.command.core.console.gm;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;

/**
 * Saves the world. The server invokes it once at start with "interval" (minutes) to save on that
 * schedule; a GM saves at once with /save, optionally naming an archive to write after the save.
 */
public class SaveCommand extends GmOnlyConsoleFiredCommand implements IServerInvokedCommand {
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SAVE";
	}

	@Override
	public String getName() {
		return "Save";
	}

	@Override
	public String getDescription() {
		return "Saves the world, optionally archiving it.";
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
	public String getConsoleOpCodeAlias() {
		return "save";
	}

	@Override
	public String[] getConsoleOpCodeAliases() {
		return null;
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters() {
		return new ConsoleCommandParameter[] {
				new ConsoleCommandParameter("","Saves the world."),
				new ConsoleCommandParameter("{archiveName}","Saves the world, then archives it as {archiveName}.lug.")
		};
	}

	@Override
	public void handle(CommandProperties properties) {
		// One task is registered for each invocation with "interval".
		AutoSaveTask task = new AutoSaveTask(this);

		// Minutes to milliseconds, so 5 becomes 300000. The long literal keeps large values from
		// overflowing int. A missing interval reads as 0.
		task.interval = properties.getInt("interval") * 60000L;

		State.instance().getGame().registerUpdateable(task);
	}

	@Override
	public void handleAsGm(CommandRequest request, String archiveName) {
		// /save with no argument arrives as "" and saves without archiving.
		State.instance().doSave("".equals(archiveName) ? null : archiveName);
	}
}
