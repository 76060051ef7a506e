/*
 * Keeps every placed item of one world instance in a map by instance id, plus a second index from
 * grounded location to the ids placed there, and hands out new ids from a counter. Creating or
 * deleting an item runs the item definition's lifecycle handler and then each registered lifecycle
 * listener. placeableStateUpdated moves an item's index entry and notifies the state-change
 * listeners. Spatial queries either read the location index (grounded point only) or scan all
 * items and test their footprint. fromJSONObject rebuilds both maps and the counter, and
 * toJSONObject writes the items keyed by their id as text.
 */
package net.elvolin.state.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.item.action.update.SpawnUpdateAction;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceableItemCache implements JSONObjectSerializable {
	private Logger logger = LoggerFactory.getLogger(PlaceableItemCache.class);
	
	/**
	 * Keyed by Long item instance id; it becomes a ConcurrentHashMap in fromJSONObject, which both
	 * constructors call.
	 */
	private Map itemsById;
	private Map itemIdsByPoint; //<Point,Collection<itemId>>
	
	/**
	 * Next id to hand out; fromJSONObject sets it to one more than the largest loaded id, and
	 * newPlaceableItemReference post-increments it.
	 */
	private long nextItemId;
	
	private Instance worldInstance;
	/**
	 * Set only by the terrain constructor; isItemInBiome prefers it over the world instance's
	 * terrain, and processPlaceables wraps offset points with its size.
	 */
	private Terrain terrain;
	
	private List stateChangeListeners;
	private List lifecycleListeners;
	
	/**
	 * Builds an empty cache with no world instance: fromJSONObject on an empty object creates the
	 * maps and leaves nextItemId at 0, and any failure is only logged.
	 */
	public PlaceableItemCache(Terrain terrain) {
		super();
		
		this.worldInstance = null;
		this.terrain = terrain;
		
		stateChangeListeners = new ArrayList();
		lifecycleListeners = new ArrayList();
		
		try {
			fromJSONObject(new JSONObject());
		}catch(Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Loads items from json, treating null as an empty object; the terrain field stays null here,
	 * so terrain lookups go through worldInstance.
	 */
	public PlaceableItemCache(JSONObject json, Instance worldInstance) {
		super();
		
		this.worldInstance = worldInstance;
		
		stateChangeListeners = new ArrayList();
		lifecycleListeners = new ArrayList();
		
		try {
			if(json == null) {
				json = new JSONObject();
			}
			
			fromJSONObject(json);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * The contains check keeps a listener from being registered twice, so it is notified once per
	 * event.
	 */
	public void registerPlaceableStateChangeListener(IPlaceableItemInstanceStateChangeListener l) {
		if(!stateChangeListeners.contains(l)) stateChangeListeners.add(l);
	}
	
	public void unregisterPlaceableStateChangeListener(IPlaceableItemInstanceStateChangeListener l) {
		stateChangeListeners.remove(l);
	}
	
	public void registerPlaceableLifecycleListener(IPlaceableItemInstanceLifecycleListener l) {
		if(!lifecycleListeners.contains(l)) lifecycleListeners.add(l);
	}
	
	public void unregisterPlaceableLifecycleListener(IPlaceableItemInstanceLifecycleListener l) {
		lifecycleListeners.remove(l);
	}
	
	/**
	 * Resolves only the first item indexed at the point's grounded location and deletes that one
	 * by id; other items at the same point stay.
	 */
	public void deletePlaceableItemReference(Point p, boolean removingInstance) {
		PlaceableItemInstance pi = getPlaceableItemReference(p);

		if(pi != null) {
			deletePlaceableItemReference(pi.getItemInstanceId(), false);
		}
	}
	
	public void deletePlaceableItemReference(long itemInstanceId, boolean removingInstance) {
		// The item leaves the id map first, so lookups by id fail even when the cleanup below is
		// skipped in no-state mode.
		PlaceableItemInstance pi = (PlaceableItemInstance)itemsById.remove(itemInstanceId);
		
		if(pi != null && !WorldGenerator.isNoState()) {
			unindexItemAt(itemInstanceId,pi.getGroundedLocation());
			
			// Failures while dropping chunk references, such as a missing terrain or chunk, are
			// swallowed so the rest of the teardown still runs.
			try {
				Terrain t = worldInstance.getTerrain();
				
				Iterator occupiedChunks = pi.getOccupiedChunks().iterator();
				
				while(occupiedChunks.hasNext()) {
					Integer i = (Integer)occupiedChunks.next();
					
					t.getChunk(i).removePlaceableRef(itemInstanceId);
				}
			}catch(Exception e) {
				
			}
			
			// Update actions and loot consumers are unregistered from the instance whose id the
			// item carries, looked up through State, not through worldInstance.
			if(pi.getUpdateAction() != null) {
				State.instance().getWorld().getInstance(pi.getInstanceId()).unregisterUpdateable(pi.getUpdateAction());
			}
			
			if(pi.getLootConsumer() != null) {
				State.instance().getWorld().getInstance(pi.getInstanceId()).unregisterLootConsumer(pi.getLootConsumer());
			}
			
			// Teardown order is the definition handler, then the cache's lifecycle listeners, then
			// the item's own removed callback last.
			pi.getItemDef().getItemLifecycleHandler().itemRemoved(pi,removingInstance);
			
			Iterator i = lifecycleListeners.iterator();
			
			while(i.hasNext()) {
				((IPlaceableItemInstanceLifecycleListener)i.next()).itemRemoved(pi);
			}
			
			pi.removed();
		}
	}
	
	public PlaceableItemInstance newPlaceableItemReference(Item itemDef, Point location) {
		return newPlaceableItemReference(itemDef,location,null,true,"","",null,null);
	}
	
	/**
	 * Creates the id list for a point on first use; ids are appended without a duplicate check.
	 */
	private void indexItemAt(long itemInstanceId, Point location) {
		if(!itemIdsByPoint.containsKey(location)) {
			itemIdsByPoint.put(location, new ArrayList());
		}
		
		((Collection)itemIdsByPoint.get(location)).add(itemInstanceId);
	}
	
	private void unindexItemAt(long itemInstanceId, Point location) {
		if(itemIdsByPoint.containsKey(location)) {
			((Collection)itemIdsByPoint.get(location)).remove(itemInstanceId);
			
			// An empty list is dropped so the point key disappears once its last item is
			// unindexed.
			if(((Collection)itemIdsByPoint.get(location)).size() == 0) itemIdsByPoint.remove(location);
		}
	}
	
	/**
	 * Re-indexes an item after its location or state changed: the old point entry is removed only
	 * when a previous location is given, then the current grounded location is indexed and each
	 * state-change listener is told.
	 */
	public void placeableStateUpdated(PlaceableItemInstance pii, Point previousLocation, String previousState) {
		
		if(previousLocation != null) {
			unindexItemAt(pii.getItemInstanceId(),previousLocation);
		}
		
		indexItemAt(pii.getItemInstanceId(),pii.getGroundedLocation());
		
		Iterator i = stateChangeListeners.iterator();
		
		while(i.hasNext()) {
			((IPlaceableItemInstanceStateChangeListener)i.next()).placeableStateChanged(pii);
		}
	}
	
	/**
	 * Assigns the next id and stores the item before its definition is set, then sets location,
	 * placer and crafter and runs the hooks. The two-argument overload passes no state, empty
	 * placer and crafter names, and no containers or persistent data.
	 */
	public PlaceableItemInstance newPlaceableItemReference(Item itemDef, Point location,
			String state, boolean generateDependentContainers,
			String placerName, String crafterName, JSONObject dependentContainers, JSONObject persistentData) {
		
		// Without a world instance the item takes the instance id of the terrain that
		// WorldGenerator returns for 0L.
		PlaceableItemInstance pii = new PlaceableItemInstance(
				(worldInstance == null) ? WorldGenerator.getTerrain(0L).getInstanceId() : worldInstance.getInstanceId());
		
		pii.setItemInstanceId(nextItemId++);
		
		itemsById.put(pii.getItemInstanceId(),pii);
		
		pii.setItemDef(itemDef,generateDependentContainers,false);
		pii.setLocation(location);
		
		pii.setPlacer(placerName);
		pii.setCrafter(crafterName);
		
		// Only the null-state branch adds the grounded location to the index here; when a state is
		// given, this method indexes nothing itself.
		if(state != null) {
			pii.setCurrentState(state);
		}else {
			indexItemAt(pii.getItemInstanceId(),pii.getGroundedLocation());
		}
		
		if(!WorldGenerator.isNoState()) {
			pii.initUpdateAction();
			pii.initLootConsumer();
		}
		
		// The player trigger's itemPlaced hook runs only when container data is supplied.
		if(dependentContainers != null) {
			pii.setUserDefinedData(dependentContainers);
			
			if(pii.getItemDef().isPlayerTriggered()) {
				pii.getItemDef().getPlayerTrigger().itemPlaced(pii);
			}
		}
		
		if(pii.getArcHandler() != null && !WorldGenerator.isNoState()) {
			pii.getArcHandler().init(pii);
		}
		
		// The definition's lifecycle handler sees the item before the cache's lifecycle listeners
		// do, and receives persistentData, which may be null.
		pii.getItemDef().getItemLifecycleHandler().itemPlaced(pii,persistentData);
		
		Iterator i = lifecycleListeners.iterator();
		
		while(i.hasNext()) {
			((IPlaceableItemInstanceLifecycleListener)i.next()).itemPlaced(pii);
		}
		
		return pii;
	}
	
	public PlaceableItemInstance getPlaceableItemReference(long itemInstanceId) {
		return (PlaceableItemInstance)itemsById.get(itemInstanceId);
	}
	
	/**
	 * Returns the first item from listAllItemsAt, in the order ids were indexed at that point, or
	 * null when none is there.
	 */
	public PlaceableItemInstance getPlaceableItemReference(Point location) {
		Collection allRefs = listAllItemsAt(location);
		
		Iterator i = allRefs.iterator();
		
		if(i.hasNext()) {
			return (PlaceableItemInstance)i.next();
		}
		
		return null;
	}
	
	/**
	 * Live view of the id map's values, not a copy, so items added or removed later show through.
	 */
	public Collection<PlaceableItemInstance> list() {
		return itemsById.values();
	}
	
	/**
	 * Collects items whose update action is a SpawnUpdateAction; items without an update action
	 * are skipped.
	 */
	public Collection listAllNPCSpawners() {
		Collection ret = new ArrayList();
		
		Iterator i = itemsById.values().iterator();
		
		while(i.hasNext()) {
			PlaceableItemInstance pii = (PlaceableItemInstance)i.next();
			
			if(pii.getUpdateAction() != null) {
				if(pii.getUpdateAction() instanceof SpawnUpdateAction) {					
					ret.add(pii);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Gathers items for every cell of the region, passing the terrain size to Point.set for each
	 * cell; one Point is reused for all cells.
	 */
	public Collection listAllItemsInRegion(Rect region, boolean searchOnlyGroundedLocation) {
		Collection ret = new ArrayList();
		
		Point p = new Point();
		
		// Bounds are half-open: a region at x 2, y 3 with width 2 and height 2 visits (2,3),
		// (2,4), (3,3) and (3,4).
		for(int xx = region.getX(); xx < region.getX() + region.getW(); xx++) {
			for(int yy = region.getY(); yy < region.getY() + region.getH(); yy++) {
				Collection itemsAt = null;
				
				if(searchOnlyGroundedLocation) {
					itemsAt = listAllItemsAt(p.set(xx,yy,worldInstance.getTerrain().getSize()));
				}else {
					itemsAt = listAllItemsOccupying(p.set(xx,yy,worldInstance.getTerrain().getSize()));
				}
				
				Iterator i = itemsAt.iterator();
				
				while(i.hasNext()) {
					PlaceableItemInstance pii = (PlaceableItemInstance)i.next();
					
					// Keeps an item that shows up in several visited cells from being listed more
					// than once.
					if(!ret.contains(pii)) ret.add(pii);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * This method should always search only on the grounded location of the Item.
	 * 
	 * Use listAllItemsOccupying() for a broader search that involves taking into account
	 * the area the Item's dimensions occupy.
	 */
	public Collection listAllItemsAt(Point location) {
		Collection itemIds = (Collection)itemIdsByPoint.get(location);
		Collection ret = new ArrayList();
		
		if(itemIds != null) {
			Iterator i = itemIds.iterator();
			
			while(i.hasNext()) ret.add(getPlaceableItemReference(((Long)i.next()).longValue()));
		}
		
		return ret;
	}
	
	/**
	 * Scans every item and keeps those whose rectangle, from its location and its dimensions'
	 * width and height, contains the point; Rect.contains also gets the terrain size. The cost
	 * grows with the item count, not with the area.
	 */
	public Collection listAllItemsOccupying(Point location) {
		Collection itemsByRegion = list();
		Collection ret = new ArrayList();
		
		Rect r = new Rect();
		
		Iterator i = itemsByRegion.iterator();
		
		while(i.hasNext()) {
			PlaceableItemInstance pii = (PlaceableItemInstance)i.next();
			
			// One Rect is reused for every item.
			r.set(pii.getLocation().getX(),pii.getLocation().getY(),pii.getDimensions().getW(),pii.getDimensions().getH());
			
			if(r.contains(location,worldInstance.getTerrain().getSize())) ret.add(getPlaceableItemReference(pii.getItemInstanceId()));
		}
		
		return ret;
	}
	
	/**
	 * Scans every item and keeps those whose FastMath.distanceSquared from grounded location to
	 * the point is at most maxRange; maxRange itself is not squared here.
	 */
	public Collection listAllItemsInRangeOf(int maxRange, Point location) {
		Collection ret = new ArrayList();
		
		Collection itemsById = list();
		
		Iterator i = itemsById.iterator();
		
		while(i.hasNext()) {
			PlaceableItemInstance pii = (PlaceableItemInstance)i.next();
			
			if(FastMath.distanceSquared(pii.getGroundedLocation(),location) <= maxRange) {
				ret.add(pii);
			}
		}
		
		return ret;
	}
	
	public Collection listItemsInBiome(String itemDefId, byte biome) {
		Collection itemsById = list();
		Collection ret = new ArrayList();
		
		Iterator i = itemsById.iterator();
		
		while(i.hasNext()) {
			PlaceableItemInstance pii = (PlaceableItemInstance)i.next();
			
			if(pii.getItemDef().getItemId().equals(itemDefId)) {
				if(isItemInBiome(pii,biome)) {
					ret.add(pii);
				}
			}
		}
		
		return ret;
	}
	
	public Collection listAllItemsInBiome(byte biome) {
		Collection itemsById = list();
		Collection ret = new ArrayList();
		
		Iterator i = itemsById.iterator();
		
		while(i.hasNext()) {
			PlaceableItemInstance pii = (PlaceableItemInstance)i.next();
			
			if(isItemInBiome(pii,biome)) {
				ret.add(pii);
			}
		}
		
		return ret;
	}
	
	public boolean isItemInBiome(long itemInstanceId, byte biomeId) {
		return isItemInBiome(getPlaceableItemReference(itemInstanceId),biomeId);
	}
	
	/**
	 * Compares the biome at the item's grounded x and y with biomeId.
	 */
	public boolean isItemInBiome(PlaceableItemInstance item, byte biomeId) {
		Terrain t = (terrain != null) ? terrain : worldInstance.getTerrain();
		
		if(biomeId == t.getBiomeAt(item.getGroundedLocation().getX(), item.getGroundedLocation().getY())) {
			return true;
		}
		
		return false;
	}
	
	public void processPlaceables(JSONArray placeables) {
		processPlaceables(placeables,null);
	}
	
	/**
	 * Creates one item per array entry, which needs a location under "loc" or "location" and a
	 * definition id under "itemDef" or "placeable", the first key of each pair being checked
	 * first. A given offset is added to the point and the sum wrapped to the terrain field's size.
	 * A "state" or else "currentState" value, and "userDefinedData", are applied after the item
	 * exists.
	 */
	public void processPlaceables(JSONArray placeables, Point offset) {
		for(int i = 0; i < placeables.length(); i++) {
			JSONObject placeableJson = placeables.getJSONObject(i);
			
			Point p = new Point((placeableJson.has("loc"))?placeableJson.getJSONObject("loc"):placeableJson.getJSONObject("location"));
			String placeableItemDefId = (placeableJson.has("itemDef"))?placeableJson.getString("itemDef"):placeableJson.getString("placeable");
			
			if(offset != null) {
				p = FastMath.wrap(p.add(offset),this.terrain.getSize());
			}
			
			PlaceableItemInstance pii = newPlaceableItemReference(WorldGenerator.getItemDefinitions().getItemDef(placeableItemDefId),p);
			
			if(placeableJson.has("state")) {
				pii.setCurrentState(placeableJson.getString("state"), true);
			}else if(placeableJson.has("currentState")) {
				pii.setCurrentState(placeableJson.getString("currentState"), true);
			}

			if(placeableJson.has("userDefinedData")) {
				pii.setUserDefinedData(placeableJson.getJSONObject("userDefinedData"));
			}
		}	
	}

	/**
	 * Discards both maps and reloads, and each key must parse as a long id. nextItemId ends one
	 * past the largest key, so keys 3 and 7 give 8 and an empty object gives -1 + 1 = 0. Each
	 * loaded item is indexed at its grounded location, and no lifecycle hooks run here.
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		itemsById = new ConcurrentHashMap();
		itemIdsByPoint = new ConcurrentHashMap();
		
		nextItemId = -1;
		
		Iterator i = json.keys();
		
		while(i.hasNext()) {
			String s = (String)i.next();
			
			long id = Long.parseLong(s);
			
			if(id > nextItemId) nextItemId = id;
			
			PlaceableItemInstance pii = new PlaceableItemInstance(json.getJSONObject(s),(worldInstance == null) ? 0 : worldInstance.getInstanceId());
			
			itemsById.put(id, pii);
			
			indexItemAt(id,pii.getGroundedLocation());
		}
		
		logger.info("PlaceableItemCache initialized with {} entries.",itemsById.size());
		
		nextItemId++;
	}

	/**
	 * Writes each item's own JSON under its id as a decimal string, the shape fromJSONObject reads
	 * back.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		
		Iterator i = itemsById.keySet().iterator();
		
		while(i.hasNext()) {
			long id = ((Long)i.next()).longValue();
			
			ret.put(String.valueOf(id), ((PlaceableItemInstance)itemsById.get(id)).toJSONObject());
		}
		
		return ret;
	}

}
