package net.elvolin.command.core;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import net.elvolin.command.CommandRequest;
import net.elvolin.command.Interpreter;
import net.elvolin.command.SafeConnection;
import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.state.Account;
import net.elvolin.state.State;

import org.eclipse.jetty.websocket.WebSocket;

/**
 * One client's websocket. Each binary frame the client sends is a short opCode followed by the
 * command's payload; it is queued on the game loop as a {@link CommandRequest}.
 */
public class CommandWebSocket implements WebSocket.OnBinaryMessage {
	private final Interpreter interpreter;

	private final String clientIp;

	/**
	 * A placeholder until onOpen, so sends and account lookups before the socket opens never meet
	 * a null.
	 */
	private SafeConnection connection = new SafeConnection(null);

	private Account account;

	public CommandWebSocket(Interpreter interpreter, String clientIp) {
		this.interpreter = interpreter;
		this.clientIp = clientIp;
	}

	@Override
	public void onOpen(Connection connection) {
		this.connection = new SafeConnection(connection);
	}

	@Override
	public void onMessage(byte[] data, int offset, int length) {
		// Frames too short to hold an opCode are dropped without a reply.
		if (length < 2) {
			return;
		}

		// Unsigned big-endian, matching writeShort: the bytes 0x01 0x02 give opCode 258.
		int opCode = ((data[offset] & 0xFF) << 8) | (data[offset+1] & 0xFF);

		// Jetty reuses the frame buffer once this returns, and the request runs later, so the
		// payload is copied.
		byte[] payload = Arrays.copyOfRange(data, offset+2, offset+length);

		State.instance().getGame().addIncomingRequest(
			new CommandRequest(this, new EnhancedDataInputStream(new ByteArrayInputStream(payload)), opCode, payload.length)
		);
	}

	/**
	 * Logs the account out, unless a newer session has taken it over.
	 */
	@Override
	public void onClose(int closeCode, String message) {
		// Looked up by this socket's connection, so an account that has moved to a newer
		// connection is not found and stays logged in.
		Account active = State.instance().findActiveAccount(connection);

		if (active != null) {
			State.instance().clientDisconnected(active);
		}
	}

	public WebSocket.Connection getConnection() {
		return connection;
	}

	public void sendMessage(byte[] bytes) {
		// Always sends the whole array.
		connection.sendMessage(bytes, 0, bytes.length);
	}

	public Interpreter getInterpreter() {
		return interpreter;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String toString() {
		return clientIp;
	}
}
