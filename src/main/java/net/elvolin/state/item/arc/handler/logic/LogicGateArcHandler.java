/*
 * Base for logic gates driven by pulses on three conduits: supply at 0, input A at 1 and input B
 * at 2. updateState caches the pulses found on those conduits and refreshes a JSON snapshot.
 * stepOutRequest combines the cached supply with the subclass's conditionSatisfiedByInputs, so
 * updateState must run before the gate answers. Subclasses express their truth table through
 * twoStateEvaluation or singleStateEvaluation.
 */
package net.elvolin.state.item.arc.handler.logic;

import net.elvolin.state.item.arc.ArcPulse;
import net.elvolin.state.item.arc.handler.BaseArcHandler;

import org.json.JSONObject;

public abstract class LogicGateArcHandler extends BaseArcHandler{

	public static final int CONDUIT_INDEX_SUPPLY = 0;
	public static final int CONDUIT_INPUT_A = 1;
	public static final int CONDUIT_INPUT_B = 2;
	
	private ArcPulse supplyPulse;
	private ArcPulse inputAPulse;
	private ArcPulse inputBPulse;
	private JSONObject state = new JSONObject();
	
	public abstract boolean conditionSatisfiedByInputs();
	
	@Override
	public void updateState() {
		super.updateState();
		
		supplyPulse = this.getArcManager().pulseInItemAt(this.getPlaceableItemInstance(), CONDUIT_INDEX_SUPPLY);
		inputAPulse = this.getArcManager().pulseInItemAt(this.getPlaceableItemInstance(), CONDUIT_INPUT_A);
		inputBPulse = this.getArcManager().pulseInItemAt(this.getPlaceableItemInstance(), CONDUIT_INPUT_B);
		
		// Any exception is caught, so keys already written stay and p may keep its previous value.
		try {
			if(supplyPulse!=null) {
				state.put("s", supplyPulse.getPulseMagnitude());
			}else {
				if(state.has("s")) {
					state.remove("s");
				}
			}
			if(inputAPulse!=null) {
				state.put("a", inputAPulse.getPulseMagnitude());
			}else {
				if(state.has("a")) {
					state.remove("a");
				}
			}
			if(inputBPulse!=null) {
				state.put("b", inputBPulse.getPulseMagnitude());
			}else {
				if(state.has("b")) {
					state.remove("b");
				}
			}
			// Unlike stepOutRequest, p also requires a supply magnitude above zero.
			state.put("p", this.conditionSatisfiedByInputs() && supplyPulse!=null && supplyPulse.getPulseMagnitude()>0);
		}catch(Exception e) {}
	}

	@Override
	public boolean stepOutRequest(ArcPulse pulse, int conduitIndex) {
		if(this.isPowered(supplyPulse) && this.conditionSatisfiedByInputs()) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public boolean stepThroughRequest(ArcPulse pulse, int ingressConduitIndex, int egressConduitIndex) {
		if(ingressConduitIndex==CONDUIT_INDEX_SUPPLY) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Matches the pair exactly. For example, (true, false) holds only when A is powered and B is
	 * not.
	 */
	protected boolean twoStateEvaluation(boolean stateA,boolean stateB) {
		boolean inputAPowered = this.isPowered(inputAPulse);
		boolean inputBPowered = this.isPowered(inputBPulse);
		
		if(inputAPowered == stateA && 
				inputBPowered == stateB) {
			return true;
		}else {
			return false;
		}
	}
	
	protected boolean singleStateEvaluation(boolean stateA) {
		boolean inputAPowered = this.isPowered(inputAPulse);
		
		if(inputAPowered == stateA) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Any non-null pulse counts as powered, even one of magnitude 0.
	 */
	protected boolean isPowered(ArcPulse pulse) {
		if(pulse != null) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Returns the live snapshot, not a copy.
	 */
	public JSONObject getArcLogicState() {
		return state;
	}
}
