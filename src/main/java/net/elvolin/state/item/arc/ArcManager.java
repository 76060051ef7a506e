/*
 * Runs a world's arc network on the server: placed items with an arc handler register as
 * generators and/or consumers, keyed by item instance id, and live pulses sit in a shared queue.
 * Each tick calls update, but pulses only move on one full pass every pulseResetFrequency+1 calls.
 * A pass steps the pulses, lets generators emit new ones, refreshes component state, then prunes
 * dead pulses and overlapping locations. reset clears the pulses and can reload them from
 * arcState.json through fromJSONObject; toJSONObject writes the same shape back.
 */
package net.elvolin.state.item.arc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.elvolin.Game.IUpdateable;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.server.worldgen.ex.WorldIdNotSetException;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemLocation;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server-side manager for a world's arc network: its generators, consumers and the
 * pulses travelling between them. Saved state can be loaded through reset(boolean).
 */
public class ArcManager implements IUpdateable, JSONObjectSerializable
{
	/**
	 * Default used when the world config has no arc.pulse.reset.frequency value.
	 */
	public static final long PULSE_RESET_FREQUENCY=4;
	
	/**
	 * pulseCounter counts calls since the last full pass. nextPulseId grows by one per created
	 * pulse and is saved and restored with the pulses.
	 */
	private long pulseResetFrequency,pulseCounter=0l,nextPulseId=0l;
	private Map generators=new ConcurrentHashMap(),consumers=new ConcurrentHashMap();
	private ConcurrentLinkedQueue activePulses=new ConcurrentLinkedQueue();
	/**
	 * Scratch list inside update; it is cleared after each removeAll so it is empty between
	 * passes.
	 */
	private List expiredPulses=new ArrayList();
	/**
	 * Only holds the latest generateArc result during a pass.
	 */
	private ArcPulse generatedPulse;
	/**
	 * The last arc state handed in or loaded from disk.
	 */
	private JSONObject savedState;
	
	/**
	 * The initial state is only stored here. No pulses exist until reset(true) loads them from
	 * disk.
	 */
	public ArcManager(JSONObject initialState)
	{
		this.pulseResetFrequency=State.instance().getWorld().
						getWorldConfigProperty("arc.pulse.reset.frequency",
									PULSE_RESET_FREQUENCY);
		this.savedState = initialState;
	}
	
	public void reset(boolean loadState) { this.reset(loadState, null); }
	
	public void reset(boolean loadState, net.elvolin.state.character.Character character)
	{
		// Registered generators and consumers survive a reset; only the pulses and the tick count
		// are cleared.
		this.pulseCounter = 0l;
		this.activePulses.clear();
		this.expiredPulses.clear();
		
		if(loadState)
		{
			// On a JSON or world-id failure the pulse set stays cleared. A failure partway through
			// fromJSONObject keeps whatever pulses were already added.
			try
			{
				this.savedState = FileUtils.getJSONObject(
								State.instance().getWorld().
								getActiveWorldGen().getEtcPath()+"arcState.json");
				// fromJSONObject appends to activePulses, which is why the queue is cleared first.
				this.fromJSONObject(this.savedState);
			}
			catch(JSONException | WorldIdNotSetException ex) { }
		}
		
		try
		{
			CommandProperties properties = new CommandProperties();
			properties.setBoolean("simple", true);
			properties.setString("message", "Arc state has been reset"+
									(loadState?" to the last saved state.":"")+".");
			properties.setString("color", "#F00");
			
			// The notification is queued whether or not loading succeeded.
			State.instance().getGame().
				addIncomingRequest("CORE.COMMAND.CLIENT.NOTIFICATION", properties);
		}
		catch(CommandNotSupportedException | IsNotServerInvokedCommand e) { /* Do nothing. */ }
	}
	
	public void registerArcComponent(PlaceableItemInstance pii)
	{
		// An item flagged as both generator and consumer goes into both maps under the same id.
		if(pii.getArcHandler() != null && pii.hasPlacer())
		{
			if(pii.getItemDef().isArcGenerator())
				this.generators.put(pii.getItemInstanceId(), pii);
			
			if(pii.getItemDef().isArcConsumer())
				this.consumers.put(pii.getItemInstanceId(), pii);
		}
	}
	
