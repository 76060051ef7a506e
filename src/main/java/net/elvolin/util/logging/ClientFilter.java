package net.elvolin.util.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * A filter for the client log handlers. 
 */
public class ClientFilter implements Filter {

	/* (non-Javadoc)
	 * @see java.util.logging.Filter#isLoggable(java.util.logging.LogRecord)
	 */
	public boolean isLoggable(LogRecord record) {
		// Passes only records whose source class name exactly equals ClientLog's.
		return record.getSourceClassName().equals(ClientLog.class.getName());
	}
}
