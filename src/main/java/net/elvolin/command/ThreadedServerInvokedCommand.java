package net.elvolin.command;

import net.elvolin.command.core.IServerInvokedCommand;

/**
 * Specialization of commands for commands that should be handled in
 * their own respective threads and may be invoked by the local server
 * without assistance.
 */
public abstract class ThreadedServerInvokedCommand extends ThreadedCommand implements IServerInvokedCommand {
	/**
	 * Entry point for server-invoked runs, which carry CommandProperties instead of a client
	 * request. Each call starts its own thread.
	 */
	@Override
	public void handle(CommandProperties request) {
		new ThreadedServerInvokedCommandRunner(this,this,request).start();
	}

	@Override
	public void handle(CommandRequest request) {
		new ThreadedServerInvokedCommandRunner(this,this,request).start();
	}

	/**
	 * Runs on the runner thread when the command was invoked with properties.
	 */
	public abstract void handleThreaded(CommandProperties props);
}
