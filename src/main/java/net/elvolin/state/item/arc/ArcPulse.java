package net.elvolin.state.item.arc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.ItemLocation;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object representation of a pulse of energy traveling through a conduit network.
 */
public class ArcPulse implements JSONObjectSerializable
{	
	/**
	 * A magnitude of 0 means a dead pulse. ArcManager removes such pulses and never creates one.
	 */
	public static final double NON_PULSE=0;
	private PlaceableItemInstance origin;
	private long pulseId;
	private double pulseMagnitude,initialPulseMagnitude;
	private ConcurrentLinkedQueue locations;
	private List locationsToRemove,locationsToAdd;
	
	/**
	 * JSON deserial constructor.
	 * 
	 * @param jsonObject The serialized pulse.
	 */
	ArcPulse(JSONObject jsonObject)
	{
		// Any failure leaves a dead pulse with no locations and a null origin. ArcManager still
		// adds it to the queue.
		try
		{
			this.fromJSONObject(jsonObject);
		}
		catch(Exception ex)
		{
			this.initialize(null, 0, NON_PULSE, null);
		}
	}
	
	/**
	 * @param origin Where the pulse initiated from.
	 * @param pulseId The pulse's id.
	 * @param pulseMagnitude How potent the pulse.
	 * @param locations Where the pulse currently is.
	 */
	ArcPulse(PlaceableItemInstance origin,long pulseId,double pulseMagnitude,List locations)
	{
		this.initialize(origin, pulseId, pulseMagnitude, locations);
	}
	
	/**
	 * Shared initializer for both constructors.
	 * 
	 * @param origin Where the pulse initiated from.
	 * @param pulseId The pulse's id.
	 * @param pulseMagnitude How potent the pulse.
	 * @param locations Where the pulse currently is.
	 */
	private void initialize(PlaceableItemInstance origin,long pulseId,
								double pulseMagnitude,List locations)
	{
		this.origin = origin;
		this.pulseId = pulseId;
		// Negative magnitudes are clamped to NON_PULSE, but the initial value keeps the raw
		// figure, for example -2 becomes 0 now and stays -2 initially.
		this.pulseMagnitude = pulseMagnitude<0.0?NON_PULSE:pulseMagnitude;
		this.initialPulseMagnitude = pulseMagnitude;
		this.locations = new ConcurrentLinkedQueue();
		this.locationsToRemove = new ArrayList();
		this.locationsToAdd = new ArrayList();
		
		// The given list is copied into a fresh queue, so later changes to the caller's list do
		// not affect the pulse.
		if((locations != null) && (locations.size() > 0))
			this.locations.addAll(locations);
	}
	
	/**
	 * @return The item the pulse originated from.
	 */
	public final PlaceableItemInstance getOrigin() { return this.origin; }
	
	/**
	 * @return The current location(s) of the pulse.
	 */
	public final Collection getLocations() { return this.locations; }
	
