/*
 * Lets each character phase a placeable item once, keyed by character name in a JSON array under
 * phasingPerCharacter in the item's user-defined data. getPhasingState hides the item from any
 * listed name, and phase appends the name unless it is already listed. Unlike the per-account
 * strategy, phase queues no removal request here.
 */
package net.elvolin.state.item.phasing;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnePerCharacterPhasingStrategy implements IPhasingStrategy {
	@Override
	public PhasingState getPhasingState(PlayerCharacter playerCharacter, PlaceableItemInstance placeableItemInstance) {
		// The data object and the array are created here when they are missing, so a mere query
		// writes to the item. Any exception leaves the item reported visible.
		try {
			if(placeableItemInstance.getUserDefinedData()==null) {
				placeableItemInstance.setUserDefinedData(new JSONObject());
			}
			
			if(!placeableItemInstance.getUserDefinedData().has("phasingPerCharacter")) {
				placeableItemInstance.getUserDefinedData().put("phasingPerCharacter", new JSONArray());
			}
			
			JSONArray perCharacters = placeableItemInstance.getUserDefinedData().getJSONArray("phasingPerCharacter");
			
			for(int i=0;i<perCharacters.length();i++) {
				if(playerCharacter.getName().equals(perCharacters.getString(i))) {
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
			
			if(!placeableItemInstance.getUserDefinedData().has("phasingPerCharacter")) {
				placeableItemInstance.getUserDefinedData().put("phasingPerCharacter", new JSONArray());
			}
			
			JSONArray perCharacters = placeableItemInstance.getUserDefinedData().getJSONArray("phasingPerCharacter");
			
			// A name already listed ends the call, which keeps each character name in the array at
			// most once.
			for(int i=0;i<perCharacters.length();i++) {
				if(playerCharacter.getName().equals(perCharacters.getString(i))) {
					return;
				}
			}
			
			perCharacters.put(playerCharacter.getName());
		} catch(Exception ex) {
			// NOOP
		}
	}
}
