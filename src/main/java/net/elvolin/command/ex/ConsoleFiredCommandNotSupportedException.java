/*
 * Unchecked exception for a console alias this server does not support.
 */
package net.elvolin.command.ex;

public class ConsoleFiredCommandNotSupportedException extends RuntimeException {
	
	private String consoleAlias;
	
	public ConsoleFiredCommandNotSupportedException(String consoleAlias) {
		super();
		
		this.consoleAlias = consoleAlias;
	}
	
	@Override
	public String getMessage() {
		
		// The message puts "/" before the alias; alias "kick" reads '/kick'.
		return new StringBuilder("Console Fired Command with ConsoleAlias: '/").append(consoleAlias).append("' is not supported on this server.").toString();
	}
}
