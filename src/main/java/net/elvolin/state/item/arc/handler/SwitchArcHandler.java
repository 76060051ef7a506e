/*
 * Passes a pulse only when via equals from, and emits only while the state string ends in "On";
 * this check is case-sensitive, so "on" does not match.
 */
package net.elvolin.state.item.arc.handler;

import net.elvolin.state.item.arc.ArcPulse;

public class SwitchArcHandler extends BaseArcHandler implements IArcHandler{
	@Override
	public boolean stepThroughRequest(ArcPulse pulse, int via, int from){
		return via == from;
	}
	
	@Override
	public boolean stepOutRequest(ArcPulse pulse, int from){
		return pii.getCurrentState().endsWith("On");
	}
}
