/*
 * Contract for commands invoked with a plain map of named arguments.
 */
package net.elvolin.command.core;

import java.util.Map;

public interface IManagementInvokedCommand {

	public void handle(Map args);
}
