/*
 * Named position recorded by a creator within a world instance, convertible to JSON and to bytes.
 * The instance id comes from the constructor and is in neither serialized form, so the owner must
 * pass it back in when rebuilding from JSON.
 */
package net.elvolin.state.waypoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.math.Point;

import org.json.JSONException;
import org.json.JSONObject;

public class Waypoint implements JSONObjectSerializable, ToBinary {
	private String	creator;
	
	private String	name;
	
	private Point	origin;
	
	private long instanceId;
	
	public Waypoint(String creator, String name, Point origin, long instanceId) {
		this.creator	= creator;
		this.name		= name;
		// A new Point is built from the argument rather than keeping the caller's object;
		// setOrigin, by contrast, stores its argument directly.
		this.origin		= new Point(origin);
		this.instanceId = instanceId;
	}
	
	public Waypoint(JSONObject waypoint, long instanceId) {
		this.instanceId = instanceId;
		
		// A JSONException is swallowed; since fields are read in order creator, name, origin, a
		// missing key leaves that field and later ones null.
		try {
			this.fromJSONObject(waypoint);
		}catch(JSONException e) {}
	}
	
	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Point getOrigin() {
		return origin;
	}

	public void setOrigin(Point origin) {
		this.origin = origin;
	}
	
	public long getInstanceId() {
		return instanceId;
	}

	@Override
	public String toString() {
		return this.getName()+" @"+this.getOrigin().toString()+" by "+this.getCreator();
	}

	@Override
	public void fromJSONObject(JSONObject waypoint) {
		this.creator	= waypoint.getString("creator");
		
		this.name		= waypoint.getString("name");
		
		this.origin		= new Point(waypoint.getJSONObject("origin"));
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject	rtn	= new JSONObject();
		
		rtn.put("creator", this.creator);
		
		rtn.put("name", this.name);
		
		rtn.put("origin", this.origin.toJSONObject());
		
		return rtn;
	}

	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream out = null;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			out = new EnhancedDataOutputStream(baos);
			
			// Layout: creator and name as UTF strings followed by the origin's own bytes; an
			// IOException yields null.
			out.writeUTF(this.creator);
			
			out.writeUTF(this.name);
			
			out.write(this.origin.toBytes());
			
			return baos.toByteArray();
		} catch (IOException e) {
		}finally {
			try {
				out.close();
			}catch(Exception e) {}
		}
		return null;
	}
}
