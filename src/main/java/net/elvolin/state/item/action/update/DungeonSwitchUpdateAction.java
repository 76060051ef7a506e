/*
 * Turns a placed switch on while something rests on its tile and off once the tile is clear. Each
 * tick it first checks whether any active player in the instance stands exactly on the switch's
 * grounded location. Only if none does, it looks for another placeable of item type WEIGHT at that
 * spot.
 */
package net.elvolin.state.item.action.update;

import java.util.Collection;
import java.util.List;

import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;

public class DungeonSwitchUpdateAction implements IPlaceableItemUpdateAction {

	private PlaceableItemInstance placeable;
	private Point location;
	private Instance instance;
	
	@Override
	public void init(PlaceableItemInstance placeable) {
		this.placeable = placeable;
		this.location = placeable.getGroundedLocation();
		this.instance = State.instance().getWorld().getInstance(placeable.getInstanceId());
	}

	@Override
	public void update(long elapsed) {
		
		List<PlayerCharacter> pcs=State.instance().listActiveCharactersInInstance(this.instance.getInstanceId());
		Collection<PlaceableItemInstance> items=this.instance.getPlaceableItemCache().listAllItemsAt(this.location);
		
		boolean occupied=false;

		for(PlayerCharacter pc:pcs) {
			if(this.location.equals(pc.getLocation())) {
				occupied=true;
				break;
			}
		}
		
		// The switch itself lies on the tile, so it is skipped when scanning for weights.
		if(!occupied)
			for(PlaceableItemInstance vacuum:items)
				if(vacuum.equals(this.placeable))
					continue;
				else if("WEIGHT".equals(vacuum.getItemDef().getItemType())) {
					occupied=true;
					break;
				}
			
		// Only the off-to-on and on-to-off changes happen; any other current state is left alone.
		if(occupied && this.placeable.getCurrentState().equals("off"))
			this.placeable.setCurrentState("on");
		else if(!occupied && this.placeable.getCurrentState().equals("on"))
			this.placeable.setCurrentState("off");
		
	}

}
