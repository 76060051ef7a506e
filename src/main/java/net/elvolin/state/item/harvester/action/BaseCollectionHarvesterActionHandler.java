/*
 * Base for collection handlers: both harvest checks answer false unless a subclass overrides them,
 * and neither interface method is implemented here.
 */
package net.elvolin.state.item.harvester.action;

import net.elvolin.math.Point;
import net.elvolin.state.item.Item;
import net.elvolin.world.instance.Instance;

public abstract class BaseCollectionHarvesterActionHandler implements IHarvesterActionHandler {

	protected boolean canHarvestFromLayer(Item toolItem,Instance instance,Point actionPoint) {
		return false;
	}
	
	protected boolean canHarvestFromCharacter(Item toolItem,Instance instance,Point actionPoint) {
		return false;
	}
}
