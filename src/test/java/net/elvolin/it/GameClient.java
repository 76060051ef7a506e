package net.elvolin.it;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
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
	/**
	 * The only opcodes known before login; every other comes from the table in the login answer.
	 */
	public static final int ERROR = 0, GET_SERVER_STATUS = 1, CONNECT_TO_SERVER = 2;

	public final Map<String, Integer> opCodes = new HashMap<>();
	public final Map<String, String> resources = new HashMap<>();
	/** The account's debug level and the world's message of the day, from the login answer. */
	public int debugLevel;
	public String motd;

	/** The whole login answer frame (definitions and all), once logged in. */
	public byte[] bootstrap;

	/** Resource hashes learned per server port, offered again by later logins (a new server on the port forgets them). */
	static final Map<Integer, Map<String, String>> CACHE = new ConcurrentHashMap<>();

	/** The appearance of the default world's template (sprite HUMAN.MALE, its one blank layer). */
	public static final String DEFAULT_APPEARANCE = "{\"spriteDef\":\"HUMAN.MALE\",\"layers\":{\"body\":{\"index\":0}}}";

	/** The account's characters from the last login answer; null when it could not be read. */
	public List<CharacterData> characters;

	/** Tiles per side of a terrain chunk, from the tileset info of the last login answer. */
	public int chunkSize;

	/** The account's editing location from the last login answer. */
	public int editX, editY;

	/** The account's macros (JSON) from the last login answer; null when it could not be read. */
	public List<JSONObject> macros;

	private final int port;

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
			// Server frames start with an unsigned short opcode, then a short length that is
			// skipped, leaving in at the payload.
			opCode = in.readUnsignedShort();
			in.readShort();
		}
	}

	public GameClient(int port) {
		this.port = port;

		ByteArrayOutputStream partial = new ByteArrayOutputStream();

		socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
				// A message may arrive in parts. The bytes are copied out and joined until the
				// last part, because the buffer is not kept.
				byte[] bytes = new byte[data.remaining()];

				data.get(bytes);
				partial.write(bytes, 0, bytes.length);

				if (last) {
					frames.add(partial.toByteArray());
					partial.reset();
				}

				// Asks for the next message; without it no further message is delivered.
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
				// An error counts as closed too, so awaitClosed does not wait out its time.
				closed.countDown();
			}
		}).join();
	}

	public void send(int opCode, Payload payload) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		EnhancedDataOutputStream out = new EnhancedDataOutputStream(bytes);

		// Client frames carry no length after the opcode.
		out.writeShort(opCode);
		payload.write(out);
		out.flush();

		// Sent as one whole message; join blocks until it is out.
		socket.sendBinary(ByteBuffer.wrap(bytes.toByteArray()), true).join();
	}

	public void send(String commandId, Payload payload) throws IOException {
		send(opCode(commandId), payload);
	}

	public int opCode(String commandId) {
		Integer opCode = opCodes.get(commandId);

		if (opCode == null) {
			// Before login the table is empty, so every named command fails here.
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

		// Each poll waits at least 1 ms, never zero or less. Frames of other opcodes are
		// discarded, unlike in take, and the loop ends when a poll comes back empty.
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
			// Frames of other commands are discarded here as well.
			if (frame.opCode == opCode(commandId)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Logs in and learns the opcode table; returns null on success, otherwise the error the
	 * server sent. Like the game's client it offers the resource hashes it cached from earlier
	 * logins to the same server (all but "commands", so the opcode table always comes); the
	 * server then leaves those sections out, and the answer can be read through to the account's
	 * characters, which fill {@link #characters}. The tileset info (chunk size) comes every time.
	 */
	public String login(String user, String password, boolean offlineClient, String serverPassword) throws Exception {
		// A copy of this port's cached hashes; empty on the first login.
		JSONObject cached = new JSONObject(CACHE.getOrDefault(port, Map.of()));

		// Never offering these means the opcode table and the tileset info (chunkSize) are sent on
		// every login.
		cached.remove("commands");
		cached.remove("tileSetDef");

		send(CONNECT_TO_SERVER, out -> {
			out.writeUTF(user);
			out.writeUTF(password);
			out.writeUTF(cached.toString());
			out.writeUTF("test client");
			out.writeBoolean(offlineClient);
			out.writeBoolean(serverPassword != null);

			if (serverPassword != null) {
				out.writeUTF(serverPassword);
			}
		});

		String error = null;

		// An ERROR frame may come before a refusing answer. The last error read is returned, or
		// "refused" when none came. Each frame is awaited for up to 30 s.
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

	/**
	 * Reads the login answer: up to and including the opcode table, then on through the account's
	 * characters unless a section this client cannot read (quests, items, ...) comes first.
	 */
	private void readBootstrap(EnhancedDataInputStream in) throws IOException {
		if (in.readBoolean()) {
			in.readUTF();
		}

		in.readBoolean();
		in.readShort();
		in.readUTF();

		for (int i = in.readByte(); i > 0; i--) {
			in.readUTF();
			in.readUTF();
			in.readUTF();
		}

		in.readShort();
		editX = in.readShort();
		editY = in.readShort();
		in.readByte();
		debugLevel = in.readByte();
		in.readLargeUTF();
		in.readLargeUTF();

		Map<String, String> sent = new HashMap<>();

		// The count is an unsigned byte: 0 to 255 sections sent this time.
		for (int i = in.readUnsignedByte(); i > 0; i--) {
			sent.put(in.readUTF(), in.readUTF());
		}

		resources.putAll(sent);
		// Only the sections sent are recorded, for this client and in the per-port cache that
		// later logins offer.
		CACHE.computeIfAbsent(port, p -> new HashMap<>()).putAll(sent);

		in.readUTF();

		// Each optional section is present only when its hash was sent, so every read below
		// depends on sent and must keep this order.
		if (sent.containsKey("tileSetDef")) {
			chunkSize = new JSONObject(in.readUTF()).getInt("chunkSize");
		}

		// The flag is read either way. The politics text follows only when the flag is true and
		// the section was sent.
		if (in.readBoolean() && sent.containsKey("politics")) {
			in.readLargeUTF();
		}

		if (sent.containsKey("settlements")) {
			in.readLargeUTF();
		}

		if (sent.containsKey("spellSchools")) {
			in.readUTF();
		}

		if (sent.containsKey("deities")) {
			in.readUTF();
		}

		for (int i = in.readShort(); i > 0; i--) {
			int opCode = in.readUnsignedShort();

			opCodes.put(in.readUTF(), opCode);
			in.readUTF();
		}

		// Cleared first, so an answer left partly read leaves them null rather than holding the
		// previous login's values.
		characters = null;
		macros = null;

		motd = in.readUTF();
		in.readUTF();

		if (sent.containsKey("characterStats")) {
			in.readLargeUTF();
		}

		in.readUTF();
		in.readUTF();
		in.readDouble();
		in.readDouble();

		for (String key : new String[] {"craftingDisciplines", "achievementCategories", "advancementCategories"}) {
			if (sent.containsKey(key)) {
				skipStrings(in);
			}
		}

		if (sent.containsKey("metrics")) {
			in.readLargeUTF();
		}

		if (sent.containsKey("advancements")) {
			skipStrings(in);
		}

		// This client cannot read these sections. Returning here leaves characters and macros
		// null.
		if (sent.containsKey("quests") || sent.containsKey("dialogue")) {
			return;
		}

		if (sent.containsKey("parameterFilters")) {
			skipStrings(in);
		}

		if (sent.containsKey("manifest")) {
			for (int i = in.readShort(); i > 0; i--) {
				in.readUTF();

				for (int j = in.readShort(); j > 0; j--) {
					in.readUTF();
					in.readUTF();
				}
			}
		}

		in.readUTF();

		// Any of these sections ends the read the same way, with characters and macros null.
		for (String key : new String[] {"items", "vendors", "recipes", "modifiers", "achievements", "npcs"}) {
			if (sent.containsKey(key)) {
				return;
			}
		}

		List<CharacterData> list = new ArrayList<>();

		for (int i = in.readByte(); i > 0; i--) {
			list.add(new CharacterData(in));
		}

		characters = list;
		macros = new ArrayList<>();

		for (int i = in.readShort(); i > 0; i--) {
			macros.add(new JSONObject(in.readUTF()));
		}
	}

	private static void skipStrings(EnhancedDataInputStream in) throws IOException {
		for (int i = in.readShort(); i > 0; i--) {
			in.readUTF();
		}
	}

	/** Sends a PLAYER.CHARACTER.MANAGEMENT request and returns its answer, read past the mode byte. */
	public Frame manageCharacters(int mode, Payload payload) throws Exception {
		send("CORE.COMMAND.PLAYER.CHARACTER.MANAGEMENT", out -> {
			out.writeByte(mode);
			payload.write(out);
		});

		Frame frame = await("CORE.COMMAND.PLAYER.CHARACTER.MANAGEMENT");

		// The answer echoes the mode. Another mode means the frame belongs to a different request.
		if (frame.in.readByte() != mode) {
			throw new AssertionError("character management answered another mode");
		}

		return frame;
	}

	/** The world's character templates (management mode 0). */
	public List<CharacterData> templates() throws Exception {
		Frame frame = manageCharacters(0, out -> {});
		List<CharacterData> templates = new ArrayList<>();

		for (int i = frame.in.readShort(); i > 0; i--) {
			templates.add(new CharacterData(frame.in));
		}

		return templates;
	}

	/**
	 * Creates a character from a template (management mode 2); returns null on success, otherwise
	 * the server's reason.
	 */
	public String createCharacter(int template, String name, String appearance) throws Exception {
		Frame frame = manageCharacters(2, out -> {
			out.writeShort(template);
			out.writeUTF(name);
			out.writeUTF(appearance);
		});

		if (!frame.in.readBoolean()) {
			return frame.in.readUTF();
		}

		// Success needs both the true flag and a following 1.
		return frame.in.readByte() == 1 ? null : "not created";
	}

	/** Creates a character from the default world's template. */
	public String createCharacter(String name) throws Exception {
		return createCharacter(0, name, DEFAULT_APPEARANCE);
	}

	/** Deletes one of the account's characters (management mode 3); true when the server did. */
	public boolean deleteCharacter(String name) throws Exception {
		return manageCharacters(3, out -> out.writeUTF(name)).in.readBoolean();
	}

	/**
	 * Puts one of the account's characters into the world: LOAD.CHARACTER with a 32x20 tile
	 * screen. Returns the answer at the start of its payload.
	 */
	public Frame loadCharacter(String name) throws Exception {
		send("CORE.COMMAND.LOAD.CHARACTER", out -> {
			out.writeUTF(name);
			// Screen size in tiles: 32 wide, 20 high.
			out.writeByte(32);
			out.writeByte(20);
		});

		return await("CORE.COMMAND.LOAD.CHARACTER");
	}

	/**
	 * loadCharacter, then the answer read past the instance (definition, terrain chunks, NPCs),
	 * the other players, the instance id and the editing location, up to the character itself.
	 */
	public CharacterData enterWorld(String name) throws Exception {
		EnhancedDataInputStream in = loadCharacter(name).in;

		in.readUTF();
		in.readUTF();
		in.readShort();

		readChunks(in);

		for (int i = in.readShort(); i > 0; i--) {
			new CharacterData(in, true);
		}

		for (int i = in.readShort(); i > 0; i--) {
			new CharacterData(in);
		}

		in.readDouble();
		in.readShort();
		in.readShort();

		return new CharacterData(in);
	}

	/**
	 * Reads terrain chunks as the server sends them (a short count, then the chunk blobs) and
	 * returns their ids. Chunks holding placeables are not read: their layout depends on the item
	 * definitions.
	 */
	public List<Integer> readChunks(EnhancedDataInputStream in) throws IOException {
		List<Integer> ids = new ArrayList<>();

		for (int chunks = in.readShort(); chunks > 0; chunks--) {
			ids.add(in.readInt());

			// Each tile holds 5 fixed bytes, then two lists of shorts, each led by an unsigned
			// byte count. Counts 2 and 1 make 5 + 1 + 4 + 1 + 2 = 13 bytes. chunkSize comes from
			// login; at 0 no tile is read.
			for (int tile = chunkSize * chunkSize; tile > 0; tile--) {
				in.skipBytes(2 + 1 + 1 + 1);
				in.skipBytes(in.readUnsignedByte() * 2);
				in.skipBytes(in.readUnsignedByte() * 2);
			}

			// The trailing short counts placeables; anything but 0 stops the read.
			if (in.readShort() != 0) {
				throw new AssertionError("chunk " + ids.get(ids.size() - 1) + " holds placeables, which readChunks does not read");
			}
		}

		return ids;
	}

	/**
	 * A PING round trip: the game loop runs requests in order, so on return the server has handled
	 * every request sent before.
	 */
	public void sync() throws Exception {
		// await drops every other frame up to the PING answer, apart from frames take has already
		// kept.
		send("CORE.COMMAND.PING", out -> out.writeDouble(0));
		await("CORE.COMMAND.PING");
	}

	/** Frames read past by {@link #take}, oldest first. */
	private final List<Frame> kept = new ArrayList<>();

	/**
	 * The next frame of the command, from the frames earlier takes read past or from the socket;
	 * frames of other commands are kept for later takes. Fails after ten seconds.
	 */
	public Frame take(String commandId) throws Exception {
		Frame frame = take(commandId, 10000);

		if (frame == null) {
			throw new AssertionError("no " + commandId + " frame within 10000 ms");
		}

		return frame;
	}

	/** As {@link #take(String)}, but null when no such frame comes within the time. */
	public Frame take(String commandId, long millis) throws Exception {
		int opCode = opCode(commandId);

		// Kept frames are served first, oldest first. Returning right after remove ends the loop,
		// so the list is never iterated after the change.
		for (Frame frame : kept) {
			if (frame.opCode == opCode) {
				kept.remove(frame);
				return frame;
			}
		}

		long end = System.currentTimeMillis() + millis;

		// Checking the time first means millis 0 reads nothing from the socket. Frames of other
		// commands are kept in arrival order.
		for (Frame frame; System.currentTimeMillis() < end && (frame = next(Math.max(1, end - System.currentTimeMillis()))) != null; ) {
			if (frame.opCode == opCode) {
				return frame;
			}

			kept.add(frame);
		}

		return null;
	}

	/** Drops the frames kept by {@link #take}. */
	public void forget() {
		kept.clear();
	}

	/** Takes the active character out of the world (PLAYER.DISCONNECT). */
	public void leaveWorld(String account, String character) throws Exception {
		send("CORE.COMMAND.PLAYER.DISCONNECT", out -> {
			out.writeUTF(account);
			out.writeUTF(character);
		});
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
		// Nothing to send once output is closed.
		if (socket.isOutputClosed()) {
			return;
		}

		try {
			socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		} catch (CompletionException e) {
			// the server closed it first
		}
	}
}