	/**
	 * Advances the pulse by one step.
	 * 
	 * @return If a pulse should remain alive at the conclusion of being stepped.
	 */
	public boolean step()
	{
		PlaceableItemInstance current;
		
		Iterator ii = this.locations.iterator();
		
		List potentialTargets = new ArrayList();
		
		while(ii.hasNext())
		{
			ItemLocation itemLocation = (ItemLocation)ii.next();
			
			try
			{
				if((current = itemLocation.getPlaceableItem()) != null)
				{
					// Block 9 means the pulse sits at an outgoing slot and leaves through that
					// slot only. Block 8 means it is at an incoming slot and may leave through any
					// output.
					if(itemLocation.getBlock() == 9)
					{
						this.propagateThrough(potentialTargets, itemLocation.getSlot(), 
								current, itemLocation);
					}
					else if(itemLocation.getBlock() == 8)
					{
						for(int i=0;i<current.getItemDef().getConduitEnergyOutSize();i++)
						{
							this.propagateThrough(potentialTargets,i,current,itemLocation);
						}
					}
				}
			}
			catch(Exception ex) { /* Do nothing. */ }
			
			// The pulse always leaves the visited location and moves on to any targets found.
			if(itemLocation != null)
				this.locationsToRemove.add(itemLocation);

			if(potentialTargets.size() > 0)
				this.locationsToAdd.addAll(potentialTargets);
			
			potentialTargets.clear();
		}
		
		// Removals happen before additions so that a target equal to a visited location survives
		// the step.
		if(this.locationsToRemove.size() > 0)
		{
			this.locations.removeAll(this.locationsToRemove);
			this.locationsToRemove.clear();
		}
		
		if(this.locationsToAdd.size() > 0)
		{
			this.locations.addAll(this.locationsToAdd);
			this.locationsToAdd.clear();
		}
		
		// Returns false once every branch has found no onward target.
		if(this.locations.size() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Used inside of the step() method, adds the locations the pulse
	 * may move on to into the given list.
	 * 
	 * @param locationsToAdd The running list of conduits that this pulse will propagate along to.
	 * @param slotNumber The current slot index of the network component we're stepping from.
	 * @param current The current network component we're stepping from.
	 * @param itemLocation Previous location.
	 */
	private void propagateThrough(List locationsToAdd,int slotNumber,PlaceableItemInstance current,ItemLocation itemLocation)
	{	
		ItemInstance transformedItem;
		
		// Passing from an input to an output slot needs the handler's consent. Locations already
		// on an output skip that check.
		if(!((itemLocation.getBlock() == 9) ||
				(current.getArcHandler().stepThroughRequest(this, itemLocation.getSlot(), slotNumber))))
		{
			return;
		}
		
		/*
		 * stepOutRequest(...) is only asked once stepThroughRequest(...) has passed.
		 */
		if(!current.getArcHandler().stepOutRequest(this, slotNumber))
		{
			return;
		}
		
		// The conduit in output slot slotNumber links to a sibling whose block-8 placement is the
		// next item.
		if((transformedItem = 
				current.getInventoryItem(slotNumber, 9)) == null)
		{
			return;
		}
		
		PlaceableItemInstance conjoinedLocation = 
			transformedItem.getActiveSiblingLocation(8);
		ItemInstance conjoinedItem = 
				State.instance().getWorld().getItemCache().getItemInstance(
						transformedItem.getUserDefinedData().getLong("pairedSiblingId"));
				
		if((conjoinedLocation != null) && (conjoinedItem != null))
		{
			int conjoinedSlotNumber = -1;
			
			// Only the input slots are searched. If the sibling is not in one of them, or the
			// step-in is refused, this branch produces nothing.
			for(int i=0;i<conjoinedLocation.getItemDef().getConduitEnergyInSize();i++)
			{
				if(conjoinedLocation.getInventoryItem(i, 8) ==
						conjoinedItem)
				{
					conjoinedSlotNumber = i;
					break;
				}
			}
			
			if(conjoinedSlotNumber != -1)
			{
				if(conjoinedLocation.getArcHandler().stepInRequest(this, conjoinedSlotNumber))
				{
					locationsToAdd.add(new ItemLocation(conjoinedLocation, 
							8, conjoinedSlotNumber));
				}
			}
		}
	}
	
	/**
	 * @param expiredLocations Locations that this pulse can no longer move to.
	 */
	public void expire(List expiredLocations) { this.locations.removeAll(expiredLocations); }
		
	/**
	 * @return The current magnitude of the pulse.
	 */
	public double getPulseMagnitude() { return this.pulseMagnitude; }
	
	/**
	 * @return The initial magnitude during pulse origination.
	 */
	public double getInitialPulseMagnitude() { return this.initialPulseMagnitude; }
		
	/**
	 * @param amount The amount to alter the current pulse magnitude, whether lower or greater.
	 */
	public void alterPulse(double amount)
	{
		// A dead pulse cannot be revived. Magnitude is floored at 0, so for example 3 altered by
		// -5 gives 0, which is NON_PULSE, and the manager then drops the pulse.
		if(this.pulseMagnitude != NON_PULSE)
		{
			this.pulseMagnitude+=amount;
			
			if(this.pulseMagnitude < 0.0)
				this.pulseMagnitude=0.0;
		}
	}
	
	/**
	 * @return The ArcManager instance local id for the current pulse.
	 */
	public long getPulseId() { return this.pulseId; }
	
	@Override
	public String toString()
	{
		return this.pulseId+":"+this.initialPulseMagnitude+
				":"+this.pulseMagnitude;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject jsonObject)
	{
		List locations = new ArrayList();
		
		for(int i=0;i<jsonObject.getJSONArray("locations").length();i++)
		{
			JSONObject location = jsonObject.getJSONArray("locations").getJSONObject(i);
			
			locations.add(
				new ItemLocation(
					State.instance().getWorld().getInstance(location.getLong("instanceId")).getPlaceableItemCache().
						getPlaceableItemReference((location.getLong("itemInstanceId"))), 
							location.getInt("block"), location.getInt("slot")));
		}
		
		// Magnitude is restored from the current value, so the saved initialMagnitude is never
		// read and the initial magnitude becomes that current value.
		this.initialize(
				State.instance().getWorld().getInstance(jsonObject.getJSONObject("origin").getLong("instanceId")).
					getPlaceableItemCache().getPlaceableItemReference((jsonObject.getJSONObject("origin").
																	getLong("itemInstanceId"))), 
					jsonObject.getLong("pulseId"), jsonObject.getDouble("magnitude"), locations);
				
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = new JSONObject();
		
		try
		{
			jsonObject.put("pulseId", this.pulseId);
			jsonObject.put("magnitude", this.pulseMagnitude);
			jsonObject.put("initialMagnitude", this.initialPulseMagnitude);
			
			jsonObject.put("origin", new JSONObject());
			jsonObject.put("locations", new JSONArray());
			
			jsonObject.getJSONObject("origin").put("instanceId", 
					this.origin.getInstanceId());
			
			jsonObject.getJSONObject("origin").put("itemInstanceId", 
					this.origin.getItemInstanceId());
			
			Iterator ii = this.locations.iterator();
			
			while(ii.hasNext())
			{
				ItemLocation itemLocation = (ItemLocation)ii.next();
				
				// Locations whose item is gone are left out, so a reload cannot point at missing
				// items.
				if(itemLocation.getPlaceableItem() == null)
					continue;
				
				JSONObject location = new JSONObject();
				
				location.put("instanceId", itemLocation.getPlaceableItem().getInstanceId());
				location.put("itemInstanceId", itemLocation.getPlaceableItem().getItemInstanceId());
				
				location.put("block", itemLocation.getBlock());
				location.put("slot", itemLocation.getSlot());
				
				jsonObject.getJSONArray("locations").put(location);
			}
		}
		catch(Exception ex) { /* Do nothing. */ }
		
		return jsonObject;
	}
}
