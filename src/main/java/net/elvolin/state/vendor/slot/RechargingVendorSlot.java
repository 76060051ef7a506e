/*
 * Vendor slot that locks after each successful purchase and unlocks once the configured recharge
 * time has built up across update ticks. Both changes queue a slot-update command for the owning
 * vendor instance, and dehydrate saves only the elapsed counter.
 */
package net.elvolin.state.vendor.slot;

import net.elvolin.Game.IUpdateable;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargingVendorSlot extends SimpleVendorSlot implements IUpdateable {
	private long	rechargeTime;
	/**
	 * Time accumulated since the last purchase, or -1 while the slot is available; isAvailable and
	 * update both key off this sentinel.
	 */
	private long	accumulatedDelta;
	
	private void requestVendorSlotUpdate() {
		try {
			CommandProperties properties = new CommandProperties();
			
			properties.setVendorInstance("vendorInstance", this.getVendorInstance());
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.UPDATE.VENDOR.SLOT", properties);
		} catch (CommandNotSupportedException e) {
			return;
		} catch (IsNotServerInvokedCommand e) {
			return;
		}
	}
	
	@Override
	public String handlePurchase(PlayerCharacter character, NonPlayerCharacter vendor) {
		String rtn = super.handlePurchase(character, vendor);
		
		// Only a successful purchase, which the parent signals with null, starts the recharge.
		if(rtn == null) {
			this.accumulatedDelta = 0L;
			
			requestVendorSlotUpdate();
		}
		
		return rtn;
	}

	@Override
	public void update(long delta) {
		if(this.accumulatedDelta!=-1) {
			this.accumulatedDelta+=delta;
			
			// Example: recharge 5000 with ticks of 2000 gives 2000, 4000, 6000; the third tick
			// makes the slot available.
			if(this.accumulatedDelta>=this.rechargeTime) {
				this.accumulatedDelta = -1;
				
				requestVendorSlotUpdate();
			}
		}
	}

	@Override
	public JSONObject dehydrate() {
		// An available slot saves nothing, so a later hydrate with that null keeps the -1 set by
		// fromJSONObject.
		if(this.accumulatedDelta!=-1) {
			try {
				JSONObject hydratedState = new JSONObject();
				
				hydratedState.put("currentAccumulatedDelta", this.accumulatedDelta);
				
				return hydratedState;
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	public void hydrate(JSONObject hydratedState) {
		if(hydratedState!=null) {
			try {
				this.accumulatedDelta = hydratedState.getLong("currentAccumulatedDelta");
			}catch(JSONException je) {}
		}
	}

	@Override
	public boolean isAvailable() {
		return this.accumulatedDelta==-1;
	}
	
	@Override
	public void fromJSONObject(JSONObject slot) {
		super.fromJSONObject(slot);
		
		// Reads recharge from the props the parent just stored; each load starts the slot
		// available.
		this.rechargeTime = this.getProps().getLong("recharge");
		this.accumulatedDelta = -1;
	}
}
