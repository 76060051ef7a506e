/*
 * Turns each log record into one line: a day/month/year time with milliseconds, the message with
 * its parameters filled in, and a newline; the date, pattern and buffer fields are reused by every
 * call.
 */
package net.elvolin.util.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A simple single line formatter for the logging messages 
 */
public class AuditLogFormatter extends Formatter {
	private SimpleDateFormat	dateFormat 															= 
			new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS ");
	private Date				date 																= new Date();
	private StringBuilder 		buffer 																= new StringBuilder();

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public String format(LogRecord record) {
		// Empties the shared buffer of the previous record's text.
		buffer.delete(0, buffer.length());
		
		date.setTime(record.getMillis());
		buffer.append(dateFormat.format(date));

		buffer.append(formatMessage(record));

		buffer.append("\n");

		return buffer.toString();
	}
}
