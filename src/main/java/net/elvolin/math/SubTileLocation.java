/*
 * Two doubles with no range check. fromJSONObject overwrites both in place from the keys x and y,
 * and toJSONObject writes the same keys.
 */
package net.elvolin.math;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONObject;

/**
 * Offset within a tile, as fractions of the tile.
 */
public class SubTileLocation implements JSONObjectSerializable
{
	private double		x;
	private double		y;

	public SubTileLocation(double x,double y)
	{
		this.x=x;
		this.y=y;
	}

	public double getX()
	{
		return x;
	}

	public void setX(double x)
	{
		this.x=x;
	}

	public double getY()
	{
		return y;
	}

	public void setY(double y)
	{
		this.y=y;
	}

	public String toString()
	{
		return "("+x+","+y+")";
	}

	@Override
	public void fromJSONObject(JSONObject json)
	{
		x=json.getDouble("x");
		y=json.getDouble("y");
	}

	@Override
	public JSONObject toJSONObject()
	{
		return new JSONObject().put("x",x).put("y",y);
	}
}
