/*
 * Models an arc battery on top of the generator handler. Incoming pulses charge it up to a maximum
 * read from the item definition, and each getGeneratedArcs call draws the generation rate out of
 * the stored charge. The charge is written to the item's user-defined data, and the item's state
 * moves through empty, quarter, half, threeQuarters and full as the charge fraction crosses those
 * bands. Family 1 information requests get charge readings keyed by conduit position.
 */
package net.elvolin.state.item.arc.handler;

import net.elvolin.state.character.Character;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.ArcPulse;
import net.elvolin.state.item.arc.handler.information.IInformationProviderArcHandler;

import org.json.JSONException;

public class BatteryArcHandler extends GeneratorArcHandler implements IInformationProviderArcHandler {
	public static final int		CURRENT_ARC_CAPACITY_RAW				= 0;
	public static final int		CURRENT_ARC_CAPACITY_PERCENTAGE			= 1;
	
	
	/**
	 * Conduit positions that informationRequest answers under family 1.
	 */
	public static final int		CONDUIT_CURRENT_ARC_CAPACITY_PERCENTAGE	= 0;
	public static final int		CONDUIT_CURRENT_ARC_CAPACITY_RAW		= 1;
	public static final int		CONDUIT_MAXIMUM_ARC_CAPACITY			= 2;
	public static final int		CONDUIT_CURRENT_ARCS_PER_PULSE			= 3;
	
	private double				maximumCapacity							= 0.0;
	private double				currentCapacity							= 0.0;
	
	/**
	 * Fraction from the last state update; it decides band transitions and is the value reported
	 * as the percentage reading.
	 */
	private double				previousChargeFraction					= 0.0;
	private double				lastGeneratedArcs						= 0.0;
	
	@Override
	public void init(PlaceableItemInstance pii) {
		super.init(pii);
		
		try {
			this.maximumCapacity		= pii.getItemDef().getProps().getDouble("maximumArcCapacity");
			this.currentCapacity		= pii.getUserDefinedData().has("arcBatteryCurrentCapacity")?pii.getUserDefinedData().getDouble("arcBatteryCurrentCapacity"):0.0;
		} catch (JSONException e) {}
	}
	
	protected void chargeBattery(ArcPulse arcPulse) {
		if(arcPulse == null || arcPulse.getPulseMagnitude() <= 0.0) {
			return;
		}
		
		// Charging happens only while the battery is at or below maximum; at exactly maximum the
		// whole pulse is added and then handed back by the clamp below.
		if(currentCapacity <= maximumCapacity) {
			currentCapacity += arcPulse.getPulseMagnitude();
			
			if(currentCapacity > maximumCapacity) {
				// Only the part that fit is taken from the pulse: with maximum 100, current 90 and
				// a pulse of 25, current becomes 115, alterPulse receives -(25 - 15) = -10, and
				// current is clamped to 100.
				arcPulse.alterPulse(-(arcPulse.getPulseMagnitude() - (currentCapacity - maximumCapacity)));
				currentCapacity = maximumCapacity;
			} else {
				arcPulse.alterPulse(-arcPulse.getPulseMagnitude());
			}
			
			saveCapacity();
			updateChargeState();
		}
	}

	@Override
	public ArcPulse generateArc() {
		ArcPulse arcPulse = super.generateArc();
		
		if(arcPulse != null && arcPulse.getPulseMagnitude() > 0) {
			saveCapacity();
			updateChargeState();
		}
		
		return arcPulse;
	}
	
