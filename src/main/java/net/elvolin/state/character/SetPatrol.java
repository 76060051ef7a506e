/*
 * Expands a patrol's waypoints according to its type into an ordered waypoint sequence and
 * resolves that into a full tile path. The path is built either from straight horizontal or
 * vertical runs or by asking the terrain to pathfind between waypoints. An optional offset shifts
 * every resolved point, and each shifted point is wrapped by the terrain size. getPath copies the
 * stored waypoints first, so resolving never alters them. The two-argument getPath overwrites the
 * stored offset, so that offset also applies to every later call.
 */
package net.elvolin.state.character;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fixed patrol route made of waypoints.
 */
public class SetPatrol implements JSONObjectSerializable {

	/**
	 * Patrol types used by getPath. With waypoints A,B,C, a loop yields A,B,C,A, out and back
	 * yields A,B,C,B,A and out yields A,B,C.
	 */
	public static final int TYPE_LOOP = 0;
	public static final int TYPE_OUT_AND_BACK = 1;
	public static final int TYPE_OUT = 2;
	
	// One of the TYPE_ constants.
	private int type;
	
	// Waypoints of the patrol.
	private Point[] path;
	
	// Offset added to every point of the resolved path, or null.
	private Point pathRelativeToPoint;
	
	// True to connect waypoints with straight lines, false to use terrain pathing.
	private boolean simplePathing;
	
	public SetPatrol(int type, Point[] path) {
		// Defaults to straight-line pathing with no offset. fromJSONObject uses the same default
		// when simplePathing is absent.
		this(type, path, true, null);
	}
	
	public SetPatrol(int type, Point[] path, boolean simplePathing) {
		this(type, path, simplePathing, null);
	}
	
	public SetPatrol(int type, Point[] path, boolean simplePathing, Point pathRelativeToPoint) {
		setType(type);
		setPath(path);
		setSimplePathing(simplePathing);
		setPathRelativeToPoint(pathRelativeToPoint);
	}
	
	public SetPatrol(JSONObject json) {
		// A JSONException is swallowed, so fields assigned before the failing key keep their
		// values and the rest keep Java defaults.
		try { fromJSONObject(json); } catch(JSONException e) {}
	}
	
	public boolean isSimplePathing() {
		return simplePathing;
	}

