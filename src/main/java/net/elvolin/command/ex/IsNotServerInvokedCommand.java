/*
 * Unchecked exception for a command that was required to implement IServerInvokedCommand but does
 * not.
 */
package net.elvolin.command.ex;

import net.elvolin.command.Command;

public class IsNotServerInvokedCommand extends RuntimeException {
	
	private Command command;
	
	public IsNotServerInvokedCommand(Command command) {
		super();
		
		this.command = command;
	}
	
	@Override
	public String getMessage() {
		
		// Reads getCommandId and the class name only when the message is built.
		return new StringBuilder("Command ").append(command.getCommandId()).append(" of ").append(command.getClass().getCanonicalName()).append(" does not implement net.elvolin.command.core.IServerInvokedCommand.").toString();
	}
}
