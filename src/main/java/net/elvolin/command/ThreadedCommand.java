package net.elvolin.command;

import java.io.IOException;

/**
 * Specialization of commands for commands that should be handled in
 * their own respective threads.
 */
public abstract class ThreadedCommand extends Command {
	/**
	 * Simply spawns a new {@link ThreadedCommandRunner} to handle the specified {@link CommandRequest}
	 */
	@Override
	public void handle(CommandRequest request) {
		// Returns at once. handleThreaded runs on a new thread for every request.
		new ThreadedCommandRunner(this,this,request).start();
	}
	
	/**
	 * Subfunction to handle command execution in it's own thread
	 * 
	 * @param request the {@link CommandRequest} for this {@link Command}
	 */
	public abstract void handleThreaded(CommandRequest request) throws IOException;
}
