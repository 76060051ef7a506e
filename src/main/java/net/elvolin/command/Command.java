package net.elvolin.command;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.elvolin.Game;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

import org.json.JSONException;

/**
 * Base of every command the {@link Interpreter} registers. A command is one unit of the
 * client-server protocol: it reads a client request through {@link #handle(CommandRequest)} and
 * answers with frames built by {@link #initializeResponse()}.
 * <p>
 * A server-to-client frame is a short opCode, a short length (the command's
 * {@link #getCommandLength()}, informational only: the websocket frame delimits the message),
 * then the payload.
 */
public abstract class Command {
	/**
	 * Assigned at registration; getOpCode() reads 0 until then.
	 */
	private int opCode;

	private Interpreter interpreter;

	public abstract String getCommandId();

	public abstract String getName();

	public abstract String getDescription();

	public abstract int getCommandLength();

	public abstract boolean hasClientSide();

	public abstract void handle(CommandRequest request) throws IOException;

	/**
	 * Nanoseconds the game loop waits for this command; -1 waits with no limit.
	 */
	public long getCommandCompletionThreshold() {
		// Nanoseconds. Override to change the wait; ShutdownCommand returns -1 so its run is never
		// cut short.
		return Game.COMMAND_COMPLETE_THRESHOLD;
	}

	public int getOpCode() {
		return opCode;
	}

	public void setOpCode(int opCode) {
		this.opCode = opCode;
	}

	public Interpreter getInterpreter() {
		return interpreter;
	}

	public void setInterpreter(Interpreter interpreter) {
		this.interpreter = interpreter;
	}

	@Override
	public String toString() {
		return getCommandId();
	}

	/**
	 * A payload buffer with no header.
	 */
	public static Response initializeInternalResponse() {
		return new Response();
	}

	/**
	 * A frame whose header, opCode then length, is already written.
	 */
	public static Response initializeResponse(short opCode, short length) {
		Response response = new Response();

		try {
			// writeShort keeps the low 16 bits, so an opCode or a length above 65535 wraps in the
			// header.
			response.out.writeShort(opCode);
			response.out.writeShort(length);
		} catch (IOException e) {}

		return response;
	}

	public Response initializeResponse() {
		// Subclasses that return the length of a buffer they fill must fill it before calling
		// this, because the length is read here.
		return initializeResponse((short)getOpCode(), (short)getCommandLength());
	}

	/**
	 * The bytes writeUTF produces for s: a two byte length, then s in modified UTF-8.
	 */
	public static int lengthOfString(String s) {
		// The two byte length prefix. For "ab" the total is 2 + 1 + 1 = 4. A null s throws
		// NullPointerException.
		int length = 2;

		for (int i = 0; i < s.length(); i++) {
			length += EnhancedDataOutputStream.lengthOfChar(s.charAt(i));
		}

		return length;
	}

	/**
	 * A CORE.COMMAND.ERROR frame carrying the message.
	 */
	public byte[] getErrorResponse(String message) {
		// Falls back to the global interpreter when setInterpreter was never called on this
		// command.
		Response response = initializeResponse((short)interpreterFor(this).getOpCodeForCommand("CORE.COMMAND.ERROR"), (short)lengthOfString(message));

		try {
			response.out.writeUTF(message);
		} catch (IOException e) {}

		return response.bytes();
	}

	/**
	 * Sends one line to a player's console as a CORE.COMMAND.LOG.CONSOLE frame: the message, its
	 * CSS colour and the channel ("" for the general one). Nothing is sent when the player is
	 * offline or the command is not registered.
	 */
	public static void logToClient(String message, String color, String channel, PlayerCharacter pc) throws IOException {
		// Negative when CORE.COMMAND.LOG.CONSOLE is not registered, which the check below treats
		// as "send nothing".
		int opCode = State.instance().getInterpreter().getOpCodeForCommand("CORE.COMMAND.LOG.CONSOLE");

		if (opCode < 0 || pc == null || pc.getAccount() == null || pc.getAccount().getConnection() == null) {
			return;
		}

		// lengthOfString fails on null, so a missing channel is sent as "".
		String ch = channel == null ? "" : channel;

		Response response = initializeResponse((short)opCode, (short)(lengthOfString(message)+lengthOfString(color)+lengthOfString(ch)));

		response.out.writeUTF(message);
		response.out.writeUTF(color);
		response.out.writeUTF(ch);

		// Sends the whole frame, header and payload.
		pc.getAccount().getConnection().sendMessage(response.bytes(), 0, response.length());
	}

	/**
	 * logToClient for every active character.
	 */
	public static void logToClients(String message, String color, String channel) throws IOException {
		List characters = State.instance().listActiveCharacters();

		// The whole loop holds the list's lock, so anything else that locks the list waits until
		// every client has been sent the line.
		synchronized (characters) {
			for (Object pc : characters) {
				// Every element must be a PlayerCharacter, or the cast throws. An IOException from
				// one client stops the loop for the clients after it.
				logToClient(message, color, channel, (PlayerCharacter)pc);
			}
		}
	}

	/**
	 * True when a placeable that is not ephemeral is grounded on the tile.
	 */
	public static boolean violatesPlaceable(Point p, Instance instance) throws JSONException {
		// Out-of-world points are wrapped first, so both the chunk lookup and the equals check use
		// the in-world tile.
		Point tile = FastMath.wrap(p, instance.getTerrain().getSize());

		for (Long ref : (Set<Long>)instance.getTerrain().getChunkForCoord(tile.getX(), tile.getY()).getPlaceableRefs()) {
			// A ref with no cache entry gives null and is skipped.
			PlaceableItemInstance placeable = instance.getPlaceableItemCache().getPlaceableItemReference(ref);

			if (placeable != null && !placeable.isEphemeral() && placeable.getGroundedLocation().equals(tile)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * An actor can act when it exists and is not dead (playing dead counts as dead).
	 */
	public boolean canPerformAction(Character actor) {
		return actor != null && !actor.isDead();
	}

	/**
	 * A dead target cannot be acted on; a missing one is left to the caller.
	 */
	public boolean canPerformActionOn(Character target) {
		return target == null || !target.isDead();
	}

	/**
	 * True when b lies within range tiles of a, measured around the world edge.
	 */
	public boolean inRange(int range, Point a, Point b, int worldSize) {
		// Squared distances avoid a square root. With range 3, an offset of (2,2) gives 8 <= 9 and
		// is in range, while (3,1) gives 10 and is not. range * range overflows int above 46340.
		return FastMath.distanceSquared(a, b, worldSize) <= range * range;
	}

	private static Interpreter interpreterFor(Command command) {
		// A command that was never registered still resolves opCodes through the global
		// interpreter.
		return command.interpreter != null ? command.interpreter : State.instance().getInterpreter();
	}

	/**
	 * A growing byte buffer; bytes() is a snapshot of everything written so far.
	 */
	public static class Response {
		/**
		 * bytes() casts out, so out must stay the ObjectToByteArray created here.
		 */
		public EnhancedDataOutputStream out = new ObjectToByteArray();

		public byte[] bytes() {
			return ((ObjectToByteArray)out).toBytes();
		}

		public int length() {
			// Builds the full byte array just to measure it.
			return bytes().length;
		}
	}
}
