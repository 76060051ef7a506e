/*
 * Forwards requests and fulfilments to consumers linked through its slot type 11 items, one link
 * at a time chosen by slotCursor. When a linked consumer produces a request, the cartridge at the
 * same index of slot type 12 leads to a board. That board's information gives a rule, and the
 * request is narrowed to the item defs the rule allows. The cursor advances after each powered
 * fulfilment, or after a request attempt that produced nothing. So a request and the fulfilment
 * that follows it reach the same consumer.
 */
package net.elvolin.state.item.arc.handler.matter;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.state.State;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.ConsumerArcHandler;
import net.elvolin.state.item.arc.handler.IArcHandler;
import net.elvolin.state.item.arc.handler.information.IInformationProviderArcHandler;

public class MatterFilterArcHandler extends ConsumerArcHandler implements IArcHandler, IInformationProviderArcHandler, IMatterConsumerArcHandler {
	/**
	 * Index shared by slot types 11 and 12: it picks both the consumer link and its matching
	 * cartridge.
	 */
	private int slotCursor;
	
	private List occupiedSlots;
	
	public MatterFilterArcHandler() {
		occupiedSlots = new ArrayList();
	}
	
	@Override
	public void init(PlaceableItemInstance placeableItemInstance) {
		slotCursor=0;
		
		super.init(placeableItemInstance);
	}
	
	@Override
	public boolean matterRequestFulfilled(int siblingIndex, MatterResponse matterResponse) {
		boolean matterRequestHandled=false;
		
		if(pii.isPowered()) {
			ItemInstance curSibling=pii.getInventoryItem(slotCursor, 11);
			
			if(curSibling != null) {
				try {
					PlaceableItemInstance placedLocation;
					
					if(
						(placedLocation=curSibling.getSibling().getPlacedLocation()) != null &&	
						placedLocation.getArcHandler() != null &&
						placedLocation.getArcHandler() instanceof IMatterConsumerArcHandler
					) {
						IMatterConsumerArcHandler arcHandler;
					
						// Passes the sibling's index of type 10 to the consumer. Any exception
						// while following the link leaves the result false.
						matterRequestHandled = (arcHandler=(IMatterConsumerArcHandler)placedLocation.getArcHandler()).matterRequestFulfilled(curSibling.getSibling().indexOf(10), matterResponse);
					}
				} catch (Exception e) {}
			}
			
			// move the cursor to the next occupied slot, wrapping around
			occupiedSlots.clear();
			
			for(int position=slotCursor;position < pii.getInventoryLength(11);position++) {
				if(pii.getInventoryItem(position, 11) != null) {
					occupiedSlots.add(position);
				}
			}
			
			if(slotCursor > 0) {
				for(int position=0;position < slotCursor;position++) {
					if(pii.getInventoryItem(position, 11) != null) {
						occupiedSlots.add(position);
					}
				}
			}
			
			// When the cursor slot is occupied, element 1 is the next occupied slot, wrapping
			// around. A single occupied slot keeps the cursor.
			if(occupiedSlots.size() == 1) {
				slotCursor=(int)occupiedSlots.get(0);
			}
			else if(occupiedSlots.size() > 1) {
				slotCursor=(int)occupiedSlots.get(1);
			}
		}
		
		return matterRequestHandled;
	}

