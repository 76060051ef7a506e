/*
 * Forwards matter requests to providers linked through its slot type 10 items, one link per call
 * in round-robin order. The item at slotCursor is followed to its sibling's placed location, and
 * if that handler can provide matter, it answers the request. After each powered call the cursor
 * moves on to an occupied slot. The cursor is also exposed through the information methods.
 */
package net.elvolin.state.item.arc.handler.matter;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.ConsumerArcHandler;
import net.elvolin.state.item.arc.handler.IArcHandler;
import net.elvolin.state.item.arc.handler.information.IInformationProviderArcHandler;

public class MatterCondenserArcHandler extends ConsumerArcHandler implements IArcHandler, IInformationProviderArcHandler, IMatterProviderArcHandler {
	private int slotCursor;
	
	/**
	 * Scratch list rebuilt on each powered call. It holds occupied positions from the cursor
	 * onward, then those before it.
	 */
	private List occupiedSlots;
	
	public MatterCondenserArcHandler() {
		occupiedSlots = new ArrayList();
	}
	
	@Override
	public void init(PlaceableItemInstance placeableItemInstance) {
		slotCursor=0;
		
		super.init(placeableItemInstance);
	}
	
	@Override
	public MatterResponse matterRequested(int siblingIndex, MatterRequest matterRequest) {
		MatterResponse matterResponse=null;
		
		if(pii.isPowered()) {
			ItemInstance curSibling=pii.getInventoryItem(slotCursor, 10);
			
			if(curSibling != null) {
				try {
					PlaceableItemInstance placedLocation;
					
					if(
						(placedLocation=curSibling.getSibling().getPlacedLocation()) != null &&	
						placedLocation.getArcHandler() != null &&
						placedLocation.getArcHandler() instanceof IMatterProviderArcHandler
					) {
						IMatterProviderArcHandler arcHandler;
					
						// The sibling's index of type 11 is passed to the provider. Any exception
						// while following the link is swallowed and leaves the response null.
						matterResponse = (arcHandler=(IMatterProviderArcHandler)placedLocation.getArcHandler()).matterRequested(curSibling.getSibling().indexOf(11), matterRequest);
					}
				} catch (Exception e) {}
			}
			
			// move the cursor to the next occupied slot, wrapping around
			occupiedSlots.clear();
			
			for(int position=slotCursor;position < pii.getInventoryLength(10);position++) {
				if(pii.getInventoryItem(position, 10) != null) {
					occupiedSlots.add(position);
				}
			}
			
			if(slotCursor > 0) {
				for(int position=0;position < slotCursor;position++) {
					if(pii.getInventoryItem(position, 10) != null) {
						occupiedSlots.add(position);
					}
				}
			}
			
			// When the cursor slot is occupied, element 1 is the next occupied slot. With length
			// 4, slots 0, 2 and 3 occupied and cursor 2, the list is [2, 3, 0] and the cursor
			// moves to 3. A lone occupied slot keeps the cursor there.
			if(occupiedSlots.size() == 1) {
				slotCursor=(int)occupiedSlots.get(0);
			}
			else if(occupiedSlots.size() > 1) {
				slotCursor=(int)occupiedSlots.get(1);
			}
		}
		
		return matterResponse;
	}

	@Override
	public boolean conformsToInformationContract(int contractId, int... contractVersionBreaking) {
		for(int breaking : contractVersionBreaking) {
			if(breaking == 0) {
				return true;
			}
			else if(1 == breaking) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public Object informationRequest(int contractVersion, int... contractVersionBreaking) {
		// Breaking version 0 yields the cursor as an int and 1 yields it as a double. The first
		// recognised argument wins; none gives null.
		for(int breaking : contractVersionBreaking) {
			if(breaking == 0) {
				return slotCursor;
			}
			else if(1 == breaking) {
				return (double)slotCursor;
			}
		}
		
		return null;
	}

	@Override
	public void updateInformationValue(Object value) {
	}

	@Override
	public Object getInformationValue() {
		return slotCursor;
	}
}
