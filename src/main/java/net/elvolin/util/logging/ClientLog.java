package net.elvolin.util.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A log for client messages, produces separate files for
 * content than the general messages.
 */
public class ClientLog extends FileHandler {
	/**
	 * The logger is named after this class so that ClientFilter and GeneralFilter can route its
	 * records.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ClientLog.class);
	
	/**
	 * Logs an information message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 */
	public static void info(String message) {
		// Each level method maps one to one onto the same slf4j level. Whether a message appears
		// depends on that logger's configured level.
		logger.info(message);
	}
	
	/**
	 * Logs an information message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 * @param args customizable object parameters passed into the message
	 */
	public static void info(String message, Object... args) {
		// The args fill the logger's placeholders in the message.
		logger.info(message, args);
	}
	
	/**
	 * Logs a debug message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 */
	public static void debug(String message) {
		// Debug output is dropped unless the logger is enabled for debug.
		logger.debug(message);
	}
	
	/**
	 * Logs a debug message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 * @param args customizable object parameters passed into the message
	 */
	public static void debug(String message, Object... args) {
		logger.debug(message, args);
	}
	
	/**
	 * Logs a warning message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 */
	public static void warn(String message) {
		logger.warn(message);
	}
	
	/**
	 * Logs a warning message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 * @param args customizable object parameters passed into the message
	 */
	public static void warn(String message, Object... args) {
		logger.warn(message, args);
	}
	
	/**
	 * Logs a trace message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 */
	public static void trace(String message) {
		// Trace is the finest level, so it is the first dropped by a stricter configuration.
		logger.trace(message);
	}
	
	/**
	 * Logs a trace message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 * @param args customizable object parameters passed into the message
	 */
	public static void trace(String message, Object... args) {
		logger.trace(message, args);
	}
	
	/**
	 * Logs an error message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 */
	public static void error(String message) {
		// Error is the most severe level, so it survives the widest range of configurations.
		logger.error(message);
	}
	
	/**
	 * Logs an error message to the client log.
	 *
	 * @param message the message to be sent to the file handler
	 * @param args customizable object parameters passed into the message
	 */
	public static void error(String message, Object... args) {
		logger.error(message, args);
	}
	
	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler()
	 */
	public ClientLog() throws IOException, SecurityException {
		// The constructors only delegate to FileHandler, so file patterns, limits, counts and
		// append mode follow its rules.
		super();
	}

	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler(java.lang.String, boolean)
	 */
	public ClientLog(String pattern, boolean append) throws IOException,
			SecurityException {
		super(pattern, append);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler(java.lang.String, int, int, boolean)
	 */
	public ClientLog(String pattern, int limit, int count, boolean append)
			throws IOException, SecurityException {
		super(pattern, limit, count, append);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler(java.lang.String, int, int)
	 */
	public ClientLog(String pattern, int limit, int count) throws IOException,
			SecurityException {
		super(pattern, limit, count);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler(java.lang.String)
	 */
	public ClientLog(String pattern) throws IOException, SecurityException {
		super(pattern);
	}
}
