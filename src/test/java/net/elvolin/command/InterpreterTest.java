package net.elvolin.command;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import net.elvolin.command.Command.Response;
import net.elvolin.command.core.ConnectToServerCommand;
import net.elvolin.command.core.ErrorCommand;
import net.elvolin.command.core.GetServerStatusCommand;
import net.elvolin.command.core.PanScreenCommand;
import net.elvolin.command.core.PingCommand;
import net.elvolin.command.core.ScreenResizeCommand;
import net.elvolin.command.ex.CommandNotSupportedException;

import org.junit.jupiter.api.Test;

public class InterpreterTest {
	/** A mod's command that replaces the core ping under the same id. */
	public static class ModPingCommand extends PingCommand {
	}

	private static Interpreter coreInterpreter() {
		Interpreter interpreter = new Interpreter();

		// The order registerCommands uses: the three core commands first.
		interpreter.registerCommand(ErrorCommand.class);
		interpreter.registerCommand(GetServerStatusCommand.class);
		interpreter.registerCommand(ConnectToServerCommand.class);

		return interpreter;
	}

	@Test
	public void opCodesFollowRegistrationAndAnOverrideKeepsTheReplacedOpCode() {
		Interpreter interpreter = coreInterpreter();

		assertEquals(0, interpreter.getOpCodeForCommand("CORE.COMMAND.ERROR"));
		assertEquals(1, interpreter.getOpCodeForCommand("CORE.COMMAND.GET.SERVER.STATUS"));
		assertEquals(2, interpreter.getOpCodeForCommand("CORE.COMMAND.CONNECT.TO.SERVER"));

		interpreter.registerCommand(PingCommand.class);
		interpreter.registerCommand(ModPingCommand.class);
		interpreter.registerCommand(PanScreenCommand.class);

		assertEquals(3, interpreter.getOpCodeForCommand("CORE.COMMAND.PING"));
		Command ping = interpreter.getCommand(3);
		assertInstanceOf(ModPingCommand.class, ping);
		assertEquals(3, ping.getOpCode());
		assertSame(interpreter, ping.getInterpreter());
		assertEquals(4, interpreter.getOpCodeForCommand(new PanScreenCommand().getCommandId()));

		// A freed opCode is not handed out again.
		interpreter.unregisterCommand(4);
		interpreter.registerCommand(ScreenResizeCommand.class);

		assertEquals(-1, interpreter.getOpCodeForCommand(new PanScreenCommand().getCommandId()));
		assertThrows(CommandNotSupportedException.class, () -> interpreter.getCommand(4));
		assertEquals(5, interpreter.getOpCodeForCommand(new ScreenResizeCommand().getCommandId()));
		assertEquals(-1, interpreter.getOpCodeForCommand("NO.SUCH.COMMAND"));
	}

	@Test
	public void framesStartWithOpCodeAndLengthAndErrorsTravelOnOpCodeZero() throws IOException {
		Interpreter interpreter = coreInterpreter();
		interpreter.registerCommand(PingCommand.class);

		String message = "Zu früh: 5 € ✓\u0000";
		DataInputStream error = new DataInputStream(new ByteArrayInputStream(interpreter.getCommand(3).getErrorResponse(message)));

		assertEquals(0, error.readShort());
		short length = error.readShort();
		assertEquals(error.available(), length);
		assertEquals(message, error.readUTF());
		assertEquals(0, error.available());

		Response ping = interpreter.getCommand(3).initializeResponse();
		byte[] header = ping.bytes();
		ping.out.writeDouble(1.5);

		assertEquals(4, header.length);
		assertEquals(12, ping.length());

		DataInputStream frame = new DataInputStream(new ByteArrayInputStream(ping.bytes()));

		assertEquals(3, frame.readShort());
		assertEquals(24, frame.readShort());
		assertEquals(1.5, frame.readDouble());
	}
}
