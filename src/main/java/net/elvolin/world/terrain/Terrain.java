package net.elvolin.world.terrain;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.IPlacementStrategy;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.placement.DefaultPlacementStrategy;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.util.pathing.PathingTile;
import net.elvolin.util.pathing.astar.AStarPathingResolver;
import net.elvolin.world.biome.Biome;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.event.IElevationChangeListener;
import net.elvolin.world.terrain.event.ITerrainChangeListener;
import net.elvolin.world.terrain.rendering.terrain.AdjacentTileTerrainRenderingStrategy;
import net.elvolin.world.terrain.rendering.terrain.DefaultTerrainRenderingStrategy;
import net.elvolin.world.terrain.rendering.terrain.ITerrainRenderingStrategy;
import net.elvolin.world.terrain.rendering.terrain.ITerrainRenderingStrategy.TerrainBlockReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tile data of one instance: a 16-bit layer mask (bit n = layer n of the instance's layers preset),
 * an elevation byte and a biome id per tile, every array x-major (index = x*size+y). Holds the
 * chunks, the biomes of the preset and the rendering and placement strategies built on that data.
 * <p>
 * terrain.dat (DataOutputStream, big-endian, uncompressed):
 * <pre>
 * short size                    side length in tiles, a multiple of the chunk size
 * short mask[size*size]         layer mask per tile
 * byte  elevation[size*size]
 * byte  biome[size*size]        biome id per tile
 * </pre>
 * Without that file the terrain is built flat from the instance definition: "size" (required),
 * "defaultLayer" (default 0) and "defaultBiome" (default 0), elevation 0. The seed is not used by
 * that build. A world generator saves the result with saveTerrainData(). The definition's optional
 * "placementStrategy" object is the init data of the placement strategy.
 * <p>
 * Chunk blob written by getTerrainChunk:
 * <pre>
 * int   chunkId
 * per tile of the chunk, x-major from its top-left tile:
 *   short   layer mask
 *   byte    elevation
 *   byte    biome id
 *   boolean impassable (terrain and placeables, as the chunk holds it)
 *   byte    n, then n times (ubyte x, ubyte y): tile sprite cells, bottom layer first
 *   byte    m, then m times (ubyte x, ubyte y): elevation sprite cells
 * short count, then count times PlaceableItemInstance.toBytes() for the placeables in the chunk
 * </pre>
 * getTerrainChunks writes a short chunk count followed by that many blobs.
 * <p>
 * Editor batch read by updateLayers(Account, EnhancedDataInputStream): short count, then count
 * times (short x, short y, byte layer, byte mode). With an account, x and y are offsets from the
 * left and top edges of that account's screen; without one they are tile coordinates.
 */
public class Terrain {
	public static final int CHUNK_UPDATE_MODE_NO_PI     = 0;
	public static final int CHUNK_UPDATE_MODE_ADD_PI    = 1;
	public static final int CHUNK_UPDATE_MODE_REMOVE_PI = 2;

	/** Sets the layer bit. */
	public static final int TERRAIN_EDIT_MODE_DRAW     = 0;
	/** Clears the layer bit. */
	public static final int TERRAIN_EDIT_MODE_ERASE    = 1;
	/** Clears every bit above the layer and sets the layer bit. */
	public static final int TERRAIN_EDIT_MODE_EXCAVATE = 2;

	// Tiles added around the two path ends on each side of the A* search window.
	private static final int PATHING_MARGIN = 16;

	private Logger logger = LoggerFactory.getLogger(Terrain.class);

	private long instanceId;

	private String terrainFilePath;

	private Tileset tileset;

	private String layersPreset;

	private short size;

	private int chunkSize;
	private int chunksPerSide;

	private short[] terrainData;
	private byte[] elevationData;
	private byte[] biomes;

	private Chunk[] chunks;

	private Map<Byte,Biome> biomesById;

	private ITerrainRenderingStrategy terrainRenderingStrategy;

	private IPlacementStrategy placementStrategy;

	private List<ITerrainChangeListener> terrainChangeListeners = new CopyOnWriteArrayList<>();
	private List<IElevationChangeListener> elevationChangeListeners = new CopyOnWriteArrayList<>();

	/**
	 * Loads terrainFile when it exists, otherwise builds the flat terrain the instance definition
	 * describes. The definition's "terrain" names the layers preset.
	 */
	public Terrain(long instanceId, String terrainFile, Tileset tileset, JSONObject instanceDefinition, Object seed) {
		this.instanceId = instanceId;
		this.terrainFilePath = terrainFile;
		this.tileset = tileset;
		this.layersPreset = instanceDefinition.getString("terrain");

		if(new File(terrainFile).exists()) {
			try {
				loadTerrainData();
			} catch(IOException e) {
				throw new UncheckedIOException("Cannot read " + terrainFile, e);
			}
		} else {
			buildTerrainData(instanceDefinition);
		}

		// Must follow the load or build, since size is only known afterwards. Size must be a
		// multiple of the chunk size; for example 256/32 gives 8 chunks per side and 64 chunks.
		this.chunkSize = tileset.getChunkSize();
		this.chunksPerSide = size / chunkSize;

		this.chunks = new Chunk[chunksPerSide * chunksPerSide];

		for(int i = 0; i < chunks.length; i++) {
			chunks[i] = new Chunk(i, chunkSize, this, instanceId);
		}

		loadBiomes();

		this.placementStrategy = new DefaultPlacementStrategy();
		// Without a "placementStrategy" entry, init still receives an empty object rather than
		// null.
		this.placementStrategy.init(instanceDefinition.has("placementStrategy") ? instanceDefinition.getJSONObject("placementStrategy") : new JSONObject());

		logger.info("Terrain for instance {} has size {} and {} biomes.", instanceId, size, biomesById.size());
	}

	private void loadTerrainData() throws IOException {
		try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(terrainFilePath)))) {
			size = in.readShort();

			terrainData = new short[size * size];
			elevationData = new byte[size * size];
			biomes = new byte[size * size];

			for(int i = 0; i < terrainData.length; i++) {
				terrainData[i] = in.readShort();
			}

			// readFully throws EOFException when the file is shorter than the header size
			// promises.
			in.readFully(elevationData);
			in.readFully(biomes);
		}
	}

	private void buildTerrainData(JSONObject instanceDefinition) {
		// The value must fit in a short; the cast keeps only its low 16 bits.
		size = (short)instanceDefinition.getInt("size");

		terrainData = new short[size * size];
		elevationData = new byte[size * size];
		biomes = new byte[size * size];

		// Layer n becomes mask 1 << n, so defaultLayer 2 gives 4, and layer 15 gives the negative
		// short 0x8000.
		Arrays.fill(terrainData, (short)(1 << instanceDefinition.optInt("defaultLayer", 0)));
		Arrays.fill(biomes, (byte)instanceDefinition.optInt("defaultBiome", 0));
	}

	/**
	 * Each biome of the preset is built from its JSON through the (JSONObject) constructor of
	 * "impl"."class", or as a plain Biome without "impl". A preset without biomes has none.
	 */
	private void loadBiomes() {
		biomesById = new TreeMap<>();

		JSONArray biomeDefinitions;

		// A preset without biomes surfaces as a JSONException and leaves the map empty.
		try {
			biomeDefinitions = tileset.getBiomes(layersPreset);
		} catch(JSONException e) {
			logger.info("Layers preset {} defines no biomes.", layersPreset);
			return;
		}

		for(int i = 0; i < biomeDefinitions.length(); i++) {
			JSONObject biomeDefinition = biomeDefinitions.getJSONObject(i);

			try {
				String biomeClass = biomeDefinition.has("impl") ? biomeDefinition.getJSONObject("impl").getString("class") : Biome.class.getName();

				// A failing biome is logged and skipped while the rest still load. A duplicate id
				// replaces the earlier biome.
				Biome biome = (Biome)Terrain.class.getClassLoader().loadClass(biomeClass).getConstructor(JSONObject.class).newInstance(biomeDefinition);

				biomesById.put(biome.getId(), biome);
			} catch(Exception e) {
				logger.error("Error loading biome {} of layers preset {}.", i, layersPreset, e);
			}
		}
	}

	/**
	 * Writes terrain.dat in the layout given in the class comment, creating its directory if
	 * needed.
	 */
	public void saveTerrainData() throws IOException {
		File file = new File(terrainFilePath);

		// A bare file name has no parent directory.
		if(file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}

		try(EnhancedDataOutputStream out = new EnhancedDataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeShort(size);

			for(short mask : terrainData) {
				out.writeShort(mask);
			}

			out.write(elevationData);
			out.write(biomes);
		}
	}

	public long getInstanceId() {
		return instanceId;
	}

	public short getSize() {
		return size;
	}

	public int getTileSize() {
		return (int)tileset.getTileSize();
	}

	/**
	 * This is the live array. Writes through it bypass listeners and impassability updates, but
	 * the rendering strategy sees them because it was given the same array.
	 */
	public short[] getTerrainData() {
		return terrainData;
	}

	/**
	 * This is the live array, with the same caveat as getTerrainData.
	 */
	public byte[] getElevationData() {
		return elevationData;
	}

	private int indexOf(int x, int y) {
		return FastMath.wrap(x, size) * size + FastMath.wrap(y, size);
	}

	// Highest set bit of a layer mask, or -1.
	private static int topmostLayer(short mask) {
		// Starts at bit 15 because masks are 16 bits. Sign extension from the shift is removed by
		// & 1. Mask 0b0101 gives 2.
		for(int layer = 15; layer >= 0; layer--) {
			if(((mask >> layer) & 1) == 1) {
				return layer;
			}
		}

		return -1;
	}

	public short getLayerAt(int x, int y) {
		return terrainData[indexOf(x, y)];
	}

	public int getTopmostLayerAt(int x, int y) {
		return getTopmostLayerAt(x, y, true);
	}

	/**
	 * With wrap false, x and y must already lie inside the terrain.
	 */
	public int getTopmostLayerAt(int x, int y, boolean wrap) {
		// Skipping the wrap saves work in tight loops. Out-of-range values index a different tile
		// or throw.
		return topmostLayer(terrainData[wrap ? indexOf(x, y) : x * size + y]);
	}

	/**
	 * The topmost layer at the tile whose preset entry has an "elevation" sprite, or -1.
	 */
	public int getTopmostElevatedLayerAt(int x, int y) {
		short mask = terrainData[indexOf(x, y)];

		// Unlike topmostLayer, this keeps descending past set layers that have no elevation
		// sprite. With layers 1 and 3 set and only 1 elevated, the result is 1.
		for(int layer = 15; layer >= 0; layer--) {
			if(((mask >> layer) & 1) == 1) {
				JSONObject layerObject = tileset.getLayer(layersPreset, layer);

				if(layerObject != null && layerObject.has("elevation")) {
					return layer;
				}
			}
		}

		return -1;
	}

	/**
	 * Layer data only: the topmost layer is flagged "impassable" in the preset. Called by the
	 * rendering strategy, so it must not use it.
	 */
	public boolean isTileImpassable(int x, int y) {
		int layer = getTopmostLayerAt(x, y);

		// Only the topmost layer's flag counts; flags on layers beneath it are ignored.
		return layer >= 0 && tileset.isLayer(layersPreset, layer, "impassable");
	}

	/**
	 * Layers and elevation edges as the rendering strategy sees them, ignoring placeables.
	 */
	public boolean isTileImpassableAccordingToTerrain(int x, int y) {
		return getTerrainRenderingStrategy().referenceForTile(x, y).impassable;
	}

	public int getMappingScoreAt(int x, int y) {
		return getTerrainRenderingStrategy().referenceForTile(x, y).mappingScore;
	}

	public byte getElevationAt(int x, int y) {
		return elevationData[indexOf(x, y)];
	}

	/**
	 * Sets the elevation at an x-major index and tells the elevation listeners when it changed.
	 * Impassability is left to the caller.
	 */
	public void setElevationData(int index, byte elevation) {
		// The early return means listeners hear only about real changes.
		if(elevationData[index] == elevation) {
			return;
		}

		elevationData[index] = elevation;

		// x = index / size and y = index % size. With size 256, index 513 is tile (2,1).
		Point tile = new Point(index / size, index % size);

		for(IElevationChangeListener listener : elevationChangeListeners) {
			listener.elevationChanged(instanceId, tile);
		}
	}

	/**
	 * True when any tile within range (a square around the point) has another elevation.
	 */
	public boolean elevationChangeInRangeOf(Point point, int range) {
		// The square has (2*range+1)^2 tiles and wraps at the edges through getElevationAt. Range
		// 0 is always false.
		byte elevation = getElevationAt(point.getX(), point.getY());

		for(int x = point.getX() - range; x <= point.getX() + range; x++) {
			for(int y = point.getY() - range; y <= point.getY() + range; y++) {
				if(getElevationAt(x, y) != elevation) {
					return true;
				}
			}
		}

		return false;
	}

	public byte getBiomeAt(int x, int y) {
		return biomes[indexOf(x, y)];
	}

	public void setBiomeAt(int x, int y, byte biome) {
		biomes[indexOf(x, y)] = biome;
	}

	/**
	 * Null for an id the layers preset does not define.
	 */
	public Biome getBiome(byte id) {
		return biomesById.get(id);
	}

	/**
	 * Ids of the biomes the layers preset defines.
	 */
	public Collection<Byte> getBiomeIndices() {
		// This is the live key view, in ascending signed order, so negative ids come first.
		return biomesById.keySet();
	}

	public Collection<Byte> listBiomeIds() {
		return getBiomeIndices();
	}

	public Chunk getChunk(int id) {
		return chunks[id];
	}

	public int getChunkIdForCoord(int x, int y) {
		// Chunk ids are x-major. With size 256 and chunk size 32, tile (70,40) is in chunk 2*8+1 =
		// 17.
		return (FastMath.wrap(x, size) / chunkSize) * chunksPerSide + FastMath.wrap(y, size) / chunkSize;
	}

	public Chunk getChunkForCoord(int x, int y) {
		return chunks[getChunkIdForCoord(x, y)];
	}

	/**
	 * A new Point at the chunk's top-left tile each call; callers may change it.
	 */
	public Point getInitialPointForChunk(int id) {
		// This is the inverse of getChunkIdForCoord: id 17 gives (64,32) with 8 chunks per side.
		return new Point((id / chunksPerSide) * chunkSize, (id % chunksPerSide) * chunkSize);
	}

	/**
	 * Created on first use: the adjacent-tile strategy when the tileset has "terrain"."mappings",
	 * the default strategy otherwise.
	 */
	public synchronized ITerrainRenderingStrategy getTerrainRenderingStrategy() {
		if(terrainRenderingStrategy == null) {
			ITerrainRenderingStrategy strategy;

			// Throws JSONException when the tileset has no "terrain" object.
			if(tileset.getTileset().getJSONObject("terrain").has("mappings")) {
				strategy = new AdjacentTileTerrainRenderingStrategy();
			} else {
				strategy = new DefaultTerrainRenderingStrategy();
			}

			strategy.init(size, terrainData, elevationData, tileset, instanceId);

			terrainRenderingStrategy = strategy;
		}

		return terrainRenderingStrategy;
	}

	public IPlacementStrategy getPlacementStrategy() {
		return placementStrategy;
	}

	public void addTerrainChangeListener(ITerrainChangeListener listener) {
		terrainChangeListeners.add(listener);
	}

	public void addElevationChangeListener(IElevationChangeListener listener) {
		elevationChangeListeners.add(listener);
	}

	/**
	 * Applies one layer edit (see the TERRAIN_EDIT_MODE constants). Returns the ids of the chunks
	 * whose tiles draw differently, empty when the tile did not change.
	 */
	public Set<Integer> updateLayers(Account account, int layer, int x, int y, int mode) {
		// A TreeSet returns the ids in ascending order.
		Set<Integer> modifiedChunks = new TreeSet<>();
		Set<Point> changedTiles = new HashSet<>();

		applyLayerEdit(account, layer, x, y, mode, modifiedChunks, changedTiles);

		layersUpdated(modifiedChunks, changedTiles);

		return modifiedChunks;
	}

	/**
	 * Applies an editor batch (layout in the class comment) and returns the modified chunk ids.
	 */
	public Set<Integer> updateLayers(Account account, EnhancedDataInputStream in) throws IOException {
		Set<Integer> modifiedChunks = new TreeSet<>();
		Set<Point> changedTiles = new HashSet<>();

		// The count is signed, so a count read as negative applies no edits.
		int count = in.readShort();

		for(int i = 0; i < count; i++) {
			int x = in.readShort();
			int y = in.readShort();
			int layer = in.readByte();
			int mode = in.readByte();

			applyLayerEdit(account, layer, x, y, mode, modifiedChunks, changedTiles);
		}

		// Chunks are recomputed and listeners notified once per batch, not once per edit.
		layersUpdated(modifiedChunks, changedTiles);

		return modifiedChunks;
	}

	private void applyLayerEdit(Account account, int layer, int x, int y, int mode, Set<Integer> modifiedChunks, Set<Point> changedTiles) {
		if(account != null) {
			// The screen's left edge is screenTileX - screenW/2. With screenTileX 100 and screenW
			// 21 the edge is 90, and offset 5 becomes tile 95.
			x += account.getScreenTileX() - account.getScreenW() / 2;
			y += account.getScreenTileY() - account.getScreenH() / 2;
		}

		// floorMod keeps negative coordinates in range: -1 becomes size-1.
		x = Math.floorMod(x, size);
		y = Math.floorMod(y, size);

		int index = x * size + y;

		short mask = terrainData[index];
		short edited;

		switch(mode) {
			case TERRAIN_EDIT_MODE_DRAW:
				edited = (short)(mask | (1 << layer));
				break;
			case TERRAIN_EDIT_MODE_ERASE:
				edited = (short)(mask & ~(1 << layer));
				break;
			case TERRAIN_EDIT_MODE_EXCAVATE:
				// Bits below the layer are kept, everything above it is cleared, and the layer
				// itself is set. With mask 0b1011 and layer 1 this gives (0b1011 & 0b1) | 0b10 =
				// 0b11.
				edited = (short)((mask & ((1 << layer) - 1)) | (1 << layer));
				break;
			default:
				return;
		}

		// An unchanged mask records no tile and no chunk, so nothing is recomputed or announced.
		if(edited == mask) {
			return;
		}

		terrainData[index] = edited;

		changedTiles.add(new Point(x, y));

		// Neighbours one tile around draw their edges from this tile, and tiles up to three rows
		// below draw their cliff face from it.
		for(int cx = x - 1; cx <= x + 1; cx++) {
			for(int cy = y - 1; cy <= y + 3; cy++) {
				modifiedChunks.add(getChunkIdForCoord(cx, cy));
			}
		}
	}

	private void layersUpdated(Set<Integer> modifiedChunks, Set<Point> changedTiles) {
		for(int chunkId : modifiedChunks) {
			// Impassability is recomputed before the listeners run, so they see the new flags.
			chunks[chunkId].recomputeImpassabilityFlags();
		}

		// Listeners are called once per call or batch with every changed tile, and only when at
		// least one tile changed.
		if(changedTiles.size() > 0) {
			for(ITerrainChangeListener listener : terrainChangeListeners) {
				listener.terrainChanged(instanceId, changedTiles);
			}
		}
	}

	/**
	 * Writes one chunk blob (layout in the class comment).
	 */
	public void getTerrainChunk(int chunkId, EnhancedDataOutputStream out) throws IOException {
		writeChunk(chunkId, out, null);
	}

	/**
	 * The chunks around the account's screen centre, minimapChunkDimensions chunks on a side, as
	 * a short count and the chunk blobs. The account's active character is told which chunks,
	 * placeables and tile bounds it was sent.
	 */
	public byte[] getTerrainChunks(Account account) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		EnhancedDataOutputStream out = new EnhancedDataOutputStream(bytes);

		PlayerCharacter pc = account.getActiveCharacter();

		// Capped at chunksPerSide so no chunk is written twice in one response.
		int dimension = Math.min(account.getScreenResolutionPreference().getMinimapChunkDimensions(), chunksPerSide);

		// The first chunk column and row in unwrapped chunk coordinates, so the bounds compare
		// directly with the unwrapped screen edges.
		int left = Math.floorDiv(account.getScreenTileX(), chunkSize) - dimension / 2;
		int top = Math.floorDiv(account.getScreenTileY(), chunkSize) - dimension / 2;

		// The bounds are unwrapped tile coordinates. With a chunk size of 32, left -1 and
		// dimension 3, x runs from -32 to 63.
		pc.setVisibleMinimapRegion(
				new Point(left * chunkSize, top * chunkSize),
				new Point((left + dimension) * chunkSize - 1, (top + dimension) * chunkSize - 1));

		out.writeShort(dimension * dimension);

		for(int cx = left; cx < left + dimension; cx++) {
			for(int cy = top; cy < top + dimension; cy++) {
				// floorMod maps unwrapped chunk columns and rows onto real ids, so chunk column -1
				// becomes chunksPerSide-1.
				int chunkId = Math.floorMod(cx, chunksPerSide) * chunksPerSide + Math.floorMod(cy, chunksPerSide);

				writeChunk(chunkId, out, pc);

				pc.chunkVisibleOnMinimap(chunkId);
			}
		}

		// Closing flushes the buffered bytes before they are copied out.
		out.close();

		return bytes.toByteArray();
	}

	private void writeChunk(int chunkId, EnhancedDataOutputStream out, PlayerCharacter pc) throws IOException {
		Chunk chunk = chunks[chunkId];

		Point topLeft = getInitialPointForChunk(chunkId);

		// Indexed i*chunkSize+j, the same x-major order as the loop.
		boolean[] impassability = chunk.getImpassability();

		out.writeInt(chunkId);

		for(int i = 0; i < chunkSize; i++) {
			for(int j = 0; j < chunkSize; j++) {
				int x = topLeft.getX() + i;
				int y = topLeft.getY() + j;

				// No wrap is needed because every tile of a chunk lies inside the terrain.
				int index = x * size + y;

				out.writeShort(terrainData[index]);
				out.writeByte(elevationData[index]);
				out.writeByte(biomes[index]);
				out.writeBoolean(impassability[i * chunkSize + j]);

				// If the strategy throws for a tile, these empty defaults produce two zero counts.
				Point[] tileIndices = new Point[0];
				Point[] elevationIndices = new Point[0];

				// A tile without any layer shows the preset background, and the default strategy
				// throws for it.
				try {
					TerrainBlockReference reference = getTerrainRenderingStrategy().referenceForTile(x, y);

					tileIndices = reference.tileIndices;
					elevationIndices = reference.elevationIndices;
				} catch(RuntimeException e) {
				}

				writeCells(out, tileIndices);
				writeCells(out, elevationIndices);
			}
		}

		List<PlaceableItemInstance> placeables = new ArrayList<>();

		PlaceableItemCache cache = WorldGenerator.getPlaceableItemCache(instanceId);

		if(cache != null) {
			// Iterated while holding the set's monitor; writers only wait for this loop if they
			// lock the same set.
			Set refs = chunk.getPlaceableRefs();

			synchronized(refs) {
				for(Object ref : refs) {
					PlaceableItemInstance placeable = cache.getPlaceableItemReference(((Long)ref).longValue());

					if(placeable != null) {
						placeables.add(placeable);
					}
				}
			}
		}

		// The count is written after the lookup, so it covers only placeables the cache resolved.
		out.writeShort(placeables.size());

		for(PlaceableItemInstance placeable : placeables) {
			out.write(placeable.toBytes());

			if(pc != null) {
				pc.placeableVisibleOnMinimap(placeable.getItemInstanceId());
			}
		}
	}

	// A count byte, then an unsigned x and y byte per cell; null entries are skipped.
	private static void writeCells(EnhancedDataOutputStream out, Point[] cells) throws IOException {
		int count = 0;

		for(Point cell : cells) {
			if(cell != null) {
				count++;
			}
		}

		// write(int) keeps only the low eight bits, so the count and both cell coordinates must
		// lie in 0..255.
		out.write(count);

		for(Point cell : cells) {
			if(cell != null) {
				out.write(cell.getX());
				out.write(cell.getY());
			}
		}
	}

	public List<Point> getPath(Point from, Point to) {
		return findPath(from, to, PATHING_MARGIN, null);
	}

	/**
	 * Null when the route needs more than maxPathLength steps.
	 */
	public List<Point> getPath(Point from, Point to, int maxPathLength) {
		// With no diagonal steps, a route needs at least |dx| + |dy| steps, so a goal that far
		// away is refused without running A*.
		int dx = FastMath.diff(Math.floorMod(to.getX(), size), Math.floorMod(from.getX(), size), size);
		int dy = FastMath.diff(Math.floorMod(to.getY(), size), Math.floorMod(from.getY(), size), size);

		if(Math.abs(dx) + Math.abs(dy) > maxPathLength) {
			return null;
		}

		// maxPathLength also serves as the search margin here.
		List<Point> path = findPath(from, to, maxPathLength, null);

		// The path includes the start, so its step count is size - 1.
		if(path != null && path.size() - 1 > maxPathLength) {
			return null;
		}

		return path;
	}

	/**
	 * The tiles in mask count as blocked.
	 */
	public List<Point> getPath(Point from, Point to, Set<Point> mask) {
		return findPath(from, to, PATHING_MARGIN, mask);
	}

	/**
	 * A route for a character; tiles held by other characters of this instance are blocked,
	 * except the one of ignore.
	 */
	public List<Point> getPath(Character character, Point destination, Character ignore) {
		Set<Point> occupied = new HashSet<>();

		Instance instance = State.instance().getWorld().getInstance(instanceId);

		for(NonPlayerCharacter npc : instance.getNpcCache().list()) {
			if(npc != character && npc != ignore) {
				occupied.add(new Point(npc.getLocation()));
			}
		}

		for(PlayerCharacter pc : State.instance().listActiveCharactersInInstance(instanceId)) {
			if(pc != character && pc != ignore) {
				occupied.add(new Point(pc.getLocation()));
			}
		}

		return findPath(character.getLocation(), destination, PATHING_MARGIN, occupied);
	}

	/**
	 * A* over a window holding both ends plus margin tiles on each side (no more than the terrain
	 * size), with chunk impassability and the blocked tiles. Returns wrapped tiles from start to
	 * goal, start included and no diagonal steps, or null when the goal cannot be reached.
	 */
	private List<Point> findPath(Point from, Point to, int margin, Set<Point> blocked) {
		Point start = new Point(from).wrap(size);
		Point goal = new Point(to).wrap(size);

		int dx = FastMath.diff(goal.getX(), start.getX(), size);
		int dy = FastMath.diff(goal.getY(), start.getY(), size);

		// The margin is capped so the window, |dx| + 2*margin + 1 tiles wide, never exceeds the
		// terrain size and no wrapped tile appears twice. With size 64 and dx 40 the cap is
		// (64-40-1)/2 = 11, giving a width of 63.
		int marginX = Math.min(margin, (size - Math.abs(dx) - 1) / 2);
		int marginY = Math.min(margin, (size - Math.abs(dy) - 1) / 2);

		int originX = start.getX() + Math.min(0, dx) - marginX;
		int originY = start.getY() + Math.min(0, dy) - marginY;

		int xCount = Math.abs(dx) + 2 * marginX + 1;
		int yCount = Math.abs(dy) + 2 * marginY + 1;

		List tiles = new ArrayList(xCount * yCount);

		Point tile = new Point();
		Point local = new Point();

		for(int x = 0; x < xCount; x++) {
			for(int y = 0; y < yCount; y++) {
				tile.set(originX + x, originY + y, size);

				local.setX(x);
				local.setY(y);

				boolean impassable = getChunkForCoord(tile.getX(), tile.getY()).isTileImpassable(tile) ||
						(blocked != null && blocked.contains(tile));

				tiles.add(new PathingTile(local, impassable, 1));
			}
		}

		// Window-local positions of the two ends.
		int startX = marginX - Math.min(0, dx);
		int startY = marginY - Math.min(0, dy);

		PathingTile startTile = (PathingTile)tiles.get(startX * yCount + startY);
		PathingTile goalTile = (PathingTile)tiles.get((startX + dx) * yCount + startY + dy);

		List<Point> found = new AStarPathingResolver().search(tiles, xCount, yCount, startTile, goalTile, false);

		// The resolver always puts the start first, so a single point means no route unless the
		// ends are the same tile.
		if(found.size() == 1 && !start.equals(goal)) {
			return null;
		}

		List<Point> path = new ArrayList<>(found.size());

		for(Point point : found) {
			// Local positions are shifted back by the origin and wrapped into world tiles.
			path.add(new Point(point.getX() + originX, point.getY() + originY).wrap(size));
		}

		return path;
	}

	/**
	 * Topmost layer per tile in the preset layer's "color" (hex RGB), black where no layer is set.
	 */
	public BufferedImage getLayerImage() {
		int[] colors = getLayerColors();

		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);

		for(int x = 0; x < size; x++) {
			for(int y = 0; y < size; y++) {
				int layer = topmostLayer(terrainData[x * size + y]);

				image.setRGB(x, y, layer >= 0 ? colors[layer] : 0);
			}
		}

		return image;
	}

	private int[] getLayerColors() {
		JSONArray layers = tileset.getLayers(layersPreset);

		int[] colors = new int[layers.length()];

		for(int i = 0; i < colors.length; i++) {
			// Colours are indexed by layer position. A preset layer without "color" makes the
			// parse throw.
			colors[i] = Integer.parseInt(layers.getJSONObject(i).getString("color"), 16);
		}

		return colors;
	}

	/**
	 * One colour per biome id, hues spread by the golden ratio.
	 */
	public BufferedImage getBiomeImage() {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);

		for(int x = 0; x < size; x++) {
			for(int y = 0; y < size; y++) {
				int id = biomes[x * size + y] & 0xFF;

				// Hue steps by 0.618 per id: id 1 gets 0.618 and id 2 gets 0.236. The mask drops
				// the alpha bits HSBtoRGB sets.
				image.setRGB(x, y, Color.HSBtoRGB((id * 0.618034f) % 1.0f, 0.6f, 0.85f) & 0xFFFFFF);
			}
		}

		return image;
	}

	/**
	 * One grey per elevation step from the lowest to the highest elevation present.
	 */
	private BufferedImage getElevationImage() {
		byte min = Byte.MAX_VALUE;
		byte max = Byte.MIN_VALUE;

		for(byte elevation : elevationData) {
			min = (byte)Math.min(min, elevation);
			max = (byte)Math.max(max, elevation);
		}

		// steps counts the elevation values from min to max, so the highest shade stays below 255.
		// With min 0 and max 3 the shades are 0, 63, 127 and 191.
		int steps = (max - min) + 1;

		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);

		for(int x = 0; x < size; x++) {
			for(int y = 0; y < size; y++) {
				int shade = (int)Math.floor((elevationData[x * size + y] - min) * (255.0 / steps));

				image.setRGB(x, y, shade << 16 | shade << 8 | shade);
			}
		}

		return image;
	}

	/**
	 * The layer colours, lighter with height and shaded where the tile to the north-west is
	 * higher (lit where it is lower).
	 */
	public BufferedImage getReliefMapImage() {
		int[] colors = getLayerColors();

		byte min = Byte.MAX_VALUE;
		byte max = Byte.MIN_VALUE;

		for(byte elevation : elevationData) {
			min = (byte)Math.min(min, elevation);
			max = (byte)Math.max(max, elevation);
		}

		// The range is at least 1 so flat terrain does not divide by zero.
		int range = Math.max(1, max - min);

		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);

		for(int x = 0; x < size; x++) {
			for(int y = 0; y < size; y++) {
				int layer = topmostLayer(terrainData[x * size + y]);
				int color = layer >= 0 ? colors[layer] : 0;

				byte elevation = elevationData[x * size + y];
				// At x or y 0 the neighbour wraps to the opposite edge.
				byte northWest = getElevationAt(x - 1, y - 1);

				// Shade runs from 0.6 to 1.0, and lit tiles reach 1.15, which the clamps below cap
				// at 255.
				double shade = 0.6 + 0.4 * (elevation - min) / range;

				if(northWest > elevation) {
					shade *= 0.7;
				} else if(northWest < elevation) {
					shade *= 1.15;
				}

				int r = Math.min(255, (int)(((color >> 16) & 0xFF) * shade));
				int g = Math.min(255, (int)(((color >> 8) & 0xFF) * shade));
				int b = Math.min(255, (int)((color & 0xFF) * shade));

				image.setRGB(x, y, r << 16 | g << 8 | b);
			}
		}

		return image;
	}

	public String getLayerImageData() throws IOException {
		return FileUtils.imageToDataURL(getLayerImage());
	}

	public String getBiomeImageData() throws IOException {
		return FileUtils.imageToDataURL(getBiomeImage());
	}

	public String getElevationImageData() throws IOException {
		return FileUtils.imageToDataURL(getElevationImage());
	}

	public String getReliefMapImageData() throws IOException {
		return FileUtils.imageToDataURL(getReliefMapImage());
	}
}
