package net.elvolin.util;

/**
 * Decides what happens when the server cannot go on.
 */
public interface IFatalErrorHandler {
	void handleFatalError(Throwable cause);

	/**
	 * Use this overload for a fatal error with no cause to pass.
	 */
	void handleFatalError();

	boolean hasFatalErrorOccurred();
}
