/*
 * Consumer handler with no added behaviour; init only delegates to ConsumerArcHandler.
 */
package net.elvolin.state.item.arc.handler;

import net.elvolin.state.item.PlaceableItemInstance;

public class SwitchedLightingArcHandler extends ConsumerArcHandler implements IArcHandler{
	@Override
	public void init(PlaceableItemInstance pii){
		super.init(pii);
	}
}
