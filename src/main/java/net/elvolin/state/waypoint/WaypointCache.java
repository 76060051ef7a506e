/*
 * Holds an instance's waypoints in a concurrent map keyed by name, loading them from a JSON object
 * whose keys become the map keys and writing them back the same way. Every loaded waypoint gets
 * the owning instance's id.
 */
package net.elvolin.state.waypoint;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaypointCache implements JSONObjectSerializable {
	private Logger logger = LoggerFactory.getLogger(WaypointCache.class);
	
	private Map			waypoints;
	
	private Instance	instance;
	
	public WaypointCache(JSONObject waypointCacheJSON, Instance instance) {
		this.instance = instance;
		
		try {
			// A null JSON yields an empty cache; parse errors are only logged, leaving whatever
			// entries were read before the failure.
			if(waypointCacheJSON==null) {
				waypointCacheJSON = new JSONObject();
			}
			
			this.fromJSONObject(waypointCacheJSON);
		}catch(Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	public void deleteWaypoint(String name) {
		this.waypoints.remove(name);
	}

	public void addWaypoint(Waypoint waypoint) {
		// Keyed by the waypoint's current name, so an existing waypoint with the same name is
		// replaced.
		this.waypoints.put(waypoint.getName(),waypoint);
	}
	
	public Waypoint getWaypoint(String name) {
		return (Waypoint)this.waypoints.get(name);
	}
	
	public boolean hasWaypoint(String name) {
		return waypoints.containsKey(name);
	}

	@Override
	public void fromJSONObject(JSONObject obj) {
		// Each load starts from a fresh map, discarding previous entries.
		this.waypoints = new ConcurrentHashMap();
		
		Iterator keys	= obj.keys();

		while(keys.hasNext()) {
			String	key	= (String)keys.next();
			
			this.waypoints.put(key, new Waypoint(obj.getJSONObject(key),instance.getInstanceId()));
		}
		
		logger.info("WaypointCache initialized with {} entries.",this.waypoints.size());
	}

	
	@Override
	public JSONObject toJSONObject() {
		Iterator	waypointIterator;
		JSONObject	waypointCache 	= new JSONObject();
		Waypoint	waypoint;
		String		waypointId;
		
		waypointIterator = this.waypoints.keySet().iterator();
		
		while(waypointIterator.hasNext()) {
			waypointId	= (String)waypointIterator.next();
			waypoint	= (Waypoint)this.waypoints.get(waypointId);
			
			waypointCache.put(String.valueOf(waypointId), waypoint.toJSONObject());
		}
		
		return waypointCache;
	}

	public int getCount() {
		return this.waypoints.size();
	}
	
	/**
	 * Iterates names only; ConcurrentHashMap iterators tolerate concurrent adds and deletes
	 * without throwing.
	 */
	public Iterator waypointIterator() {
		return this.waypoints.keySet().iterator();
	}
}