	public void removeArcComponent(PlaceableItemInstance pii)
	{
		// Every location of every active pulse that points at this exact instance is dropped,
		// whatever its block or slot. A pulse left with no locations stays queued until its next
		// step returns false.
		if(pii.getArcHandler() != null)
		{
			if(pii.getItemDef().isArcGenerator())
				this.generators.remove(pii.getItemInstanceId());
			
			if(pii.getItemDef().isArcConsumer())
				this.consumers.remove(pii.getItemInstanceId());
			
			List expiredLocations = new ArrayList();
			
			Iterator ii = this.activePulses.iterator();

			while(ii.hasNext())
			{
				ArcPulse arcPulse = (ArcPulse)ii.next();
				
				Iterator iii = arcPulse.getLocations().iterator();
				
				while(iii.hasNext())
				{
					ItemLocation itemLocation = (ItemLocation)iii.next();
					
					if(itemLocation.getPlaceableItem() == pii)
						expiredLocations.add(itemLocation);
				}
				
				if(expiredLocations.size() > 0)
				{
					arcPulse.expire(expiredLocations);
					
					expiredLocations.clear();
				}
			}
		}
	}
	
	/**
	 * Generators are checked first. A dual-role item is the same instance in both maps, so the
	 * order does not change the result.
	 */
	public PlaceableItemInstance getArcComponent(long placeableItemInstanceId)
	{
		PlaceableItemInstance component = (PlaceableItemInstance)this.generators.get(placeableItemInstanceId);
		
		if(component == null)
			component = (PlaceableItemInstance)this.consumers.get(placeableItemInstanceId);
		
		return component;
	}
	
	/**
	 * Returns null when the magnitude is exactly NON_PULSE or there are no outputs, and then no id
	 * is consumed. The pulse is not queued here; update adds what generateArc returns.
	 */
	public ArcPulse newArcPulse(PlaceableItemInstance generator,double magnitude,List outputs)
	{
		return ((magnitude != ArcPulse.NON_PULSE) && (outputs.size() != 0)?
						new ArcPulse(generator,this.nextPulseId++,magnitude,outputs):null);
	}
	
