/*
 * Serves matter requests from its slot type 5 items, but only while the arc pulse keeps it
 * powered.
 */
package net.elvolin.state.item.arc.handler.matter;

import java.util.List;

import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.ArcPulse;
import net.elvolin.state.item.arc.handler.ConsumerArcHandler;
import net.elvolin.state.item.arc.handler.IArcHandler;

public class LootSiphonMatterArcHandler extends ConsumerArcHandler implements IArcHandler, IMatterProviderArcHandler {
	@Override
	public void init(PlaceableItemInstance placeableItemInstance) {
		super.init(placeableItemInstance);
	}

	@Override
	public boolean stepInRequest(ArcPulse pulse, int fromPoleIndex) {
		// Powered when the pulse carries at least the consumed amount. The pulse is reduced by
		// that amount even when the device stays unpowered.
		pii.setPowered(pulse.getPulseMagnitude() >= getArcsConsumed());
		
		pulse.alterPulse(-getArcsConsumed());
		
		return pii.isPowered();
	}

	@Override
	public void updateState() {
		// The shown state follows the power flag left by the last pulse step.
		pii.setCurrentState(pii.isPowered() ? "on" : "off");
	}

	@Override
	public MatterResponse matterRequested(int siblingIndex, MatterRequest matterRequest) {
		// When powered, entries and slots are matched as in the container handler, and the first
		// match wins.
		if(pii.isPowered()) {
			for(ItemDefAndStackSize iDaSS : matterRequest.getItemsRequested()) {
				for(int si=0;si < pii.getInventoryLength(5);si++) {
					ItemInstance ii=pii.getInventoryItem(si, 5);
					
					if(ii != null) {
						if(
								(
									(ii.getItemDef() == iDaSS.item)
									||
									(iDaSS.item == MatterRequest.ITEMS_ALL.item)	
								)
								&&
								(
									(
										(!ii.getItemDef().isStackable() && iDaSS.stackSize == 1)
										||
										(ii.getStackSize() >= iDaSS.stackSize)
									)
								)
							) {
							return new MatterResponse(matterRequest, pii, 5, si, iDaSS.stackSize);
						}
					}
				}
			}
		}
		
		// Null when unpowered or when no slot meets any entry.
		return null;
	}
}
