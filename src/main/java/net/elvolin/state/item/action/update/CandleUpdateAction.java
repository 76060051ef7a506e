/*
 * Makes a placed candle wear itself down. While it has a placer, elapsed time is accumulated, and
 * once more than two seconds have built up, an environment damage request is queued against the
 * candle. The damage equals the accumulated milliseconds, and the counter then resets.
 */
package net.elvolin.state.item.action.update;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;

public class CandleUpdateAction implements IPlaceableItemUpdateAction {
	
	private PlaceableItemInstance placeable;
	private long damageInterval = 2000;
	private int damageAccumulated=0;
	private Instance instance = null;
	
	@Override
	public void init(PlaceableItemInstance placeable) {
		this.placeable = placeable;
		this.placeable.getGroundedLocation();
		this.instance = State.instance().getWorld().getInstance(placeable.getInstanceId());
	}

	@Override
	public void update(long elapsed) {
		
		if(this.placeable.hasPlacer()) {
			
			damageAccumulated+=elapsed;
			
			// With ticks of 1500 then 600 ms, the second tick sends 2100 damage; exactly 2000 does
			// not trigger.
			if(damageAccumulated > damageInterval) {
				
				try {
					
					CommandProperties damage;
									
					(damage = new CommandProperties()).setLong("placeableItemInstanceId", this.placeable.getItemInstanceId());
					damage.setInt("dmgApplied", damageAccumulated);
					damage.setString("dmgType", "ENVIRONMENT");
					damage.setBoolean("noActor", true);
					damage.setInstance("instance", this.instance);
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.DAMAGE.PLACEABLE", damage);
	
				} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) { /* no-op */ }

				
				// The counter resets even if the request is rejected, so that damage is dropped.
				damageAccumulated=0;
			}
		
		}
	}

}
