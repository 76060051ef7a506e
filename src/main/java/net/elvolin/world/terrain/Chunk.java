/*
 * Tracks one square chunk of terrain through two sets of placeable item ids and a
 * chunkSize×chunkSize impassability grid. recomputeImpassabilityFlags rebuilds the grid from the
 * terrain's tile references. It then applies the impassable masks of the referenced placeables,
 * which it fetches from the WorldGenerator item cache for this chunk's instance id.
 * isTileImpassable reads the grid back for a world point. The player-triggered set is kept in step
 * with the main set by addPlaceableRef and removePlaceableRef.
 */
package net.elvolin.world.terrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;

public class Chunk {
	protected int id;

	protected Set placeableRefs;
	protected Set playerTriggerablePlaceableRefs;

	/**
	 * One flag per tile. In the terrain pass, x offset i and y offset j map to index
	 * i*chunkSize+j.
	 */
	protected boolean[] impassability;

	protected int chunkSize;

	protected Terrain terrain;

	protected long instanceId;

	public Chunk(int id, int chunkSize, Terrain terrain, long instanceId) {
		this.id = id;

		this.chunkSize = chunkSize;

		this.terrain = terrain;

		this.instanceId = instanceId;

		// TreeSets keep the Long ids sorted, and the synchronized wrappers guard each single call.
		this.placeableRefs = Collections.synchronizedSet(new TreeSet());
		this.playerTriggerablePlaceableRefs = Collections.synchronizedSet(new TreeSet());

		this.impassability = new boolean[chunkSize * chunkSize];
		Arrays.fill(impassability,false);
	}

	public void addPlaceableRef(PlaceableItemInstance placeable) {
		placeableRefs.add(placeable.getItemInstanceId());

		if(placeable.getItemDef().isPlayerTriggered()) {
			playerTriggerablePlaceableRefs.add(placeable.getItemInstanceId());
		}
	}

	public void removePlaceableRef(long itemInstanceId) {
		// Removes the id from both sets, and an id that is absent leaves them unchanged.
		placeableRefs.remove(new Long(itemInstanceId));
		playerTriggerablePlaceableRefs.remove(new Long(itemInstanceId));
	}

	public boolean hasPlaceableRef(long itemInstanceId) {
		return placeableRefs.contains(itemInstanceId);
	}

	/**
	 * Returns the live set, not a copy, so changes made through it bypass the player-triggered
	 * set.
	 */
	public Set getPlaceableRefs() { return this.placeableRefs; }

	public Set getPlayerTriggerablePlaceableRefs() {
		return playerTriggerablePlaceableRefs;
	}

