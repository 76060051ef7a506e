/*
 * Keeps a placed item's display state in step with the world calendar. init caches the item and
 * the calendar, and each update switches the state between "day" and "night". init must run before
 * update, which reads the cached calendar.
 */
package net.elvolin.state.item.arc.action.update;

import net.elvolin.state.State;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.action.update.IPlaceableItemUpdateAction;
import net.elvolin.world.environment.calendar.BaseCalendar;

public class SolarArcGeneratorUpdateAction implements IPlaceableItemUpdateAction {
	private PlaceableItemInstance	placeableItemInstance;
	private BaseCalendar			calendar;
	
	@Override
	public void init(PlaceableItemInstance placeableItemInstance) {
		this.placeableItemInstance	= placeableItemInstance;
		this.calendar				= State.instance().getWorld().getSubsystems().getEnvironment().getCalendar();
	}
	
	@Override
	public void update(long elapsedTime) {
		if(calendar.isDaytime()) {
			// A state is flipped only from its opposite, so any other current state is left
			// untouched.
			if("night".equals(placeableItemInstance.getCurrentState())) {
				placeableItemInstance.setCurrentState("day");
			}
		} else {
			if("day".equals(placeableItemInstance.getCurrentState())) {
				placeableItemInstance.setCurrentState("night");
			}
		}
	}
}
