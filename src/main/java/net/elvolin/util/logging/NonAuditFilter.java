package net.elvolin.util.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * A non audit filter sieves out audit entries from the logs.
 */
public class NonAuditFilter implements Filter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Filter#isLoggable(java.util.logging.LogRecord)
	 */
	public boolean isLoggable(LogRecord record) {
		// Blocks only audit records. Client records still pass, unlike GeneralFilter.
		return !record.getSourceClassName().equals(AuditLog.class.getName());
	}
}
