/*
 * When inventory slot (0, 8) holds an item, the gate opens and is powered while a pulse sits at
 * index 0, and closes otherwise.
 */
package net.elvolin.state.item.arc.handler;

import net.elvolin.state.item.PlaceableItemInstance;

public class SwitchedFenceGateArcHandler extends ConsumerArcHandler implements IArcHandler{
	@Override
	public void init(PlaceableItemInstance pii){
		super.init(pii);
	}
	
	@Override
	public void updateState(){
		// With that slot empty, neither the state nor the powered flag changes.
		if((pii.getInventoryItem(0, 8)) != null){
			boolean on = (arcMan.pulseInItemAt(pii, 0) != null);
			
			pii.setCurrentState(on?"opened":"closed");
			
			pii.setPowered(on);
		}
	}
}
