/*
 * Lets each account phase a placeable item once, keeping the account names that have done so in a
 * JSON array under phasingPerAccount in the item's user-defined data. getPhasingState reports the
 * item hidden once the player's account name is in that list. phase adds the name and then queues
 * a request to remove the item for the acting character only, without turning it into an inventory
 * item. Both methods create the data object and the array when they are missing, so even a query
 * can write to the item.
 */
package net.elvolin.state.item.phasing;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnePerAccountPhasingStrategy implements IPhasingStrategy {
	@Override
	public PhasingState getPhasingState(PlayerCharacter playerCharacter, PlaceableItemInstance placeableItemInstance) {
		// Any exception is swallowed and the item is reported visible; for example, a character
		// with no account hits a null reference here.
		try {
			if(placeableItemInstance.getUserDefinedData()==null) {
				placeableItemInstance.setUserDefinedData(new JSONObject());
			}
			
			if(!placeableItemInstance.getUserDefinedData().has("phasingPerAccount")) {
				placeableItemInstance.getUserDefinedData().put("phasingPerAccount", new JSONArray());
			}
			
			JSONArray perAccounts = placeableItemInstance.getUserDefinedData().getJSONArray("phasingPerAccount");
			
			for(int i=0;i<perAccounts.length();i++) {
				if(playerCharacter.getAccount().getAccountName().equals(perAccounts.getString(i))) {
					return new PhasingState(false);
				}
			}
		} catch(Exception ex) {
			// NOOP
		}
		
		return new PhasingState(true);
	}
	
	@Override
	public void phase(PlayerCharacter playerCharacter, PlaceableItemInstance placeableItemInstance) {
		try {
			if(placeableItemInstance.getUserDefinedData()==null) {
				placeableItemInstance.setUserDefinedData(new JSONObject());
			}
			
			if(!placeableItemInstance.getUserDefinedData().has("phasingPerAccount")) {
				placeableItemInstance.getUserDefinedData().put("phasingPerAccount", new JSONArray());
			}
			
			JSONArray perAccounts = placeableItemInstance.getUserDefinedData().getJSONArray("phasingPerAccount");
			
			for(int i=0;i<perAccounts.length();i++) {
				if(playerCharacter.getAccount().getAccountName().equals(perAccounts.getString(i))) {
					// A name that is already listed ends the call, so phasing again neither
					// duplicates the entry nor queues a second removal.
					return;
				}
			}
			
			// The name is recorded before the removal request is queued, so it stays recorded even
			// if queuing throws.
			perAccounts.put(playerCharacter.getAccount().getAccountName());
			
			try {
				CommandProperties params  = new CommandProperties();
				
				params.setCharacter("playerCharacter", playerCharacter);
				params.setPlaceableItemInstance("placeableItemInstance", placeableItemInstance);
				
				params.setBoolean("transitionToInventoryItem", false);
				params.setBoolean("actingCharacterOnly", true);
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.PLACEABLE.ITEM", params);
			} catch(CommandNotSupportedException cnse) {
				// NOOP
			} catch(IsNotServerInvokedCommand inbsic) {
				// NOOP
			}
		} catch(Exception ex) {
			// NOOP
		}
	}
}
