/*
 * A segment between two Points, stored in JSON under p0 and p1, with a crossing test, equality
 * that ignores direction, and a length from FastMath. The endpoints are held by reference, so
 * changing a Point that was passed in moves the line, while flip builds new Points.
 */
package net.elvolin.math;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.util.FastMath;

import org.json.JSONException;
import org.json.JSONObject;

public class Line implements JSONObjectSerializable
{
	private Point		startPoint;
	private Point		endPoint;

	/**
	 * A JSONException is swallowed. If p0 parses but p1 is missing, startPoint is set and endPoint
	 * stays null.
	 */
	public Line(JSONObject json)
	{
		try
		{
			fromJSONObject(json);
		}
		catch(JSONException e)
		{
		}
	}
	
	public Line(Point start,Point end)
	{
		this.startPoint=start;
		this.endPoint=end;
	}

	public Point getStartPoint()
	{
		return startPoint;
	}

	public void setStartPoint(Point startPoint)
	{
		this.startPoint=startPoint;
	}

	public Point getEndPoint()
	{
		return endPoint;
	}

	public void setEndPoint(Point endPoint)
	{
		this.endPoint=endPoint;
	}
	
	/**
	 * Prints the start point, a space, then the end point.
	 */
	public String toString()
	{
		return(startPoint.toString()+" "+endPoint.toString());
	}

	@Override
	public void fromJSONObject(JSONObject json)
	{
		this.startPoint=new Point(json.getJSONObject("p0"));
		this.endPoint=new Point(json.getJSONObject("p1"));
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObj=new JSONObject();
		
		jsonObj.put("p0",startPoint.toJSONObject());
		jsonObj.put("p1",endPoint.toJSONObject());
		
		return jsonObj;
	}
	
	/**
	 * Writes each segment as the line A*x+B*y+C=0 and rejects the pair when the other segment's
	 * endpoints lie strictly on the same side; both checks must pass. For (0,0)-(2,2) against
	 * (0,2)-(2,0), d1=-4 and d2=4, d3=4 and d4=-4, so the result is true. A zero value never
	 * rejects, so touching segments return true, and so do collinear ones even when they don't
	 * overlap.
	 */
	public boolean intersects(Line l)
	{
		float A1 = this.endPoint.y - this.startPoint.y;
		float B1 = this.startPoint.x - this.endPoint.x;
		float C1 = this.endPoint.x * this.startPoint.y - this.startPoint.x * this.endPoint.y;

		float d1 = A1 * l.getStartPoint().getX() + B1 * l.getStartPoint().getY() + C1;
		float d2 = A1 * l.getEndPoint().getX() + B1 * l.getEndPoint().getY() + C1;

		if (d1 > 0 && d2 > 0 || d1 < 0 && d2 < 0)
		{
			return false;
		}

		float A2 = l.getEndPoint().getY() - l.getStartPoint().getY();
		float B2 = l.getStartPoint().getX() - l.getEndPoint().getX();
		float C2 = l.getEndPoint().getX() * l.getStartPoint().getY() - l.getStartPoint().getX() * l.getEndPoint().getY();

		float d3 = A2 * this.startPoint.x + B2 * this.startPoint.y + C2;
		float d4 = A2 * this.endPoint.x + B2 * this.endPoint.y + C2;

		if (d3 > 0 && d4 > 0 || d3 < 0 && d4 < 0)
		{
			return false;
		}

		return true;
	}
	
	public boolean equals(Object obj)
	{
	    if(obj instanceof Line)
	    {
	        return equals((Line)obj);
	    }
	    
	    return false;
	}
	
	/**
	 * Either orientation matches, so A-B equals B-A.
	 */
	public boolean equals(Line line)
	{
	    if((startPoint.equals(line.startPoint)&&endPoint.equals(line.endPoint))
	            ||(startPoint.equals(line.endPoint)&&endPoint.equals(line.startPoint)))
	    {
	        return true;
	    }
	    
	    return false;
	}
	
	public Line flip()
	{
	    return new Line(new Point(getEndPoint()),new Point(getStartPoint()));
	}
	
	public double length()
	{
	    return FastMath.distance(startPoint,endPoint);
	}
	
	public double length(int precision)
    {
        return FastMath.distance(startPoint,endPoint,precision);
    }
}
