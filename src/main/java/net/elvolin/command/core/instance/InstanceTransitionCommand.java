package net.elvolin.command.core.instance;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.world.instance.Instance;

/**
 * Moves a player character into another instance, at a location there (queued by WarpCommand and
 * by InstanceTriggerCompletionCommand). Properties: "character", or "account" for an account in
 * an editing mode, whose active character moves and whose editing location follows; "instance";
 * "location".
 * <p>
 * The mover is sent the new instance as LOAD.CHARACTER sends it: the instance (Instance.toBytes),
 * a short count and the other players there (mask 65905), the instance id as a double, and the
 * location as two shorts. The players left behind and those already there are told through
 * PLAYER.INSTANCE.PRESENCE.CHANGE (mode 0 and mode 1).
 */
public class InstanceTransitionCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.INSTANCE.TRANSITION";
	}

	@Override
	public String getName() {
		return "Instance Transition";
	}

	@Override
	public String getDescription() {
		return "Moves a character into another instance.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) throws IOException {
		Account         account   = properties.getAccount("account", null);
		// "character" wins when it is set. The account's active character is used only when that
		// key is absent, and with neither key the next lines throw.
		PlayerCharacter character = properties.getCharacter("character", account != null ? account.getActiveCharacter() : null);
		Instance        instance  = properties.getInstance("instance");
		Point           location  = new Point(properties.getPoint("location"));
		// Read before setInstanceId overwrites it; the presence change for the old instance needs
		// it.
		long            left      = character.getInstanceId();
		
		// Pending paths and directional movement are stopped so none of them carries on in the new
		// instance.
		character.cancelPath();
		character.getDirectionalMovement().cancelAllDirectionalMovement();
		
		character.setInstanceId(instance.getInstanceId());
		character.setLocation(location);
		
		// Keeps an editing account's view on the character after the move.
		if(account != null) {
			account.setEditingLocation(location);
		}
		
		// Both requests are queued and run after this handler returns. When left equals the new
		// instance, that instance gets mode 0 and then mode 1.
		tellPresence(character, left, 0);
		tellPresence(character, instance.getInstanceId(), 1);
		
		iRes = initializeInternalResponse();
		
		// Must come first, since the client reads the instance before the player list.
		iRes.out.write(instance.toBytes(character.getAccount()));
		
		List<PlayerCharacter> others = State.instance().listActiveCharactersInInstance(instance.getInstanceId());
		
		// The mover is already in the new instance, so it is dropped from the list to avoid
		// appearing as one of the other players.
		others.remove(character);
		
		// This count must match the number of records written in the loop below.
		iRes.out.writeShort(others.size());
		
		for(PlayerCharacter other : others) {
			// The mask must stay the same as the one LOAD.CHARACTER uses, since the client reads
			// both alike.
			iRes.out.write(CharacterSerializer.playerCharacterToBytes(other, 65905));
		}
		
		iRes.out.writeDouble(instance.getInstanceId());
		// Written as shorts, so coordinates above 32767 do not round-trip.
		iRes.out.writeShort(location.getX());
		iRes.out.writeShort(location.getY());
		
		Response res = initializeResponse();
		
		res.out.write(iRes.bytes());
		
		character.getAccount().getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
		
		// Recorded after the frame is sent, with the instance id and the new location.
		character.getMetricsManager().handleMetricUpdate("CORE.METRIC.GENERAL.PLAYER.INSTANCE.TRANSITION",
				new org.json.JSONObject().put("location", new Location(instance.getInstanceId(), location).toJSONObject()));
	}
	
	private static void tellPresence(PlayerCharacter character, long instance, int mode) {
		CommandProperties properties = new CommandProperties();
		
		properties.setCharacter("character", character);
		properties.setLong("instance", instance);
		properties.setInt("mode", mode);
		
		State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.INSTANCE.PRESENCE.CHANGE", properties);
	}

	@Override
	public void handle(CommandRequest request) {
	}
}
