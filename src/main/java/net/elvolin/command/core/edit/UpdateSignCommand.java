/*
 * Sets the image stored in a sign's user-defined data and pushes it to players who can see the
 * sign. Edit mode defers to the parent class, and handleAsGm applies the image without further
 * checks. Play mode requires the acting character to be the sign's placer and to hold a suitable
 * art set. Both paths read the sign id as a double and the image as a large UTF string, then call
 * applySignImage, which rebuilds the shared iRes buffer.
 */
package net.elvolin.command.core.edit;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONObject;

public class UpdateSignCommand extends GmOnlyCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.UPDATE.SIGN";
	}

	@Override
	public String getName() {
		return "Update Sign";
	}

	@Override
	public String getDescription() {
		return "Updates a sign's image.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandRequest commandRequest) throws IOException {
		// MODE_EDIT goes through the GM path in the parent class, and MODE_PLAY takes the player
		// path below; any other mode does nothing.
		if(commandRequest.getOrigin().getAccount().getGameMode() == Account.MODE_EDIT) { 
			super.handle(commandRequest);
		} else if(commandRequest.getOrigin().getAccount().getGameMode() == Account.MODE_PLAY) {
			try {
				// A character that can't act ends the request silently, before any request data is
				// read.
				if(!canPerformAction(commandRequest.getOrigin().getAccount().getActiveCharacter()))
					return;
				
				// Read order, id then image, must match how the client writes the request.
				long sign = (long) commandRequest.getData().readDouble();
				
				String image = commandRequest.getData().readLargeUTF();
				
				PlayerCharacter playerCharacter = commandRequest.getOrigin().getAccount().getActiveCharacter();
				
				PlaceableItemInstance placeableItem = 
						State.instance().getWorld().getInstance(
							commandRequest.getOrigin().getAccount().getActiveCharacter().getInstanceId()
						).getPlaceableItemCache().getPlaceableItemReference(sign);
				
				// Only the character whose name equals the placer may edit. A sign not found in
				// the cache throws here and is swallowed by the outer catch.
				if(!playerCharacter.getName().equals(placeableItem.getPlacer()))
					return;
				
				// Look for an art set among the first inventory slots
				for (int i = 0; i < 10; ++i) {
					// Slot type 2 at indices 0 to 9 are searched.
					ItemInstance itemInstance = playerCharacter.getInventoryItem(i, 2);

					// Items that fail the type, instance or range test are skipped and the search
					// continues. The first art set to pass decides the outcome by stamina.
					if (itemInstance != null &&
						"ART_SET".equals(itemInstance.getItemDef().getItemType()) &&
						playerCharacter.getInstanceId() == placeableItem.getInstanceId() &&
						State.instance().getWorld().rangeCheck(itemInstance.getItemDef().getToolDef(), playerCharacter.getLocation(), placeableItem) ) {

						if (commandRequest.getOrigin().getAccount().getActiveCharacter().getCharacterStats()
								.satisfiesStaminaRequirement(itemInstance.getItemDef(), 0, true)) {
							try {
								CommandProperties commandProperties = new CommandProperties();

								commandProperties.setCharacter("character", playerCharacter);
								commandProperties.setInt("slotType",   2);
								commandProperties.setInt("slotIndex",  i);
								// Queues a durability change of -1 on the art set's slot. Both
								// command exceptions are swallowed, so the image is still applied
								// if queuing fails.
								commandProperties.setInt("modify",    -1);
								
								State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE", commandProperties);
							} catch (CommandNotSupportedException e) {
							} catch (IsNotServerInvokedCommand e) {}

							applySignImage(placeableItem, image);
							return;
						}

						// An art set that passed but lacked stamina ends the search, so later
						// slots are never tried and nothing is sent.
						break;
					}
				}
			} catch (Exception ex) {}
		}
	}

	@Override
	public void handleAsGm(CommandRequest commandRequest) {
		try {
			long sign = (long) commandRequest.getData().readDouble();
			
			String image = commandRequest.getData().readLargeUTF();
			
			PlaceableItemInstance placeableItem = 
					State.instance().getWorld().getInstance(
						commandRequest.getOrigin().getAccount().getActiveCharacter().getInstanceId()
					).getPlaceableItemCache().getPlaceableItemReference(sign);
			
			this.applySignImage(placeableItem, image);
		} catch (Exception ex) {}
	}

	private void applySignImage(PlaceableItemInstance placeableItem, String image) throws IOException {
		List<PlayerCharacter> characters = State.instance().listActiveCharactersInInstance(placeableItem.getInstanceId());
		
		// With no existing data this object becomes the sign's data. Otherwise only the image key
		// is set and other keys stay. The broadcast always carries this object, which holds just
		// the image: stored data {"image":"a","text":"b"} becomes {"image":"new","text":"b"}, but
		// clients receive {"image":"new"}.
		JSONObject userDefinedData = new JSONObject();
		userDefinedData.put("image", image);
		
		if(placeableItem.getUserDefinedData()==null) {
			placeableItem.setUserDefinedData(userDefinedData);
		} else {
			placeableItem.getUserDefinedData().put("image", image);
		}
		
		iRes = initializeInternalResponse();
		
		iRes.out.writeDouble(placeableItem.getItemInstanceId());
		iRes.out.writeLargeUTF(userDefinedData.toString());
		
		Response res = initializeResponse();
		
		res.out.write(iRes.bytes());
		
		// Recipients are active characters in the sign's instance whose account's active character
		// sees the sign on the minimap.
		for (PlayerCharacter otherCharacter : characters) {
			if (otherCharacter.getAccount().getActiveCharacter().isPlaceableVisibleOnMinimap(
					placeableItem.getItemInstanceId())) {
				otherCharacter.getAccount().getConnection().sendMessage(res.bytes(), 0, res.length());
			}
		}
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
