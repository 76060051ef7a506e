package net.elvolin.it;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.io.EnhancedDataOutputStream;

import org.json.JSONObject;

/**
 * A websocket client that speaks the server's binary frames: a short opCode, then the payload
 * (server frames also carry a short length after the opCode). Opcodes beyond the three fixed
 * ones are learned from the table the login answer carries.
 */
public class GameClient implements AutoCloseable {
	public static final int ERROR = 0, GET_SERVER_STATUS = 1, CONNECT_TO_SERVER = 2;

	public final Map<String, Integer> opCodes = new HashMap<>();
	public final Map<String, String> resources = new HashMap<>();
	/** The account's debug level and the world's message of the day, from the login answer. */
	public int debugLevel;
	public String motd;

	/** The whole login answer frame (definitions and all), once logged in. */
	public byte[] bootstrap;

	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
	private final CountDownLatch closed = new CountDownLatch(1);
	private final WebSocket socket;

	public interface Payload {
		void write(EnhancedDataOutputStream out) throws IOException;
	}

	/** One server frame, read past its header. */
	public static class Frame {
		public final int opCode;
		public final EnhancedDataInputStream in;
		public final byte[] bytes;

		Frame(byte[] bytes) throws IOException {
			this.bytes = bytes;
			in = new EnhancedDataInputStream(new ByteArrayInputStream(bytes));
			opCode = in.readUnsignedShort();
			in.readShort();
		}
	}

	public GameClient(int port) {
		ByteArrayOutputStream partial = new ByteArrayOutputStream();

		socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
				byte[] bytes = new byte[data.remaining()];

				data.get(bytes);
				partial.write(bytes, 0, bytes.length);

				if (last) {
					frames.add(partial.toByteArray());
					partial.reset();
				}

				webSocket.request(1);
				return null;
			}

			@Override
			public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
				closed.countDown();
				return null;
			}

			@Override
			public void onError(WebSocket webSocket, Throwable error) {
				closed.countDown();
			}
		}).join();
	}

	public void send(int opCode, Payload payload) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		EnhancedDataOutputStream out = new EnhancedDataOutputStream(bytes);

		out.writeShort(opCode);
		payload.write(out);
		out.flush();

		socket.sendBinary(ByteBuffer.wrap(bytes.toByteArray()), true).join();
	}

	public void send(String commandId, Payload payload) throws IOException {
		send(opCode(commandId), payload);
	}

	public int opCode(String commandId) {
		Integer opCode = opCodes.get(commandId);

		if (opCode == null) {
			throw new AssertionError(commandId + " is not in the opcode table " + opCodes.keySet());
		}

		return opCode;
	}

	public Frame next(long millis) throws Exception {
		byte[] bytes = frames.poll(millis, TimeUnit.MILLISECONDS);

		return bytes == null ? null : new Frame(bytes);
	}

	/** The next frame of the command, skipping others; fails after the timeout. */
	public Frame await(int opCode, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;

		for (Frame frame; (frame = next(Math.max(1, end - System.currentTimeMillis()))) != null; ) {
			if (frame.opCode == opCode) {
				return frame;
			}
		}

		throw new AssertionError("no frame with opcode " + opCode + " within " + millis + " ms");
	}

	public Frame await(String commandId) throws Exception {
		return await(opCode(commandId), 10000);
	}

	/** True when no frame of the command arrives within the time. */
	public boolean quiet(String commandId, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;

		for (Frame frame; (frame = next(Math.max(1, end - System.currentTimeMillis()))) != null; ) {
			if (frame.opCode == opCode(commandId)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Logs in and learns the opcode table; returns null on success, otherwise the error the
	 * server sent.
	 */
	public String login(String user, String password, boolean offlineClient, String serverPassword) throws Exception {
		send(CONNECT_TO_SERVER, out -> {
			out.writeUTF(user);
			out.writeUTF(password);
			out.writeUTF("{}");
			out.writeUTF("test client");
			out.writeBoolean(offlineClient);
			out.writeBoolean(serverPassword != null);

			if (serverPassword != null) {
				out.writeUTF(serverPassword);
			}
		});

		String error = null;

		for (Frame frame; (frame = next(30000)) != null; ) {
			if (frame.opCode == ERROR) {
				error = frame.in.readUTF();
			} else if (frame.opCode == CONNECT_TO_SERVER) {
				if (!frame.in.readBoolean()) {
					return error == null ? "refused" : error;
				}

				bootstrap = frame.bytes;
				readBootstrap(frame.in);
				return null;
			}
		}

		throw new AssertionError("no login answer");
	}

	public String login(String user) throws Exception {
		return login(user, "secret", false, null);
	}

	/** Reads the login answer up to and including the opcode table. */
	private void readBootstrap(EnhancedDataInputStream in) throws IOException {
		if (in.readBoolean()) {
			in.readUTF();
		}

		in.readBoolean();
		in.readShort();
		in.readUTF();
		in.readByte();
		in.readUTF();
		in.readUTF();
		in.readUTF();
		in.readShort();
		in.readShort();
		in.readShort();
		in.readByte();
		debugLevel = in.readByte();
		in.readLargeUTF();
		in.readLargeUTF();

		for (int i = in.readUnsignedByte(); i > 0; i--) {
			resources.put(in.readUTF(), in.readUTF());
		}

		in.readUTF();
		in.readUTF();

		if (in.readBoolean()) {
			in.readLargeUTF();
		}

		in.readLargeUTF();
		in.readUTF();
		in.readUTF();

		for (int i = in.readShort(); i > 0; i--) {
			int opCode = in.readUnsignedShort();

			opCodes.put(in.readUTF(), opCode);
			in.readUTF();
		}

		motd = in.readUTF();
	}

	/** Sends a console line, e.g. "/save", as CORE.COMMAND.CONSOLE. */
	public void console(String line) throws IOException {
		send("CORE.COMMAND.CONSOLE", out -> out.writeUTF(line));
	}

	/** True when the server closes this connection within the time. */
	public boolean awaitClosed(long millis) throws InterruptedException {
		return closed.await(millis, TimeUnit.MILLISECONDS);
	}

	public JSONObject json(String text) {
		return new JSONObject(text);
	}

	@Override
	public void close() {
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}
}