	/**
	 * Uses the configured rate unless an information provider linked through conduit slot 0 of
	 * CONDUIT_INFORMATION_IN_BLOCK supplies an override as family 1.
	 */
	protected double getArcsGenerated() {
		double generatedArcs = this.generatedArcs;
		
		ItemInstance conduit										= pii.getInventoryItem(0, Character.CONDUIT_INFORMATION_IN_BLOCK);
		PlaceableItemInstance activeConduitInformationSibling		= null;
		
		if(conduit != null && (activeConduitInformationSibling=conduit.getActiveSiblingLocation(Character.CONDUIT_INFORMATION_OUT_BLOCK))!=null) {
			try {
				// The linked sibling's handler is cast to an information provider and asked for
				// family 1 at the conduit's sibling index; a null answer keeps the configured
				// rate.
				Double generatedArcsOverride							= 
						(Double)(
								(IInformationProviderArcHandler)activeConduitInformationSibling.getArcHandler()
						).informationRequest(
								conduit.indexOfSibling(Character.CONDUIT_INFORMATION_OUT_BLOCK),
								1
						);
				
				generatedArcs = generatedArcsOverride!=null?generatedArcsOverride:generatedArcs;
			} catch (Exception e) {
				// fall back to the configured generation rate
			}
		}
		
		return generatedArcs;
	}
	
	@Override
	public double getGeneratedArcs() {
		double generatedArcs	= getArcsGenerated();
		
		// Discharge is all-or-nothing: with 3 stored and a rate of 5, nothing is drawn and 0 is
		// reported; with 8 stored, 5 is drawn and 3 remain.
		if(currentCapacity < generatedArcs) {
			lastGeneratedArcs	= 0;
		} else {
			lastGeneratedArcs	= generatedArcs;
			
			currentCapacity -= generatedArcs;
		}
		
		return lastGeneratedArcs;
	}

	@Override
	public boolean stepInRequest(ArcPulse arcPulse, int channel) {
		chargeBattery(arcPulse);
		
		return true;
	}
	
	private void saveCapacity() {
		try {
			pii.getUserDefinedData().put("arcBatteryCurrentCapacity", currentCapacity);
		} catch (Exception e) {}
	}
	
	private void updateChargeState() {
		double currentChargeFraction;
		
		// The state changes only when the previous fraction lay in a different band: 0.3 after 0.2
		// sets "half", while 0.4 after 0.3 changes nothing.
		if((currentChargeFraction = (currentCapacity/maximumCapacity)) == 0.0) {
			if(previousChargeFraction > 0.0) {
				pii.setCurrentState("empty");
			}
		} else if(currentChargeFraction <= 0.25) {
			if(previousChargeFraction <= 0.0 || previousChargeFraction > 0.25) {
				pii.setCurrentState("quarter");
			}
		} else if(currentChargeFraction <= 0.5) {
			if(previousChargeFraction <= 0.25 || previousChargeFraction > 0.5) {
				pii.setCurrentState("half");
			}
		} else if(currentChargeFraction <= 0.75) {
			if(previousChargeFraction <= 0.5 || previousChargeFraction > 0.75) {
				pii.setCurrentState("threeQuarters");
			}
		} else {
			if(previousChargeFraction <= 0.75) {
				pii.setCurrentState("full");
			}
		}
		
		previousChargeFraction = currentChargeFraction;
	}
	
	@Override
	public Object informationRequest(int positionInParent, int... informationOutputFamilies) {
		// The first family 1 in the list answers for positionInParent; an unknown position falls
		// through to later families and finally to null.
		for(int informationOutputFamily:informationOutputFamilies) {
			if(1 == informationOutputFamily) {
				switch(positionInParent) {
					case CONDUIT_CURRENT_ARC_CAPACITY_PERCENTAGE:
						return previousChargeFraction;
					case CONDUIT_CURRENT_ARC_CAPACITY_RAW:
						return currentCapacity;
					case CONDUIT_MAXIMUM_ARC_CAPACITY:
						return maximumCapacity;
					case CONDUIT_CURRENT_ARCS_PER_PULSE:
						return getArcsGenerated();
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean conformsToInformationContract(int positionInParent, int... informationOutputFamilies) {
		for(int informationOutputFamily:informationOutputFamilies) {
			if(1 == informationOutputFamily) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void updateInformationValue(Object informationValue) {
		// nothing to do.  we are the source of the value.
	}
	
	@Override
	public Object getInformationValue() {
		return null;
	}
}