	public void setSimplePathing(boolean simplePathing) {
		this.simplePathing = simplePathing;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public void setPathRelativeToPoint(Point pathRelativeToPoint) {
		this.pathRelativeToPoint = pathRelativeToPoint;
	}
	
	public Point getPathRelativeToPoint() {
		return pathRelativeToPoint;
	}
	
	public boolean isPathRelativeToPoint() {
		if(getPathRelativeToPoint()!=null) {
			return true;
		}
		
		return false;
	}
	
	public Point[] getPath(Point pathRelativeToPoint, Terrain terrain) {
		// The offset is stored, not just used for this call, so later getPath(Terrain) calls reuse
		// it.
		setPathRelativeToPoint(pathRelativeToPoint);
		return getPath(terrain);
	}
	
	/**
	 * Expands the waypoints according to the patrol type and resolves
	 * them into a full tile path, or null if no path could be built.
	 */
	public Point[] getPath(Terrain terrain) {
		List<Point> path1 = new ArrayList<Point>();
		Point[] path0 = null;
		
		switch(type) {
		case TYPE_LOOP: 
			// One extra slot closes the loop by repeating the first waypoint at the end.
			path0 = new Point[path.length+1];
			path0[path0.length-1] = new Point(path[0]);
			for(int i=0;i<path.length;i++) {
				path0[i] = new Point(path[i]);
			}
			
			break;
		case TYPE_OUT_AND_BACK: 
			// Twice the length minus one, because the last waypoint is the turning point and is
			// not repeated. For 3 waypoints that gives 5 slots.
			path0 = new Point[(path.length<<1)-1];
			for(int i=0;i<path.length;i++) {
				path0[i] = new Point(path[i]);
			}
			
			// Walks back from the second-to-last waypoint and writes after the outbound run. For
			// A,B,C this sets slot 3 to B and slot 4 to A.
			for(int i=path.length-2,i0=path.length;i>=0;i--,i0++) {
				path0[i0] = new Point(path[i]);
			}
			break;
		case TYPE_OUT: 
			path0 = new Point[path.length];
			for(int i=0;i<path.length;i++) {
				path0[i] = new Point(path[i]);
			}
			
			break;
		}
		
		if(simplePathing) {
			return buildStraightPath(terrain, path1, path0);
		} else {
			return connectWaypoints(terrain, path0);
		}
	}
	
	/**
	 * Joins consecutive waypoints using terrain pathfinding.
	 */
	private Point[] connectWaypoints(Terrain terrain, Point[] path0) {
		short size = terrain.getSize();
		List<Point> path1 = new ArrayList<Point>();
		
		// The offset is applied before pathfinding, so the terrain is asked about real positions
		// rather than the raw waypoint coordinates.
		if(isPathRelativeToPoint()) {
			for(int i=0;i<path0.length;i++) {
				path0[i].add(pathRelativeToPoint);
				path0[i].wrap(size,path0[i]);
			}
		}
		
		List<Point> path = null;
		
		for(int i=0;i<path0.length-1;i++) {
			// A missing or empty leg abandons the whole route, so the method returns null rather
			// than a partial path.
			if((path = terrain.getPath(path0[i], path0[i+1]))==null || path.size()<=0) {
				path1.clear();
				break;
			}
			
			// Skip the first point of each leg, it repeats the previous leg's end.
			if(path1.size()>0) {
				path.remove(0);
			}
			
			path1.addAll(path);
		}
		
		if(path1.size()==0) {
			return null;
		}
		
		return path1.toArray(new Point[path1.size()]);
	}
	
	/**
	 * Joins consecutive waypoints with straight horizontal or vertical
	 * lines; returns null if any two waypoints are not aligned.
	 */
	private Point[] buildStraightPath(Terrain terrain, List<Point> path1, Point[] path0) {
		short size = terrain.getSize();
		
		for(int i=0;i<path0.length-1;i++) {
			Point s = path0[i];
			Point e = path0[i+1];
			
			// Each leg emits every tile from its start up to but not including its end, so the
			// next leg's start is not duplicated. For example, (2,5) to (2,8) adds (2,5), (2,6)
			// and (2,7).
			if(s.getX()==e.getX() || s.getY()==e.getY()) {
				if(s.getX()==e.getX()) {
					if(s.getY()<e.getY()) {			
						for(int i0=s.getY();i0<e.getY();i0++) {
							path1.add(new Point(s.getX(),i0));
						}
					} else {
						for(int i0=s.getY();i0>e.getY();i0--) {
							path1.add(new Point(s.getX(),i0));
						}
					}
				} else {
					if(s.getX()<e.getX()) {
						for(int i0=s.getX();i0<e.getX();i0++) {
							path1.add(new Point(i0,s.getY()));
						}
					} else {
						for(int i0=s.getX();i0>e.getX();i0--) {
							path1.add(new Point(i0,s.getY()));
						}
					}
				}
			} else {
				// Any diagonal leg discards the tiles collected so far, which leads to a null
				// result.
				path1.clear();
				break;
			}
		}
		
		Point[] path = null;
		
		if(path1.size()>0) {
			// The final waypoint is appended here because each leg excludes its own end tile.
			path1.add(path0[path0.length-1]);
			
			path = path1.toArray(new Point[path1.size()]);
			
			// Unlike terrain pathing, the offset is added only after the straight path is built,
			// because straight runs do not depend on position.
			if(isPathRelativeToPoint()) {
				for(int i = 0; i < path.length; i++) {
					path[i].add(pathRelativeToPoint);
					path[i].wrap(size,path[i]);
				}
			}
		}
		
		return path;
	}
	
	public void setPath(Point[] path) {
		// The points are copied so that later changes to the caller's array do not alter this
		// patrol.
		this.path = new Point[path.length];
		
		for(int i=0;i<this.path.length;i++) {
			this.path[i] = new Point(path[i]);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		JSONArray wpts = json.getJSONArray("path");
		
		type = json.getInt("type");
		
		path = new Point[wpts.length()];
		
		for(int i=0;i<path.length;i++) {
			path[i] = new Point(wpts.getJSONObject(i));
		}
		
		if(json.has("simplePathing") && !json.isNull("simplePathing")) {
			simplePathing = json.getBoolean("simplePathing");
		} else {
			simplePathing = true;
		}
		
		// A missing or null offset resets it to null, matching toJSONObject, which omits the key
		// when no offset is set.
		if(json.has("pathRelativeToPoint") && !json.isNull("pathRelativeToPoint")) {
			pathRelativeToPoint = new Point(json.getJSONObject("pathRelativeToPoint"));
		} else {
			pathRelativeToPoint = null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		JSONArray wpts = new JSONArray();
		
		json.put("type", type);
		json.put("path", wpts);
		
		for(int i=0;i<path.length;i++) {
			wpts.put(path[i].toJSONObject());
		}
		
		json.put("simplePathing", simplePathing);
		
		if(isPathRelativeToPoint()) {
			json.put("pathRelativeToPoint", pathRelativeToPoint.toJSONObject());
		}
		
		return json;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Type/Simple: "+type+"/"+simplePathing);
		sb.append(", ");
		sb.append("Path Relative To Point: "+(pathRelativeToPoint==null?"none":pathRelativeToPoint.toString()));
		sb.append(", ");
		sb.append("Path: ");
		for(int i=0;i<path.length;i++) {
			sb.append(path[i].toString()+",");
		}
		// Removes the trailing comma left after the last waypoint.
		sb.deleteCharAt(sb.length()-1);
		
		return sb.toString();
	}
}
