package net.elvolin.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import net.elvolin.Server;
import net.elvolin.state.State;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExitFatalErrorHandler implements IFatalErrorHandler {
	private boolean fatalErrorOccurred = false;

	private static final Logger logger = LoggerFactory.getLogger(ExitFatalErrorHandler.class);

	private static CallService.ICallServiceResponseDelegate notificationDelegate = new NullResponseDelegate();

	@Override
	public void handleFatalError(Throwable cause) {
		if (Server.isStandalone()) {
			HashMap params = null;

			if (cause != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				cause.printStackTrace(new PrintStream(baos));

				(params = new HashMap()).put("message",new String(baos.toByteArray()));
			}

			// Only standalone servers notify a local listener on port 41973 (or the port set by
			// -Delvolin.launcher.port), sending the stack trace as "message" when there is a cause.
			CallService.callService("localhost", Integer.getInteger("elvolin.launcher.port", 41973), "serverFailedNotification/", params, notificationDelegate);
		}

		if (cause != null) {
			logger.error("A fatal error has occurred.",cause);
		}

		// The flag is set just before exit, so hasFatalErrorOccurred is only observable from
		// shutdown hooks.
		fatalErrorOccurred = true;

		// A normal shutdown (Game.shutdown) also ends here and exits with status 0; a fatal error
		// exits with status 1.
		System.exit(State.instance() != null && State.instance().getGame() != null && State.instance().getGame().isShutdownInProgress() ? 0 : 1);
	}

	@Override
	public void handleFatalError() {
		handleFatalError(null);
	}

	@Override
	public boolean hasFatalErrorOccurred() {
		return fatalErrorOccurred;
	}

	/**
	 * Ignores the listener's answer.
	 */
	private static class NullResponseDelegate implements CallService.ICallServiceResponseDelegate {
		@Override
		public void handleResponse(boolean success, int status, JSONObject result) {}

		@Override
		public void handleResponse(boolean success, int status, JSONArray result) {}

		@Override
		public void handleResponse(boolean success, int status, String result) {}
	}
}
