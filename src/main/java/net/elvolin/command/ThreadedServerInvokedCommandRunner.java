/*
 * Runs a server-invoked command's threaded handler on its own thread. The properties overload is
 * used when properties were supplied, and the request overload otherwise. IOException and
 * ConsoleFiredCommandNotSupportedException are both swallowed.
 */
package net.elvolin.command;

import java.io.IOException;

import net.elvolin.command.ex.ConsoleFiredCommandNotSupportedException;

final class ThreadedServerInvokedCommandRunner extends Thread {
	private CommandRequest request;
	private CommandProperties properties;
	private ThreadedServerInvokedCommand cmd;

	public ThreadedServerInvokedCommandRunner(ThreadedServerInvokedCommand owner,ThreadedServerInvokedCommand c,CommandRequest request) {
		this.cmd = c;
		this.request = request;
	}
	public ThreadedServerInvokedCommandRunner(ThreadedServerInvokedCommand owner,ThreadedServerInvokedCommand c,CommandProperties props) {
		this.cmd = c;
		this.properties = props;
	}

	@Override
	public final void run() {
		try {
			// handleThreaded may throw this exception without declaring it; this lets the catch below compile
			if(false) {
				throw (ConsoleFiredCommandNotSupportedException) null;
			}
			// Each constructor sets only one of the two fields, so this null check picks the path.
			// A null properties argument falls through to the request handler.
			if(properties != null) {
				cmd.handleThreaded(properties);
			} else {
				cmd.handleThreaded(request);
			}
		} catch(IOException e) {

		} catch (ConsoleFiredCommandNotSupportedException cfcnse) {

		}
	}
}
