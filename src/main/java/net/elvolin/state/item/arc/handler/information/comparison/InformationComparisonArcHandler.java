/*
 * Base for gates that switch their output on a comparison of two information values rather than on
 * input pulses. updateState caches the supply pulse, finds the two information providers and their
 * sibling indices, and refreshes a JSON snapshot. stepOutRequest and the subclasses'
 * conditionSatisfiedByInputs then read those cached fields, so updateState must run before they
 * give meaningful answers. Subclasses supply only the test, built on valueOfInputA, valueOfInputB
 * and the static compare.
 */
package net.elvolin.state.item.arc.handler.information.comparison;

import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.ArcPulse;
import net.elvolin.state.item.arc.handler.BaseArcHandler;
import net.elvolin.state.item.arc.handler.information.IInformationProviderArcHandler;
import net.elvolin.state.item.arc.handler.information.ex.UncomparableException;

import org.json.JSONObject;

public abstract class InformationComparisonArcHandler extends BaseArcHandler{

	public static final int CONDUIT_INDEX_SUPPLY = 0;
	public static final int CONDUIT_INPUT_A = 0;
	public static final int CONDUIT_INPUT_B = 1;
	
	/**
	 * Set only by updateState and null until its first call, which makes isPowered and
	 * stepOutRequest return false.
	 */
	private ArcPulse supplyPulse;
	private IInformationProviderArcHandler providerA;
	private IInformationProviderArcHandler providerB;
	private int indexA;
	private int indexB;
	/**
	 * Snapshot reused across updates. Keys s, a and b are removed when their source is absent so
	 * old values do not linger, and p holds the output decision.
	 */
	private JSONObject state = new JSONObject();
	
	public abstract boolean conditionSatisfiedByInputs();
	
