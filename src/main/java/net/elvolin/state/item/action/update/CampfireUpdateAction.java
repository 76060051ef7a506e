/*
 * Runs a placed campfire each tick along two separate timers. While it has a placer, it queues
 * environment damage against itself about every two seconds. Separately, each melt interval it
 * checks one tile in turn: first its grounded tile, then the four orthogonal neighbours. If that
 * tile's topmost layer is marked "melts" in the tileset, it erases the layer through a
 * terrain-edit request. After five tiles melting stops, and damage carries on.
 */
package net.elvolin.state.item.action.update;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

public class CampfireUpdateAction implements IPlaceableItemUpdateAction {

	/**
	 * The centre comes first, then the four neighbours; neighborIndex walks this table once.
	 */
	private static int[][] offsets = new int[][]{
		{ 0, 0},
		{ 0,-1},
		{ 0, 1},
		{-1, 0},
		{+1, 0}
	};
	
	private PlaceableItemInstance placeable;
	private long meltDuration=0;
	private int tickElapsed=0;
	private int neighborIndex = 0;
	private long damageInterval = 2000;
	private int damageAccumulated=0;
	private Point groundedLocation = null;
	private Instance instance = null;
	
	@Override
	public void init(PlaceableItemInstance placeable) {
		this.placeable = placeable;
		// Each melt step waits one sixth of a durability value drawn once from the definition's
		// main state. For example, a durability of 600000 gives steps of 100000.
		this.meltDuration = FastMath.valueFromRandomDefinition(this.placeable.getItemDef().getProps().getJSONObject("states").getJSONObject("main").getJSONObject("durability"))/6;
		this.groundedLocation = placeable.getGroundedLocation();
		this.instance = State.instance().getWorld().getInstance(placeable.getInstanceId());
	}

	@Override
	public void update(long elapsed) {
		
		tickElapsed+=elapsed;
		
		if(this.placeable.hasPlacer()) {
			
			damageAccumulated+=elapsed;
			
			// The threshold is strictly greater than 2000, and the whole accumulated amount is
			// sent. Ticks of 1500 and 600 send 2100.
			if(damageAccumulated > damageInterval) {
				
				try {
					
					CommandProperties damage;
									
					(damage = new CommandProperties()).setLong("placeableItemInstanceId", this.placeable.getItemInstanceId());
					damage.setInt("dmgApplied", damageAccumulated);
					damage.setString("dmgType", "ENVIRONMENT");
					damage.setBoolean("noActor", true);
					damage.setInstance("instance", this.instance);
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.DAMAGE.PLACEABLE", damage);
	
				} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) { /* noop */ }

				
				damageAccumulated=0;
			}
		
		}
		
		if(tickElapsed>this.meltDuration && this.neighborIndex<5) {
			try {
				
				int x=this.groundedLocation.getX()+CampfireUpdateAction.offsets[this.neighborIndex][0],
					y=this.groundedLocation.getY()+CampfireUpdateAction.offsets[this.neighborIndex][1];
				
				int layer=this.instance.getTerrain().getTopmostLayerAt(x, y);
				
				if(State.instance().getWorld().getTileset().isLayer(this.instance.getLayersPreset(), layer, "melts")) {

					try {
						
						CommandProperties properties;
						
						(properties = new CommandProperties()).set("chunksUpdated", this.instance.getTerrain().updateLayers(null, layer, x, y, Terrain.TERRAIN_EDIT_MODE_ERASE));
					
						properties.setInstance("instance", this.instance);
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.EDIT.TERRAIN", properties);
			
					} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) { /* no-op */ }
	
				}
					
			} catch (Exception e) { /* noop */ }
				
			// The index advances and the timer resets even if the tile didn't melt or a lookup
			// threw, so each tile gets exactly one try.
			this.neighborIndex++;
			this.tickElapsed=0;
		}
	}

}
