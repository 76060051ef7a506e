package net.elvolin.command;

import java.io.IOException;

/**
 * Command Thread Runner to handle command execution in it's own thread
 */
final class ThreadedCommandRunner extends Thread {
	private CommandRequest conn;
	private ThreadedCommand cmd;

	/**
	 * The first argument is ignored; only c is run.
	 */
	public ThreadedCommandRunner(ThreadedCommand cmd,ThreadedCommand c,CommandRequest conn) {
		this.cmd = c;
		this.conn = conn;
	}

	@Override
	public final void run() {
		// An IOException is dropped silently. Other exceptions end the thread uncaught.
		try {
			cmd.handleThreaded(conn);
		} catch(IOException e) {

		}
	}
}
