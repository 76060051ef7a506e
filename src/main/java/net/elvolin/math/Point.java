/*
 * Integer tile coordinates with public, mutable fields. The add, sub and wrap methods change this
 * point in place and return it, so calls can be chained. The wrap methods bring each coordinate
 * into the range 0 to bound minus 1. The binary form is two shorts (four bytes), and the JSON form
 * has the keys x and y.
 */
package net.elvolin.math;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;

import org.json.JSONObject;

/**
 * Tile coordinates. The fields are public and the add, sub, wrap and set helpers change this
 * object in place; addPoint returns a new one. Two points are equal when x and y are.
 */
public class Point implements JSONObjectSerializable,ToBinary
{
	/**
	 * hashCode and equals read these fields, so changing a point that is stored as a map key or
	 * set member makes it unreachable there.
	 */
	public int				x;
	public int				y;

	public Point()
	{
	}

	public Point(int x,int y)
	{
		this.x=x;
		this.y=y;
	}

	public Point(Point p)
	{
		this(p.x,p.y);
	}

	public Point(JSONObject json)
	{
		fromJSONObject(json);
	}

	/**
	 * Reads two shorts, x then y, as toBytes writes them.
	 */
	public Point(EnhancedDataInputStream in) throws IOException
	{
		// Java evaluates arguments from left to right, so the first short read becomes x.
		this(in.readShort(),in.readShort());
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x=x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y=y;
	}

	public void addX(int addTo)
	{
		x+=addTo;
	}

	public void addY(int addTo)
	{
		y+=addTo;
	}

	public void subX(int subFrom)
	{
		x-=subFrom;
	}

	public void subY(int subFrom)
	{
		y-=subFrom;
	}

	public Point add(Point p)
	{
		x+=p.x;
		y+=p.y;

		return this;
	}

	public Point add(int addTo)
	{
		x+=addTo;
		y+=addTo;

		return this;
	}

	public Point addPoint(Point p)
	{
		return new Point(x+p.x,y+p.y);
	}

	public Point wrap(int bound)
	{
		return wrap(bound,this);
	}

	public Point wrap(int bound,Point out)
	{
		// A null out wraps this point in place. floorMod keeps results non-negative: with bound
		// 64, -1 becomes 63, where % would give -1.
		out=out==null ? this : out;
		out.x=Math.floorMod(x,bound);
		out.y=Math.floorMod(y,bound);

		return out;
	}

	public Point set(int x,int y,short bound)
	{
		this.x=x;
		this.y=y;

		return wrap(bound);
	}

	public int index(short width)
	{
		// x is the major index: with width 10, the point (2,3) maps to 23.
		return x*width+y;
	}

	public int[] toArray()
	{
		return new int[] {x,y};
	}

	public String toSimpleString()
	{
		return x+","+y;
	}

	public String toString()
	{
		return "("+x+","+y+")";
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Point && ((Point)o).x==x && ((Point)o).y==y;
	}

	@Override
	public int hashCode()
	{
		return 31*x+y;
	}

	@Override
	public byte[] toBytes()
	{
		// writeShort keeps only the low 16 bits, so coordinates outside the short range do not
		// survive a round trip: 40000 is read back as -25536.
		ByteArrayOutputStream bytes=new ByteArrayOutputStream(4);

		try(DataOutputStream out=new DataOutputStream(bytes))
		{
			out.writeShort(x);
			out.writeShort(y);
		}
		catch(IOException e)
		{
		}

		return bytes.toByteArray();
	}

	@Override
	public void fromJSONObject(JSONObject json)
	{
		x=json.getInt("x");
		y=json.getInt("y");
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObj=new JSONObject();

		jsonObj.put("x",x);
		jsonObj.put("y",y);

		return jsonObj;
	}

	/**
	 * Orders by x, then y.
	 */
	public static class PointComparator implements Comparator<Point>
	{
		@Override
		public int compare(Point a,Point b)
		{
			// Integer.compare avoids the overflow that subtracting coordinates could cause.
			return a.x!=b.x ? Integer.compare(a.x,b.x) : Integer.compare(a.y,b.y);
		}
	}
}
