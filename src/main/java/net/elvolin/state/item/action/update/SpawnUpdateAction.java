/*
 * Runs an NPC spawner placed in the world. init reads the limit, radius, interval and weighted NPC
 * list from the item's user-defined data, and counts the NPCs already tied to this spawner. Each
 * interval, update rolls a weighted pick, looks for a passable point within the radius, and queues
 * a spawn request stamped with the spawner's id. update never raises spawnCount itself; callers
 * adjust it through decrementSpawnCount and incrementSpawnCount.
 */
package net.elvolin.state.item.action.update;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

public class SpawnUpdateAction implements IPlaceableItemUpdateAction {

	private int spawnCount;
	private PlaceableItemInstance placeable;
	private long respawnInterval;
	private long elapsedTime;
	private int respawnLimit;
	private int respawnRadius;
	private Set<NpcSpawnEntry> npcEntries;
	private Instance instance;

	public boolean canSpawnNPC(String npcId) {
		for(NpcSpawnEntry entry:npcEntries) 
			if(entry.npcId.equals(npcId)) 
				return true;
		
		return false;
	}
	
	@Override
	public void init(PlaceableItemInstance placeable) {
		spawnCount=0;
		this.placeable=placeable;
		
		this.respawnLimit = this.placeable.getUserDefinedData().getInt("respawnLimit");
		this.respawnRadius = this.placeable.getUserDefinedData().getInt("respawnRadius");
		// respawnRate is in seconds; for example, 30 gives a 30000 ms interval.
		this.respawnInterval = this.placeable.getUserDefinedData().getLong("respawnRate")*1000;
		// immediateSpawn starts the timer full, so the first update already reaches the interval.
		this.elapsedTime = this.placeable.getUserDefinedData().getBoolean("immediateSpawn") ? this.respawnInterval : 0;
		this.npcEntries = new TreeSet<NpcSpawnEntry>();
		
		this.instance = State.instance().getWorld().getInstance(placeable.getInstanceId());
		
		// Chances are summed first so each entry's weight is its share of the total. Chances 1 and
		// 3 give weights 0.25 and 0.75.
		double totalWeight=0;
		
		for(int index=0; index<this.placeable.getUserDefinedData().getJSONArray("npcs").length(); index++)
			totalWeight+=this.placeable.getUserDefinedData().getJSONArray("npcs").getJSONObject(index).getDouble("chance");
		
		for(int index=0; index<this.placeable.getUserDefinedData().getJSONArray("npcs").length(); index++)
			this.npcEntries.add(new NpcSpawnEntry(this.placeable.getUserDefinedData().getJSONArray("npcs").getJSONObject(index),totalWeight));
		
		Collection<NonPlayerCharacter> npcs = instance.getNpcCache().list();
		
		// Counting stops once the count reaches respawnLimit, since a higher count can't change
		// whether update spawns.
		for(NonPlayerCharacter npc:npcs) {
			if(npc.getSpawnerId()==placeable.getItemInstanceId())
				spawnCount++;
			if(spawnCount>=this.respawnLimit)
				break;
		}
	}

