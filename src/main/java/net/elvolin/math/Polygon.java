package net.elvolin.math;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A closed outline of vertices. With a wrap bound, a point is also tested at its copies one
 * world width away, so an outline that runs past the world edge still holds the tiles it covers
 * on the other side.
 */
public class Polygon implements JSONObjectSerializable
{
	private List<double[]>	vertices=new ArrayList<>();
	private int				wrap;

	public Polygon(List<double[]> vertices,int wrap)
	{
		// The list is copied, but the vertex arrays are shared with the caller.
		this.vertices.addAll(vertices);
		this.wrap=wrap;
	}

	public Polygon(JSONObject json)
	{
		fromJSONObject(json);
	}

	public List<double[]> listVertices()
	{
		// Hands out the live list.
		return vertices;
	}

	public boolean contains(Point p)
	{
		// With a wrap bound, the point and its eight copies one bound away on each axis are
		// tested; without one, only the point.
		int copies=wrap>0 ? 1 : 0;

		for(int i=-copies;i<=copies;i++)
			for(int j=-copies;j<=copies;j++)
				if(contains(p.getX()+i*wrap,p.getY()+j*wrap))
					return true;

		return false;
	}

	private boolean contains(double x,double y)
	{
		boolean inside=false;

		// Even-odd ray casting: each edge that a rightward ray crosses flips inside. j trails i,
		// so the last vertex pairs with the first.
		for(int i=0,j=vertices.size()-1;i<vertices.size();j=i++)
		{
			double[] a=vertices.get(i);
			double[] b=vertices.get(j);

			// The first test makes a[1] and b[1] differ, so the division never divides by zero.
			if((a[1]>y)!=(b[1]>y) && x<(b[0]-a[0])*(y-a[1])/(b[1]-a[1])+a[0])
				inside=!inside;
		}

		return inside;
	}

	@Override
	public void fromJSONObject(JSONObject json)
	{
		JSONArray points=json.getJSONArray("points");

		vertices.clear();

		for(int i=0;i<points.length();i++)
			vertices.add(new double[] {points.getJSONObject(i).getDouble("x"),points.getJSONObject(i).getDouble("y")});

		// A missing wrap reads as 0, which tests the point alone.
		wrap=json.optInt("wrap",0);
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONArray points=new JSONArray();

		for(double[] v:vertices)
			points.put(new JSONObject().put("x",v[0]).put("y",v[1]));

		return new JSONObject().put("points",points).put("wrap",wrap);
	}
}
