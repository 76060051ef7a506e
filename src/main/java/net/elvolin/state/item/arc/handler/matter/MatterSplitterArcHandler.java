/*
 * Relays matter requests and fulfilments to the arc handler of the placed item reached through the
 * sibling of the item in the cursor slot of inventory 11. The slotIndex argument is never used;
 * the cursor alone picks the slot. Both matter methods read and move the cursor, and the
 * information methods publish it, so every caller sees the same slot position.
 */
package net.elvolin.state.item.arc.handler.matter;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.ConsumerArcHandler;
import net.elvolin.state.item.arc.handler.IArcHandler;
import net.elvolin.state.item.arc.handler.information.IInformationProviderArcHandler;

public class MatterSplitterArcHandler extends ConsumerArcHandler implements IArcHandler, IInformationProviderArcHandler, IMatterConsumerArcHandler {
	/**
	 * Index in inventory 11 of the slot served next, reset to 0 by init and moved only while
	 * powered.
	 */
	private int slotCursor;
	
	/**
	 * Scratch list of occupied slot indexes, cleared and rebuilt on each fulfilment.
	 */
	private List slotQueue;
	
	public MatterSplitterArcHandler() {
		this.slotQueue=new ArrayList();
	}
	
	public void init(PlaceableItemInstance pii) {
		this.slotCursor=0;
		
		// The cursor is reset before the base init runs, so a re-placed splitter starts again from
		// slot 0.
		super.init(pii);
	}
	
	@Override
	public MatterRequest requestForMatterInitiated(int slotIndex) {
		MatterRequest matterRequest;
		
		ItemInstance ii;
		
		PlaceableItemInstance sibling;
		
		matterRequest=null;
		
		// The target slot for the sibling is its index in inventory 10; any exception while
		// resolving it leaves the request null.
		if(this.pii.isPowered() && (ii=this.pii.getInventoryItem(this.slotCursor,11))!=null) {
			try {
				if((sibling=ii.getSibling().getPlacedLocation())!=null && sibling.getArcHandler()!=null && sibling.getArcHandler() instanceof IMatterConsumerArcHandler) {
					matterRequest=((IMatterConsumerArcHandler)sibling.getArcHandler()).requestForMatterInitiated(ii.getSibling().indexOf(10));
				}
			}
			catch(Exception e) {}
		}
		
		// A null request while powered moves to the next occupied slot, so one idle target does
		// not stall the others; unpowered, the cursor stays put.
		if(matterRequest==null && this.pii.isPowered()) {
			this.advanceCursor();
		}
		
		return matterRequest;
	}
	
	/**
	 * Moves the cursor to the next occupied slot of inventory 11 after it, wrapping around.
	 */
	private void advanceCursor() {
		// An empty inventory skips the loop, which also avoids modulo by zero; with length 4 and
		// cursor 2 the slots tried are 3, 0, 1, then 2 itself.
		int length=this.pii.getInventoryLength(11);
		
		for(int i=1;i<=length;i++) {
			int slot=(this.slotCursor+i)%length;
			
			if(this.pii.getInventoryItem(slot,11)!=null) {
				this.slotCursor=slot;
				return;
			}
		}
	}

	@Override
	public boolean matterRequestFulfilled(int slotIndex, MatterResponse matterResponse) {
		boolean matterRequestFulfilled;
		
		ItemInstance ii;
		
		PlaceableItemInstance sibling;
		
		matterRequestFulfilled=false;
		
		if(this.pii.isPowered()) {
			if((ii=this.pii.getInventoryItem(this.slotCursor,11))!=null) {
				try {
					if((sibling=ii.getSibling().getPlacedLocation())!=null && sibling.getArcHandler()!=null && sibling.getArcHandler() instanceof IMatterConsumerArcHandler) {
						matterRequestFulfilled=((IMatterConsumerArcHandler)sibling.getArcHandler()).matterRequestFulfilled(ii.getSibling().indexOf(10),matterResponse);
					}
				}
				catch(Exception e) {}
			}
			
			//find the next slot to get stuff
			this.slotQueue.clear();
			
			// The queue lists occupied slots from the cursor to the end, then those before it, in
			// wrap-around order.
			for(int i=this.slotCursor;i<this.pii.getInventoryLength(11);i++) {
				if(this.pii.getInventoryItem(i,11)!=null) {
					this.slotQueue.add(i);
				}
			}
			
			if(this.slotCursor>0) {
				for(int i=0;i<this.slotCursor;i++) {
					if(this.pii.getInventoryItem(i,11)!=null) {
						this.slotQueue.add(i);
					}
				}
			}
			
			// With occupied slots 0, 2 and 3 and cursor 2 the queue is [2,3,0], so the cursor
			// moves to 3; a single entry is kept; an empty queue leaves the cursor unchanged.
			if(this.slotQueue.size()==1) {
				this.slotCursor=(Integer)this.slotQueue.get(0);
			}
			else if(this.slotQueue.size()>1) {
				this.slotCursor=(Integer)this.slotQueue.get(1);
			}
		}
		
		return matterRequestFulfilled;
	}
	
	@Override
	public Object informationRequest(int contractId, int... requestParms) {
		for(int requestParm:requestParms) {
			switch(requestParm) {
				case 0:{
					return this.slotCursor;
				}
				case 1:{
					return Double.valueOf((double)this.slotCursor);
				}
			}
		}
		
		return null;
	}

	@Override
	public boolean conformsToInformationContract(int contractId, int... requestParms) {
		boolean conformsToInformationContract;
		
		conformsToInformationContract=false;
		
		for(int requestParm:requestParms) {
			if(requestParm==0 || 1==requestParm) {
				conformsToInformationContract=true;
				break;
			}
		}
		
		return conformsToInformationContract;
	}

	@Override
	public Object getInformationValue() {
		return this.slotCursor;
	}

	@Override
	public void updateInformationValue(Object informationValue) {
		
	}

}
