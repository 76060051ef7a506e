package net.elvolin.world.instance.spawner;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.world.instance.TransientInstance;
import net.elvolin.world.instance.TransientInstanceCache;
import net.elvolin.world.instance.spawner.ex.InstanceSpawnException;

import org.json.JSONObject;

/**
 * After the default spawn, scatters the items in "randomSpawns" over random passable tiles.
 */
public class MineshaftInstanceSpawner extends DefaultInstanceSpawner {
	@Override
	public TransientInstance spawnInstance(TransientInstanceCache cache, long id, String template) throws InstanceSpawnException {
		TransientInstance ret;
		
		JSONObject instanceDef;
		
		ret=super.spawnInstance(cache,id,template);
		
		instanceDef=ret.getInstanceDefinition();
		
		/* For each thing we find in here - spawn that mount of items randomly around the space */
		try {
			JSONObject randomSpawns;
			
			// Maps item name to count, so {"ore":3} queues three placements. Without the key, the
			// instance is returned with no spawns.
			for(String item:JSONObject.getNames(randomSpawns=instanceDef.getJSONObject("randomSpawns"))) {
				int count;
				
				count=randomSpawns.getInt(item);
				
				/*
				 * This isn't terribly efficient, revisit if we have to support thousands of spawns
				 */
				for(int i=0;i<count;i++) {
					Point spawnError;
					
					/*
					 * Throwing at the wall to find somewhere to place the new item.
					 */
					do {
						// Coordinates fall in [0, size). Picks repeat until a tile has a layer and
						// passable terrain, so terrain with no such tile never ends the loop.
						spawnError=new Point(
								(short)(WorldGenerator.getRandom().nextDouble()*ret.getTerrain().getSize()),
								(short)(WorldGenerator.getRandom().nextDouble()*ret.getTerrain().getSize())
						);
					} while(ret.getTerrain().getTopmostLayerAt(spawnError.getX(),spawnError.getY(),true)<0 || ret.getTerrain().isTileImpassableAccordingToTerrain(spawnError.getX(),spawnError.getY()));
					
					try {
						CommandProperties properties;
						(properties=new CommandProperties()).setItem("item",State.instance().getWorld().getItemDefinitions().getItemDef(item));
						properties.setPoint("location",spawnError);
						properties.setInstance("instance",ret);
						// Placement is queued, and the tile check looks only at terrain, so two
						// items may land on one tile.
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLACE.ITEM",properties);
					} catch (CommandNotSupportedException e) {
					} catch (IsNotServerInvokedCommand e) {
					}
				}
			}
		} catch(Exception e) {
			/* No random spawns, accept the Instance */
		}
		
		return ret;
	}
}
