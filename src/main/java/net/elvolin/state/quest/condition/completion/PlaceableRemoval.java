/*
 * A completion condition that removes the placeable items recorded in the quest progress entry
 * named by requirement. The check passes, and the removal happens in finalizeCompletion. The
 * progress props' "piiRefs" array holds objects with an instance id under "i" and a placeable item
 * id under "ii", and each item found in that instance's placeable item cache gets a
 * remove-placeable-item request queued.
 */
package net.elvolin.state.quest.condition.completion;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.quest.progress.IProgress;
import net.elvolin.world.instance.Instance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceableRemoval extends BaseCompletionCondition {

	private String requirement = null;
	
	@Override
	public void setProps(JSONObject props) {
		super.setProps(props);
		
		try {
			if(props.has("requirement")) requirement = props.getString("requirement");
		} catch(JSONException JSONe) { }
	}
	
	@Override
	public boolean processCompletion(PlayerCharacter finishingCharacter) {
		return true;
	}

	@Override
	public void finalizeCompletion(PlayerCharacter finishingCharacter) {
		try {
			IProgress progress = finishingCharacter.getQuesting().getQuestProgress(getQuestId()).getProgress(requirement);
			JSONArray piiRefs  = progress.getProps().getJSONArray("piiRefs");

			for(int i=0, ic=piiRefs.length(); i<ic; i++) {
				// Only command exceptions are caught per reference; any other exception from a
				// lookup falls to the outer catch, and the remaining references are skipped.
				try {
					Instance pliInstance = State.instance().getWorld().getInstance(piiRefs.getJSONObject(i).getLong("i"));
					PlaceableItemInstance piInstance = pliInstance.getPlaceableItemCache().getPlaceableItemReference(piiRefs.getJSONObject(i).getLong("ii"));
					
					if(piInstance != null) {
						CommandProperties commandProps = new CommandProperties();
						
						commandProps.setPlaceableItemInstance("placeableItemInstance", piInstance);
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.PLACEABLE.ITEM", commandProps);
					}
				} catch(CommandNotSupportedException | IsNotServerInvokedCommand nse) {}
				
			}
		} catch(Exception e) {}
	}

	@Override
	public String getCompletionFailedMessage(PlayerCharacter finishingCharacter) {
		return null;
	}

}
