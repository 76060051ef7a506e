package net.elvolin.util.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * A general filter that lets through everything except
 * audit log and client log entries.
 */
public class GeneralFilter implements Filter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Filter#isLoggable(java.util.logging.LogRecord)
	 */
	public boolean isLoggable(LogRecord record) {
		// Blocks both audit and client records, so each appears only in its own handler's output.
		return !(
					record.getSourceClassName().equals(AuditLog.class.getName()) ||
					record.getSourceClassName().equals(ClientLog.class.getName())
				);
	}
}
