/*
 * Makes a placed item an arc consumer that needs a fixed number of arcs, read from its definition,
 * to be powered. Power is recomputed from the arc manager on state or conduit changes, and from
 * the pulse's size when a pulse steps in.
 */
package net.elvolin.state.item.arc.handler;

import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.ArcPulse;

import org.json.JSONException;

public class ConsumerArcHandler extends BaseArcHandler implements IArcHandler {
	double arcsConsumed = 0.0;
	
	@Override
	public void init(PlaceableItemInstance pii) {
		super.init(pii);
		
		try {
			arcsConsumed = pii.getItemDef().getProps().getDouble("arcsConsumed");
		} catch (JSONException e) {}
	}

	@Override
	public void conduitStateUpdated(int action, int slotIndex) {
		if(action==8) {
			pii.setPowered(arcMan.pulseInItemAt(pii, slotIndex)!=null);
		}		
	}

	@Override
	public void updateState() {
		pii.setPowered(arcMan.pulseInItemAt(pii, 0)!=null);
	}
	
	@Override
	public boolean stepInRequest(ArcPulse arcPulse, int channel) {
		pii.setPowered(arcPulse.getPulseMagnitude()>=getArcsConsumed());
		
		// The cost is taken from the pulse even when the pulse fell short.
		arcPulse.alterPulse(-getArcsConsumed());
		
		return pii.isPowered();
	}
	
	protected double getArcsConsumed() {
		return arcsConsumed;
	}
}
