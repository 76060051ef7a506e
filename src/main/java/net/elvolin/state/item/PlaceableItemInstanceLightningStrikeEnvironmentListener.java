/*
 * Reacts to a lightning strike by scanning the placed items near the strike point in the strike's
 * instance, using listAllItemsInRangeOf with range 16. For an item whose definition is
 * susceptible, it reads a JSON rule: type 0 switches the item to the given state, type 1 queues a
 * remove-placeable command request carrying the item, and other types do nothing. An error on one
 * item is swallowed and the loop goes on with the next.
 */
package net.elvolin.state.item;

import java.util.Iterator;

import net.elvolin.command.CommandProperties;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.world.environment.event.LightningStrikeEnvironmentListener;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

public class PlaceableItemInstanceLightningStrikeEnvironmentListener extends LightningStrikeEnvironmentListener {
	/**
	 * Values of the "type" key in a definition's lightning susceptibility JSON.
	 */
	public static final int SUSCEPTIBILITY_TYPE_STATE_CHANGE		= 0;
	public static final int SUSCEPTIBILITY_TYPE_STATE_REMOVE		= 1;
	
	@Override
	public String getId() {
		return "PII.LIGHTNING.STRIKE";
	}

	@Override
	public void lightningStrikeOccurred(Location location) {
		Instance i = State.instance().getWorld().getInstance(location.getInstanceId());
		Iterator itemsInRange = i.getPlaceableItemCache().listAllItemsInRangeOf(16,location.getLocation()).iterator();
		
		while(itemsInRange.hasNext()) {
			PlaceableItemInstance pii = (PlaceableItemInstance)itemsInRange.next();
			
			if(pii.getItemDef().isSusceptibleToLightning()) {
				try {
					JSONObject susceptibility = pii.getItemDef().getLightningSusceptibility();
					
					switch(susceptibility.getInt("type")) {
					case SUSCEPTIBILITY_TYPE_STATE_CHANGE:
						pii.setCurrentState(susceptibility.getString("state"));
						break;
						
					case SUSCEPTIBILITY_TYPE_STATE_REMOVE:
						CommandProperties removeProps = new CommandProperties();
						
						removeProps.setPlaceableItemInstance("placeableItemInstance", pii);
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.PLACEABLE.ITEM", removeProps);
						break;
					}
				}catch(Exception e) {
					
				}
			}
		}
	}
}
