/*
 * Gives a placed item per-tick behaviour; init binds it to its item and must run before any
 * update.
 */
package net.elvolin.state.item.action.update;

import net.elvolin.Game;
import net.elvolin.state.item.PlaceableItemInstance;

public interface IPlaceableItemUpdateAction extends Game.IUpdateable {
	
	public void init(PlaceableItemInstance placeable);
	
}
