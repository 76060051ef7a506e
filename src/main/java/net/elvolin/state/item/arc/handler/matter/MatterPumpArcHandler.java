/*
 * Drives one matter transfer per state update. A consumer linked through slot type 11 builds a
 * request, a provider linked through slot type 10 answers it, and the answer goes back to the
 * consumer to fulfil. The pump runs only while its slot type 8 arc item carries a pulse. Its own
 * matter methods answer with null or false.
 */
package net.elvolin.state.item.arc.handler.matter;

import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.ArcPulse;
import net.elvolin.state.item.arc.handler.ConsumerArcHandler;
import net.elvolin.state.item.arc.handler.IArcHandler;

public class MatterPumpArcHandler extends ConsumerArcHandler implements IArcHandler, IMatterConsumerArcHandler, IMatterProviderArcHandler {
	private boolean pumping;

	@Override
	public void init(PlaceableItemInstance placeableItemInstance) {
		super.init(placeableItemInstance);
	}
	
	@Override
	public boolean stepInRequest(ArcPulse pulse, int fromPoleIndex) {
		// Power set here follows the pulse magnitude, but updateState later overwrites it with
		// whether a pulse is in the arc item.
		pii.setPowered(pulse.getPulseMagnitude() >= getArcsConsumed());
		
		pulse.alterPulse(-getArcsConsumed());
		
		return pii.isPowered();
	}
	
	@Override
	public void updateState() {
		// With no arc item at index 0 of slot type 8, pumping stops and power is cleared.
		ItemInstance arc=pii.getInventoryItem(0, 8);
		
		if(arc != null) {
			pumping = (arcMan.pulseInItemAt(pii, 0) != null);
			
			pii.setPowered(pumping);
			
			if(pumping) {
				arc=pii.getInventoryItem(0, 11);
				
				if(arc != null) {
					PlaceableItemInstance filterCartridge = arc.getActiveSiblingLocation(10);
					
					ItemInstance fCSibling=arc.getSibling();
					
					if(
						filterCartridge != null &&
						filterCartridge.getArcHandler() instanceof IMatterConsumerArcHandler
					) {
						// The consumer sibling's index of type 10 is used for both the request and
						// the fulfilment, so the consumer sees the same link twice.
						int fCSiblingIndex=fCSibling.indexOf(10);
						
						MatterRequest matterRequest;
						
						if(
							(matterRequest=((IMatterConsumerArcHandler)filterCartridge.getArcHandler()).requestForMatterInitiated(fCSiblingIndex)) != null
						) {
							arc=pii.getInventoryItem(0, 10);
							if(
								arc != null
							) {
								PlaceableItemInstance sourceStorage=arc.getActiveSiblingLocation(11);
								
								// The provider's answer, possibly null, goes straight to the
								// consumer, and the consumer's return value is ignored.
								if(
									sourceStorage != null &&
									sourceStorage.getArcHandler() instanceof IMatterProviderArcHandler
								) {
									((IMatterConsumerArcHandler)filterCartridge.getArcHandler()).matterRequestFulfilled(
											fCSiblingIndex, 
											((IMatterProviderArcHandler)sourceStorage.getArcHandler()).matterRequested(arc.indexOf(11), matterRequest));
								}
							}
						}
					}
				}
			}
		}
		else {
			pumping=false;
			
			pii.setPowered(pumping);
		}
	}

	@Override
	public MatterResponse matterRequested(int siblingIndex, MatterRequest matterRequest) {
		return null;
	}
	
	@Override
	public MatterRequest requestForMatterInitiated(int siblingIndex) {
		return null;
	}

	@Override
	public boolean matterRequestFulfilled(int siblingIndex, MatterResponse matterResponse) {
		return false;
	}
}
