/*
 * A generator whose output follows the world calendar: it gives its configured amount by day and
 * 0.0 at night.
 */
package net.elvolin.state.item.arc.handler;

import net.elvolin.state.State;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.environment.calendar.BaseCalendar;

public class SolarGeneratorArcHandler extends GeneratorArcHandler implements IArcHandler{
	private BaseCalendar calendar;
	
	@Override
	public void init(PlaceableItemInstance pii){
		super.init(pii);
		
		// The calendar is cached here, so init must run before getGeneratedArcs.
		calendar = State.instance().getWorld().getSubsystems().getEnvironment().getCalendar();
	}

	@Override
	public double getGeneratedArcs(){
		//Only generates during daytime.
		return calendar.isDaytime() ? generatedArcs : 0.0;
	}
}
