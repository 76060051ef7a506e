/*
 * Lets the placed item pii act on both ends of a matter transfer, using its slot type 5. It builds
 * requests for what it can take in, answers other handlers' requests from its own slots, and turns
 * a fulfilled response into a queued game command. A request asks for any item while a slot is
 * free; otherwise it asks only for the room left in partial stacks. A response either names an
 * item to create or points at a source slot. The inventory change is left to the queued assign or
 * move command rather than made here.
 */
package net.elvolin.state.item.arc.handler.matter;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.arc.handler.BaseArcHandler;

public class ContainerMatterArcHandler extends BaseArcHandler implements IMatterConsumerArcHandler, IMatterProviderArcHandler {

	@Override
	public boolean matterRequestFulfilled(int siblingIndex, MatterResponse matterResponse) {
		if(matterResponse != null) {
			// if the matter response isn't part of a move
			if(matterResponse.getSourceSlotType() == -1) {
				// Either exception type is dropped silently, so an unsupported command queues
				// nothing and the method still returns true.
				try {
					CommandProperties cmd=new CommandProperties();
					
					cmd.setPlaceableItemInstance("destination", pii);
					
					cmd.setItem("item", matterResponse.getItemResponse());
					
					cmd.setInt("amount", matterResponse.getStackSizeResponse());
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM",cmd);
				} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
			}
			// the response is part of a move
			else {
				try {
					// Looks up a slot in pii that can take the source item's def at the response
					// amount. A block or index of -1 means no slot was found, and no move is
					// queued.
					Character.InventorySlot slotDest=pii.findAvailableContainerSlotForItem(
							matterResponse.getRespondingItem().getInventoryItem(matterResponse.getSourceSlotIndex(), matterResponse.getSourceSlotType()).getItemDef(), 
							matterResponse.getStackSizeResponse());
					
					if(slotDest.getBlock() != -1 && slotDest.getIndex() != -1) {
						CommandProperties cmd=new CommandProperties();
						
						cmd.setPlaceableItemInstance("sourcePlaceableItemInstance", matterResponse.getRespondingItem());
						
						cmd.setPlaceableItemInstance("destinationPlaceableItemInstance", pii);
						
						cmd.setInt("destinationSlotType", slotDest.getBlock());
						cmd.setInt("destinationSlotIndex", slotDest.getIndex());
						
						cmd.setInt("sourceSlotType", matterResponse.getSourceSlotType());
						cmd.setInt("sourceSlotIndex", matterResponse.getSourceSlotIndex());
						
						cmd.setInt("amountToMove", matterResponse.getStackSizeResponse());
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.MOVE.INVENTORY.ITEM",cmd);
					}
				} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
			}
			
			// True for any non-null response, whether or not a command was queued.
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public MatterRequest requestForMatterInitiated(int siblingIndex) {
		MatterRequest matterRequest=null;
		
		// Any free slot of type 5 means the container can take anything, so the request keeps its
		// all-items default.
		if(pii.firstEmptySlot(5, true) != null) {
			matterRequest=new MatterRequest(pii);
		}
		else {
			List<ItemDefAndStackSize> itemsRequested=new ArrayList<>();
			
			for(int i=0;i < pii.getInventoryLength(5);i++) {
				boolean itemCountedForRequest=false;
				ItemInstance itemInstance;
				
				if((itemInstance=pii.getInventoryItem(i, 5)) != null) {
					// Only stackable items below 64 leave room; non-stackable items and full
					// stacks add nothing to the request.
					if(itemInstance.getItemDef().isStackable() && itemInstance.getStackSize() < 64) {
						int stackSpace=64 - itemInstance.getStackSize();
						
						for(ItemDefAndStackSize iDaSS : itemsRequested) {
							if(iDaSS.item == itemInstance.getItemDef()) {
								// Several partial stacks of one item def keep the smallest room.
								// Stacks of 60 and 50 give 4 and 14, so 4 is requested in either
								// order.
								if(iDaSS.stackSize > stackSpace) {
									iDaSS.stackSize=stackSpace;
								}
								
								itemCountedForRequest=true;
								
								break;
							}
						}
						
						if(! itemCountedForRequest) {
							itemsRequested.add(new ItemDefAndStackSize(itemInstance.getItemDef(), stackSpace));
						}
					}
				}
			}
			
			// With no free slot and no room in any stack, null is returned and nothing is
			// requested.
			if(itemsRequested.size() > 0) {
				matterRequest=new MatterRequest(pii);
				
				matterRequest.restrictToItemsRequested(itemsRequested);
			}
		}
		
		return matterRequest;
	}

	@Override
	public MatterResponse matterRequested(int siblingIndex, MatterRequest matterRequest) {
		// Entries are tried in order and slots in index order. The first matching slot wins, and
		// the response moves exactly the requested amount out of it.
		for(ItemDefAndStackSize iDaSS : matterRequest.getItemsRequested()) {
			for(int si=0;si < pii.getInventoryLength(5);si++) {
				ItemInstance ii=pii.getInventoryItem(si, 5);
				
				if(ii != null) {
					// An entry whose item equals ITEMS_ALL.item matches any item. A non-stackable
					// item matches only a request for 1; otherwise the stack must hold at least
					// the requested amount.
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
		
		return null;
	}
}