	/**
	 * Matches on identity, block 8 and slot, and returns the first match in queue order.
	 */
	public ArcPulse pulseInItemAt(PlaceableItemInstance pii,int slot)
	{
		Iterator ii = this.activePulses.iterator();
		
		while(ii.hasNext())
		{
			ArcPulse arcPulse = (ArcPulse)ii.next();
			
			Iterator iii = arcPulse.getLocations().iterator();
			
			while(iii.hasNext())
			{
				ItemLocation itemLocation = (ItemLocation)iii.next();
				
				if((itemLocation.getPlaceableItem() == pii) &&
					(itemLocation.getBlock() == 8) &&
					(itemLocation.getSlot() == slot))
				{
					return arcPulse;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Same search, but skips the given pulse; update uses it to find another pulse on the same
	 * slot.
	 */
	public ArcPulse pulseInItemAt(PlaceableItemInstance pii,int slot,ArcPulse arcPulse)
	{
		Iterator ii = this.activePulses.iterator();
		
		while(ii.hasNext())
		{
			ArcPulse currentArcPulse = (ArcPulse)ii.next();
			
			if(arcPulse == currentArcPulse)
				continue;
			
			Iterator iii = currentArcPulse.getLocations().iterator();
			
			while(iii.hasNext())
			{
				ItemLocation itemLocation = (ItemLocation)iii.next();

				if((itemLocation.getPlaceableItem() == pii) &&
					(itemLocation.getBlock() == 8) &&
					(itemLocation.getSlot() == slot))
				{
					return currentArcPulse;
				}
			}
		}
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.Game.IUpdateable#update(long)
	 */
	@Override
	public void update(long game_time)
	{
		// With frequency 4, the first pass runs on the sixth call after a reset. The counter is
		// then set to 0 and incremented to 1, so later passes fall every five calls.
		if(this.pulseCounter > this.pulseResetFrequency)
		{
			Iterator ii = this.activePulses.iterator();
			
			ArcPulse arcPulse;
			
			/*
			 * We step all of the current pulses.
			 */
			while(ii.hasNext())
				if(!(arcPulse = (ArcPulse)ii.next()).step())
					this.expiredPulses.add(arcPulse);
			
			// Removal waits until iteration ends rather than going through the iterator.
			this.activePulses.removeAll(this.expiredPulses);
			this.expiredPulses.clear();			
			
			/*
			 * Allow any arc generators to spawn a new pulse into their conduit network.
			 */
			ii = this.generators.values().iterator();
			
			// New pulses join the queue after stepping, so they first move on the next pass.
			while(ii.hasNext())
			{
				this.generatedPulse = ((PlaceableItemInstance)ii.next()).
										getArcHandler().generateArc();

				if(this.generatedPulse != null)
				{
					this.activePulses.add(this.generatedPulse);
				}
			}
			
			/*
			 * Consumers that are not also generators update their state first, then the generators.
			 */
			ii = this.consumers.values().iterator();
			
			// Dual-role items are skipped here so the generator loop below updates them exactly
			// once.
			while(ii.hasNext())
			{
				PlaceableItemInstance pii = (PlaceableItemInstance)ii.next();
				
				if(!pii.getItemDef().isArcGenerator())
					pii.getArcHandler().updateState();
			}
			
			ii = this.generators.values().iterator();
			
			while(ii.hasNext())
				((PlaceableItemInstance)ii.next()).getArcHandler().updateState();
			
			List newLocations = new ArrayList();
			
			/*
			 * Remove pulses without magnitude and expire locations where another
			 * live pulse occupies the same slot.
			 */
			ii = this.activePulses.iterator();
			
			// If pulses A then B both sit on conduit X slot 2, A sees B there and drops that
			// location at once. When B is checked, A is no longer there, so B keeps it. Only the
			// earlier pulse in the queue loses a shared slot.
			while(ii.hasNext())
			{
				arcPulse = (ArcPulse)ii.next();
				
				if(arcPulse.getPulseMagnitude() == ArcPulse.NON_PULSE)
				{
					this.expiredPulses.add(arcPulse);
					
					continue;
				}
				
				ItemLocation itemLocation;
				ArcPulse cpPulse;
				
				Iterator iii = arcPulse.getLocations().iterator();
				
				while(iii.hasNext())
				{
					itemLocation = (ItemLocation)iii.next();
					
					if(((cpPulse = this.pulseInItemAt(itemLocation.getPlaceableItem(),itemLocation.
							getSlot(),arcPulse)) != null) && 
							(cpPulse.getPulseMagnitude() != ArcPulse.NON_PULSE))
					{
						newLocations.add(itemLocation);
					}
				}
				
				if(newLocations.size() > 0)
				{
					arcPulse.expire(newLocations);
					
					newLocations.clear();
				}
			}
			
			this.activePulses.removeAll(this.expiredPulses);
			this.expiredPulses.clear();
			
			// Reset before the increment below, so the next call sees 1.
			this.pulseCounter=0l;
		}
		
		this.pulseCounter++;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject jsonObject)
	{
		// Throws JSONException if nextPulseId or activePulses is missing. A bad pulse entry
		// becomes a dead pulse with no locations, which the next step removes.
		this.nextPulseId = jsonObject.getLong("nextPulseId");
			
		for(int i=0;i<jsonObject.getJSONArray("activePulses").length();i++)
			this.activePulses.add(new ArcPulse(jsonObject.getJSONArray("activePulses").getJSONObject(i)));
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		// The array is created empty and filled through getJSONArray, so an empty queue saves as
		// an empty list.
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("nextPulseId", this.nextPulseId);
		jsonObject.put("activePulses", new JSONArray());
			
		Iterator ii = this.activePulses.iterator();
			
		while(ii.hasNext())
			jsonObject.getJSONArray("activePulses").put(((ArcPulse)ii.next()).toJSONObject());
		
		return jsonObject;
	}
}
