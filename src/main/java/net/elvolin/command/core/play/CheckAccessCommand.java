/*
 * Tells the client whether the active character may use a placeable item. It reads the item id,
 * sent as a double and cast to long, and looks the item up in the cache of the character's world
 * instance. It writes the canAccess result into an internal response, copies that into the outer
 * response and sends it on the account's connection.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

public class CheckAccessCommand extends Command {

	/**
	 * Holds the last internal response, whose length getCommandLength reports, so it stays null
	 * until handle has run once.
	 */
	protected Command.Response iRes;

	@Override
	public String getCommandId() { return "CORE.COMMAND.CHECK.ACCESS"; }

	@Override
	public String getName() { return "Check Access"; }

	@Override
	public String getDescription() { return "Verifies that player can access a placeable item."; }

	@Override
	public boolean hasClientSide() { return true; }

	@Override
	public int getCommandLength() { return iRes.length(); }

	@Override
	public void handle(CommandRequest commandRequest) {
		try {
			PlayerCharacter   playerCharacter  = commandRequest.getOrigin().getAccount().getActiveCharacter();
			PlaceableItemInstance		item			= State.instance().getWorld().getInstance(playerCharacter.getInstanceId()).getPlaceableItemCache().getPlaceableItemReference((long)commandRequest.getData().readDouble());

			iRes = initializeInternalResponse();
			
			/* Tell the client whether the player may access the item */
			iRes.out.writeBoolean(item.canAccess(playerCharacter));

			Response res;
			(res = initializeResponse()).out.write(iRes.bytes());
			commandRequest.getOrigin().getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
		}
		catch(Throwable t) {
			// Any failure, including a null item from the cache lookup, reaches the caller
			// unwrapped and undeclared.
			throw sneakyThrow(t);
		}
	}

	/* Rethrows any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged while
		// the caller's throw compiles as a RuntimeException.
		throw (T)thrown;
	}

}