	/**
	 * Returns null when the slot holds no item, when the item has no active sibling location, or
	 * when that location's handler cannot provide information.
	 */
	public IInformationProviderArcHandler getInformationProvider(int index) {
		ItemInstance ii = this.pii.getInventoryItem(index,12);
		
		if(ii!=null) {
			PlaceableItemInstance pii = ii.getActiveSiblingLocation(13);
			
			if(pii!=null && pii.getArcHandler() instanceof IInformationProviderArcHandler) {
				return (IInformationProviderArcHandler)pii.getArcHandler();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns -1 when the slot is empty; the result becomes the index argument of the provider's
	 * informationRequest.
	 */
	public int indexOfSibling(int index) {
		ItemInstance ii = this.pii.getInventoryItem(index,12);
		
		if(ii!=null) {
			return ii.indexOfSibling(13);
		}
		return -1;
	}
	
	@Override
	public void updateState() {
		super.updateState();
		
		supplyPulse = this.getArcManager().pulseInItemAt(this.getPlaceableItemInstance(), CONDUIT_INDEX_SUPPLY);
		providerA = this.getInformationProvider(CONDUIT_INPUT_A);
		providerB = this.getInformationProvider(CONDUIT_INPUT_B);
		indexA = this.indexOfSibling(CONDUIT_INPUT_A);
		indexB = this.indexOfSibling(CONDUIT_INPUT_B);
		
		// Exceptions from the providers or the JSON writes are caught, so the method returns
		// normally and keys written before the failure stay in place.
		try {
			if(supplyPulse!=null) {
				state.put("s", supplyPulse.getPulseMagnitude());
			}else {
				if(state.has("s")) {
					state.remove("s");
				}
			}
			
			if(providerA!=null) {
				state.put("a", this.valueOfInputA());
			}else {
				if(state.has("a")) {
					state.remove("a");
				}
			}
			
			if(providerB!=null) {
				state.put("b", this.valueOfInputB());
			}else {
				if(state.has("b")) {
					state.remove("b");
				}
			}
			
			// p follows the output decision but also requires a supply magnitude above zero.
			state.put("p", this.conditionSatisfiedByInputs() && supplyPulse!=null && supplyPulse.getPulseMagnitude()>0);
		}catch(Exception e) {}
	}

	@Override
	public boolean stepOutRequest(ArcPulse pulse, int conduitIndex) {
		// Relies on the supply pulse and providers cached by the last updateState, so the pulse
		// and conduitIndex arguments do not affect the answer.
		if(this.isPowered(supplyPulse) && this.conditionSatisfiedByInputs()) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public boolean stepThroughRequest(ArcPulse pulse, int ingressConduitIndex, int egressConduitIndex) {
		// Only pulses entering on the supply conduit may pass, whatever the egress conduit.
		if(ingressConduitIndex==CONDUIT_INDEX_SUPPLY) {
			return true;
		}else {
			return false;
		}
	}
	
	protected boolean isPowered(ArcPulse pulse) {
		if(pulse != null && pulse.getPulseMagnitude()>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Queries the provider on every call, so updateState and a later conditionSatisfiedByInputs
	 * can see different values if the provider changes in between.
	 */
	protected Object valueOfInputA() {
		if(providerA == null) {
			return null;
		}else {
			return providerA.informationRequest(indexA, IInformationProviderArcHandler.INFORMATION_TYPE_ALL);
		}
	}
	
	protected Object valueOfInputB() {
		if(providerB == null) {
			return null;
		}else {
			return providerB.informationRequest(indexB, IInformationProviderArcHandler.INFORMATION_TYPE_ALL);
		}
	}
	
	/**
	 * Turns Integer into Long and Float into Double. It then compares mixed numbers by widening
	 * Long to double, maps a Boolean to 0 or 1 when set against a number, and compares Strings
	 * lexicographically. For example, Long 2 against Double 2.5 compares 2.0 with 2.5 and returns
	 * a negative value, and true against Long 1 returns 0. Any other pairing, including a number
	 * against a String, falls through to UncomparableException.
	 */
	protected final static int compare(Object a, Object b) throws UncomparableException{
		//Convert Integer to Long
		if(a instanceof Integer) {
			Long na = new Long((Integer)a);
			a = na;
		}
		
		if(b instanceof Integer) {
			Long nb = new Long((Integer)b);
			b = nb;
		}
				
		//Convert Floats to Doubles
		if(a instanceof Float) {
			Double na = new Double((Float)a);
			a = na;
		}
		
		if(b instanceof Float) {
			Double nb = new Double((Float)b);
			b = nb;
		}
		
		// The Boolean exclusion sends number-against-Boolean pairs to the conversion branches
		// below.
		if(a instanceof Long && !(b instanceof Boolean)) {
			if(b instanceof Long) {
				return ((Long)a).compareTo((Long)b);
			}else if(b instanceof Double) {
				Double temp = ((Long)a).doubleValue();
				return temp.compareTo((Double)b);
			}
		}else if(a instanceof Double && !(b instanceof Boolean)) {
			if(b instanceof Long) {
				Double temp = ((Long)b).doubleValue();
				return ((Double)a).compareTo(temp);
			}else if(b instanceof Double) {			
				return ((Double)a).compareTo((Double)b);
			}
		}else if(a instanceof Boolean && b instanceof Boolean) {
			// Boolean ordering puts false before true.
			return ((Boolean)a).compareTo((Boolean)b);
		}else if(a instanceof Boolean && (b instanceof Long || b instanceof Double)) {
			//Convert boolean to number
			if(b instanceof Long) {
				Long temp = ((Boolean)a) ? new Long(1L) : new Long(0L);
				return temp.compareTo((Long)b);
			}else if(b instanceof Double) {
				Double temp = ((Boolean)a) ? new Double(1D) : new Double(0D);
				return temp.compareTo((Double)b);
			}
		}else if((a instanceof Long || a instanceof Double) && b instanceof Boolean) {
			//Convert boolean to number
			if(a instanceof Long) {
				Long temp = ((Boolean)b) ? new Long(1L) : new Long(0L);
				return ((Long)a).compareTo(temp);
			}else if(a instanceof Double) {
				Double temp = ((Boolean)b) ? new Double(1D) : new Double(0D);
				return ((Double)a).compareTo(temp);
			}
		}else if(a instanceof String && b instanceof String) {
			return ((String)a).compareTo((String)b);
		}
		
		throw new UncomparableException(a, b);
	}

	/**
	 * Returns the live snapshot rather than a copy, so later updates show through and changes made
	 * by the caller alter it.
	 */
	public JSONObject getArcInformationComparisonState() {
		return state;
	}
}