	@Override
	public void update(long elapsed) {
		if(this.placeable==null)
			return;
		
		this.elapsedTime+=elapsed;
		
		// The timer resets as soon as the interval is reached, whether or not a spawn follows.
		if(this.elapsedTime>=this.respawnInterval) {
			this.elapsedTime=0;
			
			if(this.spawnCount<this.respawnLimit) {
				
				// roll against the cumulative entry weights to pick the npc
				double roll = WorldGenerator.getRandom().nextDouble();
				
				double cumulative = 0;
				
				// Entries go lightest first. With weights 0.25 and 0.75, a roll of 0.6 passes the
				// first and picks the second at cumulative 1.0.
				for(NpcSpawnEntry entry:this.npcEntries) {
					
					cumulative+=entry.weight;
					
					if(roll<=cumulative) {
						
						// Distance 3.0 at angle 0 gives offsets of 3 and 0 before wrapping by
						// terrain size.
						this.spawnDistance = WorldGenerator.getRandom().nextDouble() * this.respawnRadius;
						this.spawnAngle = WorldGenerator.getRandom().nextDouble() * Math.PI * 2;
						
						this.spawnLocation=new Point(
							FastMath.wrap(this.placeable.getLocation().getX()+(int)Math.floor(this.spawnDistance * Math.cos(this.spawnAngle)),this.instance.getTerrain().getSize()), 
							FastMath.wrap(this.placeable.getLocation().getY()+(int)Math.floor(this.spawnDistance * Math.sin(this.spawnAngle)),this.instance.getTerrain().getSize())
						);
						
						int tries=0;
						
						try {
							// The point is resampled up to 100 times while its chunk reports the
							// tile impassable. Once the loop ends, or a chunk lookup throws, the
							// spawn goes ahead at the current point.
							while(	tries<100 &&
									(instance.getTerrain().getChunk(instance.getTerrain().getChunkIdForCoord(this.spawnLocation.getX(), this.spawnLocation.getY()))).isTileImpassable(this.spawnLocation))
							{
								
								this.spawnDistance = WorldGenerator.getRandom().nextDouble() * this.respawnRadius;
								this.spawnAngle = WorldGenerator.getRandom().nextDouble() * Math.PI * 2;
								
								this.spawnLocation=new Point(
									FastMath.wrap(this.placeable.getLocation().getX()+(int)Math.floor(this.spawnDistance * Math.cos(this.spawnAngle)),this.instance.getTerrain().getSize()), 
									FastMath.wrap(this.placeable.getLocation().getY()+(int)Math.floor(this.spawnDistance * Math.sin(this.spawnAngle)),this.instance.getTerrain().getSize())
								);

								tries++;
							}
							
							if(tries>100) {
								// no spawn
								this.elapsedTime=this.respawnInterval; // check again immediately
								return;
							}
						
						} catch(Exception e) { /* no-op */ }
						
						// An entry flagged unique is skipped if any NPC in the instance already
						// matches it. Later entries then also cover the roll, so the next one is
						// picked instead.
						if(	SpawnUpdateAction.isUnique(entry.npcId) &&
							(new Object(){ 
								public boolean run(String npcTemplateId) {
									boolean found = false;
									Collection<NonPlayerCharacter> npcs = instance.getNpcCache().list();
									for(NonPlayerCharacter npc:npcs) {
										if(npc.getNpcDef().equals(npcTemplateId)) {
											found=true;
											break;
										}
									}
									
									return found;
								}
							}
							).run(entry.npcId)
						)	continue;
						
						try {
							CommandProperties spawn;
							
							(spawn = new CommandProperties()).setString("npcTemplateId", entry.npcId);
							spawn.setPoint("location", this.spawnLocation);
							spawn.setLong("spawnerId", this.placeable.getItemInstanceId());
							spawn.setInstance("instance", instance);
							
							// One spawn per tick at most; a rejected request falls through to the
							// next entry.
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.SPAWN.NPC", spawn);
							
							return;
						} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) { }
					}
				
				}
				
			}
			
		}

	}
	
	/**
	 * A missing "unique" flag or any lookup error counts as not unique.
	 */
	private static boolean isUnique(String npcId) {
		try {
			return 	State.instance().getWorld().getNpcDefinitions().getNpcDef(npcId).has("unique") && 
					State.instance().getWorld().getNpcDefinitions().getNpcDef(npcId).getBoolean("unique");
		} catch(Exception e) { 
			return false;
		}
	}
	
	/**
	 * Scratch values for the current spawn attempt, overwritten on every sample.
	 */
	private double spawnDistance = 0;
	private double spawnAngle = 0;
	private Point spawnLocation = new Point(0,0);
	
	/**
	 * No bounds are applied here, so the count can drop below zero or pass respawnLimit.
	 */
	public void decrementSpawnCount() {
		this.spawnCount--;
	}
	
	public void incrementSpawnCount() {
		this.spawnCount++;
	}

}
