/*
 * Renders each log record as one timestamped line with the level name and filled-in message,
 * followed by the stack trace when a throwable is attached; date, pattern and buffer fields are
 * reused by every call.
 */
package net.elvolin.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A simple single line formatter for the logging messages 
 */
public class OneLineFormatter extends Formatter {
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
		ByteArrayOutputStream 	baos;
		PrintStream 			ps;
		
		// Clears the previous record's text.
		buffer.delete(0, buffer.length());
		
		date.setTime(record.getMillis());
		buffer.append(dateFormat.format(date));

		buffer.append(record.getLevel().getName());
		buffer.append(" ");

		buffer.append(formatMessage(record));

		buffer.append("\n");

		if (record.getThrown() != null) {
			// Captures the trace in memory; PrintStream and new String both use the default
			// charset, so the text decodes as written.
			baos = new ByteArrayOutputStream();
			ps = new PrintStream(baos);

			record.getThrown().printStackTrace(ps);

			buffer.append(new String(baos.toByteArray()));
		}

		return buffer.toString();
	}
}
