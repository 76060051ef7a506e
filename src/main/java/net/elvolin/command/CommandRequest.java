package net.elvolin.command;

import java.io.ByteArrayInputStream;
import java.util.Map;

import net.elvolin.command.core.CommandWebSocket;
import net.elvolin.command.core.IManagementInvokedCommand;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.core.console.ConsoleFiredCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.ConsoleFiredCommandNotSupportedException;
import net.elvolin.command.ex.IsNotManagementInvokedCommand;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.state.State;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One queued unit of work for the game loop. It comes from a client frame (origin, payload and
 * opCode), from the server itself (a command id and its properties), from local management
 * tooling (a command id and a map of arguments), or from the console (a console-fired command and
 * the rest of the line).
 */
public class CommandRequest {
	private static final Logger logger = LoggerFactory.getLogger(CommandRequest.class);

	private CommandWebSocket origin;

	private EnhancedDataInputStream data;

	private int opCode;

	private Command command;

	private CommandProperties properties;

	private Map managementArguments;

	private String message;

	/**
	 * A client's frame; data is the payload after the opCode.
	 */
	public CommandRequest(CommandWebSocket origin, EnhancedDataInputStream data, int opCode, int length) {
		this.origin = origin;
		this.data = data;
		this.opCode = opCode;
		// An empty property set, so console commands forwarded from this request have one to read
		// and write.
		this.properties = new CommandProperties();
	}

	public CommandRequest(String commandId, CommandProperties properties) {
		// commandFor also records the opCode. An unknown id throws before the interface check
		// runs.
		this.command = commandFor(commandId);
		this.properties = properties;

		if (!(command instanceof IServerInvokedCommand)) {
			throw new IsNotServerInvokedCommand(command);
		}
	}

	public CommandRequest(String commandId, Map managementArguments) {
		this.command = commandFor(commandId);
		this.managementArguments = managementArguments;

		if (!(command instanceof IManagementInvokedCommand)) {
			throw new IsNotManagementInvokedCommand(command);
		}
	}

	/**
	 * A console line the server fires itself, for example an NPC speaking.
	 */
	public CommandRequest(ConsoleFiredCommand command, CommandProperties properties, String message) {
		this.command = command;
		this.properties = properties;
		this.message = message;
	}

	/**
	 * A console line typed by a client; it keeps the client's origin and properties.
	 */
	public CommandRequest(ConsoleFiredCommand command, CommandRequest request, String message) {
		// Shares the client request's properties object rather than making a new one.
		this(command, request.getProperties(), message);

		this.origin = request.getOrigin();
		// The same stream is shared, so the console command reads on from where the request left
		// off.
		this.data = request.getData();
	}

	private Command commandFor(String commandId) {
		Interpreter interpreter = State.instance().getInterpreter();
		int registeredOpCode = interpreter.getOpCodeForCommand(commandId);

		if (registeredOpCode < 0) {
			throw new CommandNotSupportedException(registeredOpCode);
		}

		// The command's own opCode takes precedence in getOpCode once a command is bound.
		this.opCode = registeredOpCode;

		return interpreter.getCommand(registeredOpCode);
	}

	public CommandWebSocket getOrigin() {
		return origin;
	}

	public EnhancedDataInputStream getData() {
		return data;
	}

	public int getOpCode() {
		return command != null ? command.getOpCode() : opCode;
	}

	public CommandProperties getProperties() {
		return properties;
	}

	public long getCommandCompletionThreshold() {
		try {
			return target().getCommandCompletionThreshold();
		} catch (CommandNotSupportedException e) {
			// Covers a client opCode the interpreter does not know. process() then reports it to
			// the client.
			return net.elvolin.Game.COMMAND_COMPLETE_THRESHOLD;
		}
	}

	private Command target() {
		// Only client requests reach the lookup; every other constructor binds a command.
		return command != null ? command : origin.getInterpreter().getCommand(opCode);
	}

	/**
	 * Runs the request on its command. A client's unknown opCode or console alias is answered with
	 * an error.
	 */
	public void process() {
		try {
			Command target = target();

			// The message is checked first because console requests typed by a client also carry
			// an origin. Management requests have no origin either, so they are tested before the
			// server-invoked case.
			if (message != null) {
				if (origin != null) {
					((ConsoleFiredCommand)target).handle(this, message);
				} else {
					((ConsoleFiredCommand)target).handle(properties, message);
				}
			} else if (managementArguments != null) {
				((IManagementInvokedCommand)target).handle(managementArguments);
			} else if (origin == null) {
				((IServerInvokedCommand)target).handle(properties);
			} else {
				target.handle(this);
			}
		} catch (CommandNotSupportedException | ConsoleFiredCommandNotSupportedException e) {
			logger.warn(e.getMessage());

			if (origin != null) {
				// Any registered command can build the error frame, and the one at opCode 0 is
				// used, so opCode 0 must be registered.
				origin.sendMessage(origin.getInterpreter().getCommand(0).getErrorResponse(e.getMessage()));
			}
		} catch (Exception e) {
			// Other failures are only logged; the client gets no reply.
			logger.error("Error handling command with opcode {}.", getOpCode(), e);
		}
	}

	public String toString() {
		return "CommandRequest(" + getOpCode() + ")";
	}
}
