/*
 * Contract for commands the server invokes with typed CommandProperties, allowing IOException.
 */
package net.elvolin.command.core;

import java.io.IOException;

import net.elvolin.command.CommandProperties;

public interface IServerInvokedCommand {

	public void handle(CommandProperties properties) throws IOException;
}