	/**
	 * Builds the grid in three steps, terrain first and then two passes over placeables. Later
	 * steps override earlier ones.
	 */
	public void recomputeImpassabilityFlags() {
		List occupied = new ArrayList();

		Point chunkStart = terrain.getInitialPointForChunk(id);
		Point chunkTile  = new Point(0, 0);

		// Clearing first stops flags from an earlier run from surviving on tiles that are now
		// passable.
		Arrays.fill(impassability, false);

		Point point = terrain.getInitialPointForChunk(id);

		// Any exception from a tile lookup ends the terrain scan early, leaving the remaining
		// tiles passable. The placeable passes still run afterwards.
		try {
			for(int i=0; i<chunkSize; i++) {
				for(int j=0; j<chunkSize; j++) {
					chunkTile.setX(point.getX()+i);
					chunkTile.setY(point.getY()+j);

					if(terrain.getTerrainRenderingStrategy().referenceForTile(
								chunkTile.getX(),
								chunkTile.getY()).impassable) {
						impassability[i*chunkSize+j]=true;
					}
				}
			}
		}
		catch(Exception e) {
		}

		point.setX(0);
		point.setY(0);

		FastMath.indexToPoint(id,
			terrain.getSize()/WorldGenerator.getTileset().getChunkSize(),
			chunkTile);

		PlaceableItemInstance placeableItemRef = null;

		// Without an item cache for this instance, the grid reflects terrain only.
		if(WorldGenerator.getPlaceableItemCache(instanceId) != null) {
			// first pass: collect the in-chunk points of every type 3 entry
			Iterator contit = placeableRefs.iterator();

			while(contit.hasNext()) {
				long ref = ((Long)contit.next()).longValue();

				Point itemLocation = null;

				placeableItemRef = WorldGenerator.getPlaceableItemCache(instanceId).getPlaceableItemReference(ref);
				itemLocation = placeableItemRef.getLocation();

				int[] placeableItemImp = placeableItemRef.getImpassable();

				for(int i = 0; i < placeableItemImp.length; i++) {
					if(placeableItemImp[i] == 3) {
						Point ptrForOriginalDiff =
							placeableItemRef.impassablePointForIndex(i);

						ptrForOriginalDiff.setX(
							FastMath.diff(
								ptrForOriginalDiff.getX()+itemLocation.getX(),
								chunkStart.getX(),terrain.getSize()));
						ptrForOriginalDiff.setY(
							FastMath.diff(
								ptrForOriginalDiff.getY()+itemLocation.getY(),
								chunkStart.getY(),terrain.getSize()));

						// Only cells whose offset from the chunk's top-left corner falls in [0,
						// chunkSize) are kept. With chunkSize 16, an offset of (16, 3) is dropped.
						if(ptrForOriginalDiff.getX() >= 0 &&
						   ptrForOriginalDiff.getX() < chunkSize) {
							if(ptrForOriginalDiff.getY() >= 0 &&
							   ptrForOriginalDiff.getY() < chunkSize) {
							   occupied.add(ptrForOriginalDiff);
							}
						}
					}
				}
			}

			// second pass: types 1 and 3 block the tile, type 2 clears it unless collected above
			contit = placeableRefs.iterator();

			while(contit.hasNext()) {
				long ref = ((Long)contit.next()).longValue();

				Point itemLocation = null;

				placeableItemRef = WorldGenerator.getPlaceableItemCache(instanceId).getPlaceableItemReference(ref);
				itemLocation = placeableItemRef.getLocation();

				int[] placeableItemImp = placeableItemRef.getImpassable();

				for(int i = 0; i < placeableItemImp.length; i++) {
					// Fills the shared scratch point, which is then overwritten in place with
					// chunk-local coordinates.
					placeableItemRef.impassablePointForIndex(i, point);

					Point ptrToChunk   = point;

					ptrToChunk.setX(FastMath.diff(
							ptrToChunk.getX()+itemLocation.getX(),
							chunkStart.getX(),terrain.getSize()));
					ptrToChunk.setY(FastMath.diff(
							ptrToChunk.getY()+itemLocation.getY(),
							chunkStart.getY(),terrain.getSize()));

					// Type 1 and type 3 cells block the tile. A later type 2 cell can still clear
					// a type 1 tile, and can also clear terrain impassability.
					if(placeableItemImp[i] == 1 ||
							placeableItemImp[i] == 3) {
						if(ptrToChunk.getX() >= 0 && ptrToChunk.getX() < chunkSize) {
							if(ptrToChunk.getY() >= 0 && ptrToChunk.getY() < chunkSize) {
								impassability[FastMath.pointToIndex(ptrToChunk, chunkSize)]=true;
							}
						}
					}
					else
					if(placeableItemImp[i] == 2) {
						if(ptrToChunk.getX() >= 0 && ptrToChunk.getX() < chunkSize) {
							if(ptrToChunk.getY() >= 0 && ptrToChunk.getY() < chunkSize) {
								// The check against cells collected in the first pass makes type 3
								// win over type 2 whatever order the placeables are visited in.
								if(!occupied.contains(ptrToChunk)) {
									impassability[FastMath.pointToIndex(ptrToChunk, chunkSize)]=false;
								}
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Returns the live array, so writes by a caller change this chunk's state.
	 */
	public boolean[] getImpassability() { return impassability; }

	/**
	 * The caller must pass a point inside this chunk, since the local offset is indexed without a
	 * bounds check. Before recomputeImpassabilityFlags runs, every tile reads as passable.
	 */
	public boolean isTileImpassable(Point pt) {
		Point point = terrain.getInitialPointForChunk(id);

		point.setX(FastMath.diff(
			pt.getX(),point.getX(),terrain.getSize()));

		point.setY(FastMath.diff(
			pt.getY(),point.getY(),terrain.getSize()));

		return impassability[FastMath.pointToIndex(point, chunkSize)];
	}

	public Integer getId() { return id; }

	public Point topLeftTileLoc() {
		return terrain.getInitialPointForChunk(id);
	}
}