	@Override
	public boolean conformsToInformationContract(int contractId, int... contractVersionBreaking) {
		// Accepts as soon as the arguments contain 0 or 1; the contract id is not used.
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
		// 0 gives the cursor as an int and 1 gives it as a double, checked in argument order;
		// neither gives null.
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

	@Override
	public MatterRequest requestForMatterInitiated(int siblingIndex) {
		MatterRequest matterRequest=null;
		
		if(pii.isPowered()) {
			ItemInstance curSibling=pii.getInventoryItem(slotCursor, 11);
			
			if(curSibling != null) {
				try {
					PlaceableItemInstance placedLocation;
					
					if(
						(placedLocation=curSibling.getSibling().getPlacedLocation()) != null &&	
						placedLocation.getArcHandler() != null &&
						placedLocation.getArcHandler() instanceof IMatterConsumerArcHandler
					) {
						IMatterConsumerArcHandler arcHandler;
					
						matterRequest = (arcHandler=(IMatterConsumerArcHandler)placedLocation.getArcHandler()).requestForMatterInitiated(curSibling.getSibling().indexOf(10));
					}

					if(matterRequest != null) {
						// Any exception while reading the cartridge or board is swallowed, and the
						// request is returned unnarrowed. This includes a board handler that is
						// not an information provider.
						try {
							ItemInstance filterCartridge=pii.getInventoryItem(slotCursor, 12);
							
							PlaceableItemInstance filterBoard;
							
							String boardType=null;
							
							MatterFilterRule filter=null;
							
							// The board is the cartridge's active location of type 13. Its handler
							// answers an information request with breaking version 3, and the
							// answer is used as the rule string.
							if(
								filterCartridge != null &&
								(filterBoard=filterCartridge.getActiveSiblingLocation(13)) != null &&
								(boardType=(String)((IInformationProviderArcHandler)filterBoard.getArcHandler()).informationRequest(filterCartridge.indexOfSibling(13), 3)) != null
							) {
								// A missing cartridge, board or rule string leaves filter null,
								// and the request passes through as the consumer built it.
								filter=new MatterFilterRule(this, boardType);
							}
							
							if(filter != null) {
								List itemsEligibleForRequest=new ArrayList();
								
								// An all-items request is replaced by the rule's item defs
								// outright, since there are no entries to intersect with.
								if(matterRequest.isRequestForAllItems()) {
									// filter by item id
									if(filter.type == 0) {
										itemsEligibleForRequest.add(new ItemDefAndStackSize(State.instance().getWorld().getItemDefinitions().getItemDef(filter.value)));
									}
									// filter by semantic
									else if(filter.type == 1) {
										List<Item> itemDefsWithSemantic;
										
										for(Item i : (itemDefsWithSemantic=State.instance().getWorld().getItemDefinitions().getItemDefs(filter.value))) {
											itemsEligibleForRequest.add(new ItemDefAndStackSize(i));
										}
									}
								}
								else {
									if(filter.type == 0) {
										// For a specific request, a type 0 rule yields one entry
										// for the named item if any requested entry has that item
										// id. That entry is built fresh from the item def, not
										// copied from the request.
										for(Object iDaSSElement : matterRequest.getItemsRequested()) {
											ItemDefAndStackSize iDaSS=(ItemDefAndStackSize)iDaSSElement;
											
											if(iDaSS.item.getItemId().equals(filter.value)) {
												itemsEligibleForRequest.add(new ItemDefAndStackSize(State.instance().getWorld().getItemDefinitions().getItemDef(filter.value)));
												
												break;
											}
										}
									}
									else if(filter.type == 1) {
										// A type 1 rule keeps each requested entry whose item def
										// has the semantic, with its amount unchanged.
										List<Item> itemDefsWithSemantic=State.instance().getWorld().getItemDefinitions().getItemDefs(filter.value);
										
										for(Object iDaSSElement : matterRequest.getItemsRequested()) {
											ItemDefAndStackSize iDaSS=(ItemDefAndStackSize)iDaSSElement;
											
											for(Item i : itemDefsWithSemantic) {
												if(iDaSS.item == i) {
													itemsEligibleForRequest.add(iDaSS);
													
													break;
												}
											}
										}
									}
								}
								
								// When nothing is eligible, the request is left as the consumer
								// built it rather than emptied.
								if(itemsEligibleForRequest.size() > 0) {
									matterRequest.restrictToItemsRequested(itemsEligibleForRequest);
								}
							}
						} catch (Exception e) {}
					}
				} catch (Exception e) {}
			}
			
			// Only a fulfilment moves the cursor, so with no request it moves on here to the next
			// occupied slot; otherwise an empty slot or a satisfied consumer would hold it.
			if(matterRequest == null) {
				int length=pii.getInventoryLength(11);
				
				// Checks the slots after the cursor, wrapping, and ends at the cursor itself. With
				// length 4, cursor 1 and only slot 3 occupied, the cursor becomes (1+2)%4 = 3. A
				// zero length skips the loop, so no modulo by zero happens.
				for(int position=1;position <= length;position++) {
					if(pii.getInventoryItem((slotCursor + position) % length, 11) != null) {
						slotCursor=(slotCursor + position) % length;
						break;
					}
				}
			}
		}
		
		return matterRequest;
	}
}
