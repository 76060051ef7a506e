package net.elvolin.util.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A log for audit messages, produces separate files for
 * content than the general messages.
 */
public class AuditLog extends FileHandler {
	/**
	 * The logger is named after this class so that the filters can route its records to the audit
	 * handler.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AuditLog.class);

	/**
	 * Logs a message to the audit log.
	 *
	 * @param message The message to be sent to the file handler
	 */
	public static void log(String message) {
		// Every audit message is logged at info level.
		logger.info(message);
	}

	/**
	 * Logs a message to the audit log.
	 *
	 * @param message The message to be sent to the file handler
	 * @param args customizable object parameters passed into the message
	 */
	public static void log(String message, Object... args) {
		// The args fill the logger's placeholders in the message.
		logger.info(message, args);
	}
	
	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler()
	 */
	public AuditLog() throws IOException, SecurityException {
		// The constructors only delegate to FileHandler, so file patterns, limits and rotation
		// follow its rules.
		super();
	}

	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler(java.lang.String, boolean)
	 */
	public AuditLog(String pattern, boolean append) throws IOException,
			SecurityException {
		super(pattern, append);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler(java.lang.String, int, int, boolean)
	 */
	public AuditLog(String pattern, int limit, int count, boolean append)
			throws IOException, SecurityException {
		super(pattern, limit, count, append);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler(java.lang.String, int, int)
	 */
	public AuditLog(String pattern, int limit, int count) throws IOException,
			SecurityException {
		super(pattern, limit, count);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.FileHandler#FileHandler(java.lang.String)
	 */
	public AuditLog(String pattern) throws IOException, SecurityException {
		super(pattern);
	}
}
