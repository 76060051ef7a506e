/*
 * Lifecycle handler whose creation and destruction callbacks simply run the base handler's
 * behaviour unchanged.
 */
package net.elvolin.state.item.lifecycle;

import net.elvolin.state.item.ItemInstance;

public class ConduitItemLifecycleHandler extends BaseItemLifecycleHandler {
	@Override
	public void itemCreated(ItemInstance instance) {		
		super.itemCreated(instance);
	}
	
	@Override	
	public void itemDestroyed(ItemInstance instance) {		
		super.itemDestroyed(instance);
	}
}
