/*
 * Pairs an instance id with a Point, taken from "instance:coords" text, from JSON with keys
 * instance and location, or given directly. getCoords resolves the coords text either as "x,y"
 * checked against the instance's terrain size or as a waypoint name looked up in the instance's
 * waypoint cache. It returns null on failure, and the text constructors turn that into
 * InvalidCoordinatesException.
 */
package net.elvolin.math;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.State;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements JSONObjectSerializable
{
	private Point		location;
	
	private long		instanceId;
	
	public Location(String location) throws InvalidCoordinatesException,InvalidLocationException
	{
		// "5:10,20" gives instance 5 and coords "10,20". "x:1,2" and "5:" (which has no second
		// part after split) become InvalidLocationException, while InvalidCoordinatesException
		// passes through unchanged.
		if(location.indexOf(':')<0)
			throw new InvalidLocationException(location);
		
		try
		{
			String [] coordsSplit=location.split(":");
			
			setCoordinates(Long.parseLong(coordsSplit[0]),coordsSplit[1]);
		}
		catch(NumberFormatException|ArrayIndexOutOfBoundsException e)
		{
			throw new InvalidLocationException(location);
		}
	}
	
	public Location(long instanceId,String location) throws InvalidCoordinatesException
	{
		setCoordinates(instanceId,location);
	}
	
	/**
	 * The fields are set only after the point resolves, so a failure leaves them untouched.
	 */
	private void setCoordinates(long instanceId,String coordinates) throws InvalidCoordinatesException
	{
		Point actualLocation=null;
		
		if((actualLocation=getCoords(instanceId,coordinates))==null)
			throw new InvalidCoordinatesException(instanceId,coordinates);
		
		setInstanceId(instanceId);
		setLocation(actualLocation);
	}
	
	public Location(long instanceId,Point location)
	{
		setInstanceId(instanceId);
		setLocation(location);
	}

	public Location(long instanceId,int x,int y)
	{
		this(instanceId,new Point(x,y));
	}
	
	/**
	 * A JSONException is swallowed, leaving location null, and instanceId stays 0 unless the
	 * instance key was read.
	 */
	public Location(JSONObject location)
	{
		try
		{
			fromJSONObject(location);
		}
		catch(JSONException e)
		{
		}
	}
	
	public String toString()
	{
		return getInstanceId()+":"+getLocation();
	}
	
	public Point getLocation()
	{
		return this.location;
	}
	
	public void setLocation(Point location)
	{
		this.location=location;
	}
	
	public long getInstanceId()
	{
		return this.instanceId;
	}
	
	public void setInstanceId(long instanceId)
	{
		this.instanceId=instanceId;
	}
	
	/**
	 * This is an overload, not an override of equals(Object), so it is chosen only when the
	 * argument's static type is Location.
	 */
	public boolean equals(Location other)
	{
		if(this.instanceId==other.instanceId&&this.location.equals(other.getLocation()))
		{
			return true;
		}
		
		return false;
	}
	
	public void fromJSONObject(JSONObject json)
	{
		instanceId=json.getLong("instance");
		location = new Point(json.getJSONObject("location"));
	}
	
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		
		ret.put("instance", instanceId);
		ret.put("location", location.toJSONObject());
		
		return ret;
	}
	
	/**
	 * Only the first two comma parts are used. With terrain size 100, "99,0" resolves, but
	 * "100,0", "-1,4", "3," and bad numbers give null because the catch also takes any lookup
	 * failure. Text with no comma goes to the waypoint lookup, which is outside the try.
	 */
	public static Point getCoords(long instanceId,String coordsOrWaypoint)
	{
	    Point actualLocation=null;
	    
	    if(coordsOrWaypoint.indexOf(',')>=0)
		{
			try
			{
				String [] coordsSplit=coordsOrWaypoint.split(",");
				
				if((actualLocation=new Point(Integer.parseInt(coordsSplit[0]),Integer.parseInt(coordsSplit[1])))!=null)
					if(actualLocation.getX()<0||actualLocation.getX()>=State.instance().getWorld().getInstance(instanceId).getTerrain().getSize()||actualLocation.getY()<0||actualLocation.getY()>=State.instance().getWorld().getInstance(instanceId).getTerrain().getSize())
						actualLocation=null;
			}
			catch(Exception e)
			{
			}
		}
		else if(State.instance().getWorld().getInstance(instanceId).getWaypointCache().hasWaypoint(coordsOrWaypoint))
		{
			actualLocation=State.instance().getWorld().getInstance(instanceId).getWaypointCache().getWaypoint(coordsOrWaypoint).getOrigin();
		}
		
		return actualLocation;
	}
}
