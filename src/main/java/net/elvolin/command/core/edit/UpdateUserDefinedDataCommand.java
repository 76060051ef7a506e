/*
 * Replaces a placeable item's whole user-defined data with JSON from a GM request. It then re-runs
 * the item's update action and loot consumer init, and sends the item id with the new data to
 * players in the instance who see the item on the minimap. handle only defers to the parent class,
 * so all the work happens in handleAsGm.
 */
package net.elvolin.command.core.edit;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONObject;

public class UpdateUserDefinedDataCommand extends GmOnlyCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.UPDATE.USER.DEFINED.DATA";
	}

	@Override
	public String getName() {
		return "Update User Defined Data";
	}

	@Override
	public String getDescription() {
		return "Updates the user defined data for a given placeable item.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandRequest commandRequest) throws IOException {	
		super.handle(commandRequest);
	}

	@Override
	public void handleAsGm(CommandRequest commandRequest) {
		try {
			// The id is read as a double and cast to long, followed by the JSON as a large UTF
			// string; the client must write them in that order.
			long placeableId = (long) commandRequest.getData().readDouble();
			
			PlaceableItemInstance placeableItem = 
					State.instance().getWorld().getInstance(
						commandRequest.getOrigin().getAccount().getActiveCharacter().getInstanceId()
					).getPlaceableItemCache().getPlaceableItemReference(placeableId);
			
			// Invalid JSON throws here, before the item is changed, and the outer catch swallows
			// it.
			JSONObject updatedUserDefinedData = new JSONObject(commandRequest.getData().readLargeUTF());
			
			List<PlayerCharacter> characters = State.instance().listActiveCharactersInInstance(placeableItem.getInstanceId());
			
			// Replaces the data outright rather than merging keys into the existing object.
			placeableItem.setUserDefinedData(updatedUserDefinedData);
			
			// Runs after the new data is set, so an init that reads the item sees the replaced
			// data; either hook may be absent.
			if(placeableItem.getUpdateAction()!=null) {
				placeableItem.getUpdateAction().init(placeableItem);
			}
			
			if(placeableItem.getLootConsumer()!=null) {
				placeableItem.getLootConsumer().init(placeableItem);
			}
			
			Response res = null;

			iRes = initializeInternalResponse();
				
			iRes.out.writeDouble(placeableItem.getItemInstanceId());
			iRes.out.writeLargeUTF(updatedUserDefinedData.toString());

			res = initializeResponse();
			res.out.write(iRes.bytes());

			// Only characters in the item's instance whose account's active character sees the
			// item on the minimap are sent the update.
			for (PlayerCharacter otherCharacter : characters) {
				if (otherCharacter.getAccount().getActiveCharacter().isPlaceableVisibleOnMinimap(
						placeableItem.getItemInstanceId())) {
					otherCharacter.getAccount().getConnection().sendMessage(res.bytes(), 0, res.length());
				}
			}
		} catch (Exception ex) {
		}
	}
	
	@Override
	public boolean hasClientSide() {
		return true;
	}
}
