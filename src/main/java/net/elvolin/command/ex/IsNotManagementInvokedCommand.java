/*
 * Unchecked exception for a command that was required to implement IManagementInvokedCommand but
 * does not.
 */
package net.elvolin.command.ex;

import net.elvolin.command.Command;

public class IsNotManagementInvokedCommand extends RuntimeException {
	
	private Command command;
	
	public IsNotManagementInvokedCommand(Command command) {
		super();
		
		this.command = command;
	}
	
	@Override
	public String getMessage() {
		
		// The message names both the command id and the command's class, read from the stored
		// command only when the message is built.
		return new StringBuilder("Command ").append(command.getCommandId()).append(" of ").append(command.getClass().getCanonicalName()).append(" does not implement net.elvolin.command.core.IManagementInvokedCommand.").toString();
	}
}
