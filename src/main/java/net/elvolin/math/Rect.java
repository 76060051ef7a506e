/*
 * A rectangle made of a position and a size. The constructors copy the Point and Dimension they
 * are given, but the getters return the rectangle's own objects. The contains tests measure
 * offsets modulo a bound, so a rectangle that runs past the world edge still holds the tiles on
 * the other side. intersects ignores wrapping. The binary form is four shorts: x, y, w, h.
 */
package net.elvolin.math;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.util.FastMath;

import org.json.JSONObject;

/**
 * A position and a size. Both getters hand out the live objects, so callers move or resize the
 * rectangle in place. The tests that take a bound wrap around the world edge.
 */
public class Rect implements JSONObjectSerializable,ToBinary
{
	private Point			position;
	private Dimension		size;

	public Rect()
	{
		this(0,0,0,0);
	}

	public Rect(int x,int y,int w,int h)
	{
		position=new Point(x,y);
		size=new Dimension(w,h);
	}

	public Rect(Point position,Dimension size)
	{
		// The copies keep the new rectangle from sharing its position or size with the caller.
		this.position=new Point(position);
		this.size=new Dimension(size);
	}

	public Rect(Rect rect)
	{
		this(rect.getPosition(),rect.getSize());
	}

	public Rect(JSONObject json)
	{
		fromJSONObject(json);
	}

	/**
	 * Spans the tiles from a to b inclusive, taking the shorter way around the world on each axis.
	 */
	public Rect(Point a,Point b,short worldSize)
	{
		int dx=FastMath.diff(b.getX(),a.getX(),worldSize);
		int dy=FastMath.diff(b.getY(),a.getY(),worldSize);

		// A negative dx means b lies on the low side of a, so the span starts at b's x. The +1
		// makes the span inclusive: a difference of 2 covers 3 tiles.
		position=new Point(dx<0 ? b.getX() : a.getX(),dy<0 ? b.getY() : a.getY());
		size=new Dimension(Math.abs(dx)+1,Math.abs(dy)+1);
	}

	public Point getPosition()
	{
		return position;
	}

	public Dimension getSize()
	{
		return size;
	}

	public int getX()
	{
		return position.getX();
	}

	public int getY()
	{
		return position.getY();
	}

	public int getW()
	{
		return size.getW();
	}

	public int getH()
	{
		return size.getH();
	}

	public int getArea()
	{
		return size.getArea();
	}

	public void set(int x,int y,int w,int h)
	{
		position.x=x;
		position.y=y;
		size.w=w;
		size.h=h;
	}

	public boolean contains(Point p,int bound)
	{
		return containsX(p.getX(),bound) && containsY(p.getY(),bound);
	}

	public boolean containsX(int x,int bound)
	{
		// Example: with position x 62, width 4 and bound 64, x=1 gives floorMod(-61,64)=3, which
		// is less than 4, so the column counts as inside across the edge.
		return Math.floorMod(x-position.getX(),bound)<size.getW();
	}

	public boolean containsY(int y,int bound)
	{
		return Math.floorMod(y-position.getY(),bound)<size.getH();
	}

	public boolean intersects(Rect r)
	{
		// The edges are half-open, so rectangles that only touch do not intersect. No bound is
		// applied, so overlap across the world edge is not found.
		return getX()<r.getX()+r.getW() && r.getX()<getX()+getW() && getY()<r.getY()+r.getH() && r.getY()<getY()+getH();
	}

	public String toString()
	{
		return position+" "+size;
	}

	@Override
	public byte[] toBytes()
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream(8);

		try(DataOutputStream out=new DataOutputStream(bytes))
		{
			out.writeShort(getX());
			out.writeShort(getY());
			out.writeShort(getW());
			out.writeShort(getH());
		}
		catch(IOException e)
		{
		}

		return bytes.toByteArray();
	}

	@Override
	public void fromJSONObject(JSONObject json)
	{
		// New objects replace the old ones, so any position or size obtained earlier from a getter
		// no longer moves this rectangle.
		position=new Point(json.getInt("x"),json.getInt("y"));
		size=new Dimension(json.getInt("w"),json.getInt("h"));
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObj=new JSONObject();

		jsonObj.put("x",getX());
		jsonObj.put("y",getY());
		jsonObj.put("w",getW());
		jsonObj.put("h",getH());

		return jsonObj;
	}
}
