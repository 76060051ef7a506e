package net.elvolin.command.core.arc;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

/**
 * Tells every active character in a placeable's instance that the item's arc power toggled.
 * PlaceableItemInstance.setPowered queues it with the item under "placeable" once the new value is
 * stored. Payload: the item id as a double, whether it is now powered, then whatever its arc
 * handler writes in powerToggledClientUpdate.
 */
public class ArcTogglePowerCommand extends Command implements IServerInvokedCommand {
	/**
	 * Kept in a field so getCommandLength can report it; each handle call overwrites it.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.ARC.TOGGLE.POWER";
	}

	@Override
	public String getName() {
		return "Arc Toggle Power";
	}

	@Override
	public String getDescription() {
		return "Alerts clients that a placeable item's arc power toggled.";
	}

	@Override
	public int getCommandLength() {
		// Throws NullPointerException if called before the first handle.
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) throws IOException {
		PlaceableItemInstance item = properties.getPlaceableItemInstance("placeable");

		// Filled before initializeResponse(), whose header reads this buffer's length.
		iRes = initializeInternalResponse();

		iRes.out.writeDouble(item.getItemInstanceId());
		iRes.out.writeBoolean(item.isPowered());

		// Items without an arc handler send only the id and the powered flag.
		if(item.getArcHandler() != null) {
			item.getArcHandler().powerToggledClientUpdate(iRes.out);
		}

		Response res = initializeResponse();

		res.out.write(iRes.bytes());

		for(PlayerCharacter character : State.instance().listActiveCharactersInInstance(item.getInstanceId())) {
			// Every player in the instance gets the same frame.
			character.getAccount().getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
		}
	}

	@Override
	public void handle(CommandRequest request) {}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
