/*
 * Loads one game instance from its config directory and keeps it running. The constructor reads
 * instance.json for the spawn point and track listing, falling back to defaults. init must then be
 * called to build the terrain and the placeable, waypoint and NPC caches, recompute chunk
 * impassability flags, register NPCs, set up placeables and biomes, and finally register the
 * instance with the game. Each update ticks the registered updateables, then every biome, then the
 * track listing. The remaining methods answer range queries over characters, route loot to
 * consumers, serialise the instance for an account and save each part to its file.
 */
package net.elvolin.world.instance;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.elvolin.Game.IUpdateable;
import net.elvolin.command.CommandProperties;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.math.Point;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.NpcCache;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.lootConsumer.ILootConsumer;
import net.elvolin.state.waypoint.WaypointCache;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.world.instance.music.TrackListing;
import net.elvolin.world.terrain.Terrain;
import net.elvolin.world.terrain.Tileset;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Instance implements IUpdateable {
	public static final long NULL_INSTANCE_ID = -1l;
	
	public static final long WORLD_INSTANCE_ID = 0l;
	
	private Logger logger = LoggerFactory.getLogger(Instance.class);
	
	private long instanceId;
	
	private JSONObject instanceDefinition;
	
	private Terrain terrain;
	
	private PlaceableItemCache placeableItemCache;
	
	private WaypointCache waypointCache;
	
	private NpcCache npcCache;
	
	private Point playerSpawn;
	
	private TrackListing trackListing;
	
	/**
	 * Named values set at runtime; as a ConcurrentHashMap it throws NullPointerException for a
	 * null name or value, and save does not write its contents.
	 */
	protected ConcurrentHashMap runtimeProperties;

	/**
	 * Objects ticked on each update; registerUpdateable keeps them free of duplicates, and the
	 * concurrent queue can be changed while update iterates over it.
	 */
	protected ConcurrentLinkedQueue<IUpdateable> updateables;
	
	/**
	 * Consumers offered loot in registration order by informLootConsumers; the first that accepts
	 * an item ends the search.
	 */
	protected ConcurrentLinkedQueue<ILootConsumer> lootConsumers;

	protected abstract String getId();

	/**
	 * instanceId is set before the definition is read because getInstanceFile builds the path from
	 * it, e.g. id 7 gives the instances path followed by 7/instance.json.
	 */
	protected Instance(long instanceId) {
		this.instanceId=instanceId;
		
		this.updateables=new ConcurrentLinkedQueue<>();
		this.lootConsumers=new ConcurrentLinkedQueue<>();
		
		this.runtimeProperties=new ConcurrentHashMap();
		
		this.instanceDefinition=FileUtils.getJSONObject(this.getInstanceFile());

		// Any failure reading the spawn, such as a missing key, sets the spawn to (0,0) and logs
		// an error instead of aborting construction.
		try {
			this.playerSpawn=new Point(this.instanceDefinition.getJSONObject("spawn"));
		} catch (Exception e) {
			this.playerSpawn=new Point(0,0);
			
			this.logger.error("Player spawn for {} is not defined.",instanceId);
		}

		// Likewise, a missing or unreadable track listing becomes an empty one, so update and save
		// have a listing to use.
		try{
			this.trackListing=new TrackListing(this.instanceDefinition.getJSONObject("trackListing"));
		}catch(Exception e) {
			this.trackListing=new TrackListing();
			
			this.logger.error("Track listing for {} is not defined.",instanceId);
		}
	}

	/**
	 * Loads terrain.dat from this instance's config directory and takes the tileset and seed from
	 * the current world.
	 */
	public void init() {
		this.init(
			FileUtils.file(this.getTerrainFile()),
			State.instance().getWorld().getTileset(),
			State.instance().getWorld().getSeed()
		);
	}

	/**
	 * Order matters: the terrain and the three caches must exist before placeables are processed
	 * and before flag computation, NPC registration, placeable setup and biome init use them. The
	 * instance registers itself with the game only at the end, after every field that update reads
	 * has been set.
	 */
	public void init(String terrainFile, Tileset tileset, Object seed) {
		this.terrain=new Terrain(this.instanceId,terrainFile,tileset,this.instanceDefinition,seed);

		this.placeableItemCache=new PlaceableItemCache(FileUtils.getJSONObject(this.getPlaceableItemCacheFile()),this);

		this.waypointCache=new WaypointCache(FileUtils.getJSONObject(this.getWaypointCacheFile()),this);
		
		this.npcCache=new NpcCache(FileUtils.getJSONObject(this.getNpcCacheFile()),this);

		// Placeables in the definition are handed to the cache once and then removed, so the next
		// save writes a definition without them and a reload does not process them again. If
		// processing throws a JSONException, the key stays.
		if(this.instanceDefinition.has("placeables")) {
			try {
				this.placeableItemCache.processPlaceables(this.instanceDefinition.getJSONArray("placeables"));
				
				this.instanceDefinition.remove("placeables");
			} catch (JSONException e) {
				
			}
		}

		this.computeImpassabilityFlags();

		/**
		 * Register NPCs as updateables so they can update
		 * their world state
		 */

		for(NonPlayerCharacter npc: this.getNpcCache().list()) {
			this.registerUpdateable(npc);
		}

		/**
		 * Register loot consumers / updateables from PlaceableItemInstances
		 */

		for(PlaceableItemInstance p: this.getPlaceableItemCache().list()) {
			p.initUpdateAction();
			
			p.initLootConsumer();
		}

		// Each biome present in the terrain is given this instance; update later calls the same
		// biomes by index.
		for(Byte biomeIndex: this.terrain.getBiomeIndices()) {
			this.terrain.getBiome(biomeIndex).init(this);
		}

		// Registered only now, so the game never ticks an instance whose terrain or caches are
		// still null.
		State.instance().getGame().registerUpdateable(this);

		this.logger.info("Instance {} Loaded.",this.getId());
		this.logger.info("Instance has Spawn: {}.",this.getPlayerSpawn());
		this.logger.info("Instance {} has {} updateables.",this.getId(),this.updateables.size());
		this.logger.info("Instance {} has {} lootConsumers.",this.getId(),this.lootConsumers.size());
		this.logger.info("Instance {} has {} placeable items.",this.getId(),this.placeableItemCache.list().size());
	}

	/**
	 * Walks the square terrain one chunk at a time, using each chunk's corner coordinate to find
	 * its id, and has that chunk recompute its flags. For a side of 256 and a chunk size of 32, x
	 * and y each take 8 values, so 64 chunks are visited.
	 */
	protected void computeImpassabilityFlags() {
		this.logger.info("Computing Impassability Flags (for instance '{}') ...", this.getId());

		long dtstart=System.nanoTime();

		short side=this.getTerrain().getSize();

		short ts=State.instance().getWorld().getTileset().getChunkSize();

		for(int x=0;x<side;x+=ts) {
			for(int y=0;y<side;y+=ts) {
				this.getTerrain().getChunk(this.getTerrain().getChunkIdForCoord(x,y)).recomputeImpassabilityFlags();
			}
		}

		// Elapsed nanoseconds divided by 1e9 gives the seconds that are logged.
		this.logger.info("...Done in {} seconds.",(double)(System.nanoTime()-dtstart)/1000000000.0d);
	}
	
	public Object getRuntimeProperty(String propName) {
		return this.runtimeProperties.get(propName);
	}
	
	public boolean hasRuntimeProperty(String propName) {
		return this.runtimeProperties.containsKey(propName);
	}
	
	public void setRuntimeProperty(String propName, Object value) {
		this.runtimeProperties.put(propName,value);
	}

	/**
	 * Delegates to the chunk containing the coordinate, so init must have built the terrain first.
	 */
	public boolean isTileImpassable(Point coords) {
		return this.getTerrain().getChunkForCoord(coords.getX(),coords.getY()).isTileImpassable(coords);
	}

	public long getInstanceId() {
		return this.instanceId;
	}

	public final Point getPlayerSpawn() {
		return this.playerSpawn;
	}

	public JSONObject getInstanceDefinition() {
		return this.instanceDefinition;
	}
	
	/**
	 * Returns the live properties object from the definition, so changes to it are kept and saved.
	 * If the key is missing or is not an object, a new empty object is returned and changes to it
	 * are lost.
	 */
	public JSONObject getInstanceProperties() {
		if(this.instanceDefinition.has("properties")) {
			try {
				return this.instanceDefinition.getJSONObject("properties");
			} catch (JSONException e) {
				
			}
		}
		
		return new JSONObject();
	}

	/**
	 * Returns null when the definition has no string under 'terrain'; toBytes writes this value as
	 * it is.
	 */
	public String getLayersPreset() {
		try {
			return this.getInstanceDefinition().getString("terrain");
		} catch (JSONException e) {
			return null;
		}
	}

	public PlaceableItemCache getPlaceableItemCache() {
		return this.placeableItemCache;
	}

	public WaypointCache getWaypointCache() {
		return this.waypointCache;
	}
	
	public NpcCache getNpcCache() {
		return this.npcCache;
	}

	public Terrain getTerrain() {
		return this.terrain;
	}

	/**
	 * Synchronized so the contains check and the add happen together and two threads cannot both
	 * add the same object; duplicates are judged by equals.
	 */
	public synchronized void registerUpdateable(IUpdateable updateable) {
		if(!this.updateables.contains(updateable)) {
			this.updateables.add(updateable);
		}
	}

	public synchronized void unregisterUpdateable(IUpdateable updateable) {
		this.updateables.remove(updateable);
	}
	
	public synchronized void registerLootConsumer(ILootConsumer lootConsumer) {
		if(!this.lootConsumers.contains(lootConsumer)) {
			this.lootConsumers.add(lootConsumer);
		}
	}

	public synchronized void unregisterLootConsumer(ILootConsumer lootConsumer) {
		this.lootConsumers.remove(lootConsumer);
	}

	/**
	 * Checks for the instance directory itself, which is the same path getConfigPath uses without
	 * the trailing slash.
	 */
	public static boolean instanceExists(long instanceId) {
		return FileUtils.fileExists(State.instance().getWorld().getActiveWorldGen().getEtcPath() + "instances/" + instanceId);
	}

	/**
	 * Any failure reaching the active world generator yields an empty string, and config paths
	 * then become bare relative paths starting with the id.
	 */
	public static String getInstancePath() {
		try{
			return State.instance().getWorld().getActiveWorldGen().getEtcPath() + "instances/";
		}catch(Exception e) {
			return "";
		}
	}

	public String getConfigPath() {
		return Instance.getInstancePath() + this.instanceId + "/";
	}

	protected String getInstanceFile() {
		return this.getConfigPath() + "instance.json";
	}

	protected String getTerrainFile() {
		return this.getConfigPath() + "terrain.dat";
	}

	protected String getPlaceableItemCacheFile() {
		return this.getConfigPath() + "placeableItemCache.json";
	}

	protected String getNpcCacheFile() {
		return this.getConfigPath() + "npcCache.json";
	}

	protected String getWaypointCacheFile() {
		return this.getConfigPath() + "waypointCache.json";
	}

	/**
	 * Each part is written in its own try block, so a failure in one part is logged and does not
	 * stop the others from being saved.
	 */
	public void save() {
		try {this.terrain.saveTerrainData();} catch (Exception e) {this.logger.error("Error persisting terrain (for instance '{}')",this.getId(),e);}

		// The current track listing is copied into the definition first, so the constructor reads
		// it back on the next load.
		try {this.instanceDefinition.put("trackListing",this.trackListing.toJSONObject()); FileUtils.writeJSON(this.getInstanceFile(), this.instanceDefinition, State.instance().getWorld().isJsonWriteReadable());} catch (Exception e) {this.logger.error("Error persisting instance definition (for instance '{}')",this.getId(),e);}

		try {FileUtils.writeJSON(this.getPlaceableItemCacheFile(), this.placeableItemCache.toJSONObject(), State.instance().getWorld().isJsonWriteReadable());} catch (Exception e) {this.logger.error("Error persisting placeable item cache (for instance '{}')",this.getId(),e);}

		try {FileUtils.writeJSON(this.getWaypointCacheFile(), this.waypointCache.toJSONObject(), State.instance().getWorld().isJsonWriteReadable());} catch (Exception e) {this.logger.error("Error persisting waypoint cache (for instance '{}')",this.getId(),e);}
		
		try {FileUtils.writeJSON(this.getNpcCacheFile(), this.npcCache.toJSONObject(), State.instance().getWorld().isJsonWriteReadable());} catch (Exception e) {this.logger.error("Error persisting npc cache (for instance '{}')",this.getId(),e);}
	}

	public int numberOfCharactersInRangeOf(int range, net.elvolin.state.character.Character c) {
		return this.numberOfCharactersInRange(range, c.getLocation(), c);
	}

	public int numberOfCharactersInRange(int range, Point location) {
		return this.numberOfCharactersInRange(range, location, null);
	}

	/**
	 * Dispatches on the excluded character's type so that it is left out of its own group only. An
	 * excluding character that is neither a PlayerCharacter nor a NonPlayerCharacter makes this
	 * return 0.
	 */
	public int numberOfCharactersInRange(int range, Point location, net.elvolin.state.character.Character excluding) {
		int count=0;

		if(excluding!=null) {
			if(excluding instanceof PlayerCharacter) {
				count+=this.numberOfPCsInRange(range, location, (PlayerCharacter)excluding);
				
				count+=this.numberOfNPCsInRange(range, location);
			}else if(excluding instanceof NonPlayerCharacter) {
				count+=this.numberOfPCsInRange(range, location);
				
				count+=this.numberOfNPCsInRange(range, location, (NonPlayerCharacter)excluding);
			}
		}else {
			count+=this.numberOfPCsInRange(range, location);
			
			count+=this.numberOfNPCsInRange(range, location);
		}
		
		return count;
	}
	
	/**
	 * Matches with Point.equals, so only NPCs standing on exactly that location are returned.
	 */
	public Collection npcsAt(Point location) {
		Collection<NonPlayerCharacter> npcs=new ArrayList();

		for(NonPlayerCharacter character: this.getNpcCache().list()) {
			if(character.getLocation().equals(location)) {
				npcs.add(character);
			}
		}
		
		return npcs;
	}

	public Collection charactersInRangeOf(int range, net.elvolin.state.character.Character c) {
		return this.charactersInRange(range, c.getLocation(), c);
	}

	public Collection charactersInRange(int range, Point location) {
		return this.charactersInRange(range, location, null);
	}

	/**
	 * Built like numberOfCharactersInRange: players are added first, then NPCs, and an excluding
	 * character of neither type gives an empty collection.
	 */
	public Collection charactersInRange(int range, Point location, net.elvolin.state.character.Character excluding) {
		Collection characters=new ArrayList();

		if(excluding!=null) {
			if(excluding instanceof PlayerCharacter) {
				characters.addAll(this.pcsInRange(range, location, (PlayerCharacter)excluding));
				
				characters.addAll(this.npcsInRange(range, location));
			}else if(excluding instanceof NonPlayerCharacter) {
				characters.addAll(this.pcsInRange(range, location));
				
				characters.addAll(this.npcsInRange(range, location, (NonPlayerCharacter)excluding));
			}
		}else {
			characters.addAll(this.pcsInRange(range, location));
			
			characters.addAll(this.npcsInRange(range, location));
		}
		
		return characters;
	}

	public int numberOfPCsInRange(int range, Point location) {
		int count=0;

		// Players come from global state filtered to this instance's id, while the NPC methods
		// read this instance's own cache.
		Collection<PlayerCharacter> pcs=State.instance().listActiveCharactersInInstance(this.getInstanceId());

		// Adding 1 and testing with < lets a squared distance equal to range*range pass. For range
		// 3 the bound is 10, so with whole-number distances a squared distance of 9 is in range
		// and 10 is not. The terrain size is passed to each distance call.
		int distanceSq=(range*range)+1;

		for(PlayerCharacter p: pcs) {
			if(FastMath.distanceSquared(p.getLocation(),location,this.getTerrain().getSize())<distanceSq) {
				count++;
			}
		}

		return count;
	}

	public int numberOfPCsInRangeOf(int range, PlayerCharacter c) {
		return this.numberOfPCsInRange(range, c.getLocation(), c);
	}

	public int numberOfPCsInRange(int range, Point location, PlayerCharacter excluding) {
		int count=0;

		Collection<PlayerCharacter> pcs=State.instance().listActiveCharactersInInstance(this.getInstanceId());

		int distanceSq=(range*range)+1;

		for(PlayerCharacter p: pcs) {
			// Exclusion uses equals; by the equals contract a null excluding matches no one, so
			// every player in range is counted.
			if(!p.equals(excluding) && FastMath.distanceSquared(p.getLocation(),location,this.getTerrain().getSize())<distanceSq) {
				count++;
			}
		}

		return count;
	}

	public Collection pcsInRange(int range, Point location) {
		Collection<PlayerCharacter> pcs=new ArrayList<>();

		Collection<PlayerCharacter> activePcs=State.instance().listActiveCharactersInInstance(this.getInstanceId());

		int distanceSq=(range*range)+1;

		for(PlayerCharacter p: activePcs) {
			if(FastMath.distanceSquared(p.getLocation(),location,this.getTerrain().getSize())<distanceSq) {
				pcs.add(p);
			}
		}

		return pcs;
	}

	public Collection pcsInRangeOf(int range, PlayerCharacter c) {
		return this.pcsInRange(range, c.getLocation(), c);
	}

	public Collection pcsInRange(int range, Point location, PlayerCharacter excluding) {
		Collection<PlayerCharacter> pcs=new ArrayList();

		Collection<PlayerCharacter> activePcs=State.instance().listActiveCharactersInInstance(this.getInstanceId());

		int distanceSq=(range*range)+1;

		for(PlayerCharacter p: activePcs) {
			if(!p.equals(excluding) && FastMath.distanceSquared(p.getLocation(),location,this.getTerrain().getSize())<distanceSq) {
				pcs.add(p);
			}
		}

		return pcs;
	}

	public int numberOfNPCsInRange(int range, Point location) {
		int count=0;

		Collection<NonPlayerCharacter> npcs=this.getNpcCache().list();

		int distanceSq=(range*range)+1;

		for(NonPlayerCharacter n:npcs) {
			if(FastMath.distanceSquared(n.getLocation(),location,this.getTerrain().getSize())<distanceSq) {
				count++;
			}
		}

		return count;
	}

	public int numberOfNPCsInRangeOf(int range, NonPlayerCharacter c) {
		return this.numberOfNPCsInRange(range, c.getLocation(), c);
	}

	public int numberOfNPCsInRange(int range, Point location, NonPlayerCharacter excluding) {
		int count=0;

		Collection<NonPlayerCharacter> npcs=this.getNpcCache().list();

		int distanceSq=(range*range)+1;

		for(NonPlayerCharacter n: npcs) {
			if(!n.equals(excluding) && FastMath.distanceSquared(n.getLocation(),location,this.getTerrain().getSize())<distanceSq) {
				count++;
			}
		}

		return count;
	}

	public Collection npcsInRange(int range, Point location) {
		Collection<NonPlayerCharacter> npcs=new ArrayList();

		Collection<NonPlayerCharacter> activeNpcs=this.getNpcCache().list();

		int distanceSq=(range*range)+1;

		for(NonPlayerCharacter n: activeNpcs) {
			if(FastMath.distanceSquared(n.getLocation(),location,this.getTerrain().getSize())<distanceSq) {
				npcs.add(n);
			}
		}

		return npcs;
	}

	public Collection npcsInRangeOf(int range, NonPlayerCharacter c) {
		return this.npcsInRange(range, c.getLocation(), c);
	}

	public Collection npcsInRange(int range, Point location, NonPlayerCharacter excluding) {
		Collection<NonPlayerCharacter> npcs=new ArrayList();

		Collection<NonPlayerCharacter> activeNpcs=this.getNpcCache().list();

		int distanceSq=(range*range)+1;

		for(NonPlayerCharacter n: activeNpcs) {
			if(!n.equals(excluding) && FastMath.distanceSquared(n.getLocation(),location,this.getTerrain().getSize())<distanceSq) {
				npcs.add(n);
			}
		}

		return npcs;
	}

	@Override
	public void update(long elapsed) {
		// Weakly consistent iteration: an object registered or removed during this loop may or may
		// not be ticked on this pass, and no ConcurrentModificationException is thrown.
		for(IUpdateable updateable: this.updateables) {
			updateable.update(elapsed);
		}
		
		// Biomes are ticked after all updateables, and the track listing is ticked last.
		for(Byte biomeIndex: this.terrain.getBiomeIndices()) {
			this.terrain.getBiome(biomeIndex).update(elapsed,this);
		}
		
		this.trackListing.update(elapsed,this);
	}

	/**
	 * The write order here is the layout a reader must follow: definition, layer preset, size as a
	 * short, chunks, NPC count as a short, then each NPC. Any exception ends the writing, is logged,
	 * and is rethrown unchecked, so no partial bytes are returned.
	 */
	public byte[] toBytes(Account account) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(baos);

		try {
			//Refresh what the active character sees on the minimap
			account.getActiveCharacter().initChunksVisibleOnMinimap();
			
			account.getActiveCharacter().initPlaceablesVisibleOnMinimap();
			
			dos.writeUTF(this.getInstanceDefinition().toString());

			dos.writeUTF(this.getLayersPreset());
			
			dos.writeShort(this.getTerrain().getSize());

			dos.write(this.getTerrain().getTerrainChunks(account));

			Collection<NonPlayerCharacter> npcs=this.getNpcCache().list();

			dos.writeShort(npcs.size());

			for(NonPlayerCharacter npc:npcs) {
				dos.write(CharacterSerializer.nonPlayerCharacterToBytes(npc,16881));
			}

			// Closing before toByteArray below flushes anything the stream still holds into baos.
			dos.close();
		}catch(Exception e) {
			this.logger.error("Error serialising instance '{}'",this.getId(),e);

			throw new IllegalStateException("Could not serialise instance "+this.getId(),e);
		}

		return baos.toByteArray();
	}

	/**
	 * Unlike the range methods above, this uses the two-argument distance without the terrain size
	 * and an inclusive <= against the plain squared radius, and it adds NPCs before players. For
	 * tileRadius 2, a character at squared distance 4 is included.
	 */
	public Collection findCharactersInRangeOf(int tileRadius, Point location) {
		Collection characters=new ArrayList();

		Collection<NonPlayerCharacter> npcs=this.getNpcCache().list();

		Collection<PlayerCharacter> pcs=State.instance().listActiveCharactersInInstance(this.getInstanceId());

		int radiusSq=tileRadius*tileRadius;

		for(NonPlayerCharacter n:npcs) {
			if(FastMath.distanceSquared(n.getLocation(),location)<=radiusSq) {
				characters.add(n);
			}
		}

		for(PlayerCharacter pc:pcs) {
			if(FastMath.distanceSquared(pc.getLocation(),location)<=radiusSq) {
				characters.add(pc);
			}
		}

		return characters;
	}
	
	/**
	 * Each consumer, in registration order, is asked whether it takes loot from this source, at
	 * this location and of this item. The first whose consumeLoot returns true ends the search,
	 * and a false lets the next consumer try. If none accepts, nothing else happens here.
	 */
	public void informLootConsumers(Object lootSource, Point location, ItemDefAndStackSize lootItem, CommandProperties props) {
		for(ILootConsumer lootConsumer: this.lootConsumers) {
			if(lootConsumer.consumesLootGeneratedBy(lootSource)) {
				if(lootConsumer.consumesLootGeneratedAt(location)) {
					if(lootConsumer.consumesItem(lootItem)) {
						if(lootConsumer.consumeLoot(lootItem,props)) {
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same search for currency, except that the third check only asks whether the consumer takes
	 * currency at all.
	 */
	public void informLootConsumers(Object lootSource, Point location, ICurrency lootCurrency, CommandProperties props) {
		for(ILootConsumer lootConsumer: this.lootConsumers) {
			if(lootConsumer.consumesLootGeneratedBy(lootSource)) {
				if(lootConsumer.consumesLootGeneratedAt(location)) {
					if(lootConsumer.consumesCurrency()) {
						if(lootConsumer.consumeLoot(lootCurrency,props)) {
							break;
						}
					}
				}
			}
		}
	}
}
