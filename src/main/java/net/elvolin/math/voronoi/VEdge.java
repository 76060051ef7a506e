/*
 * Copies only the first two values of each array into new vertices, so extra values such as a site
 * index are dropped.
 */
package net.elvolin.math.voronoi;

import net.elvolin.math.Point;

/**
 * One side of a Voronoi cell, between two vertices.
 */
public class VEdge
{
	public Vertex		start;
	public Vertex		end;

	public VEdge(double[] start,double[] end)
	{
		this.start=new Vertex(start[0],start[1]);
		this.end=new Vertex(end[0],end[1]);
	}

	public static class Vertex
	{
		public double	x;
		public double	y;

		public Vertex(double x,double y)
		{
			this.x=x;
			this.y=y;
		}

		public Point toPoint()
		{
			// Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
			return new Point((int)Math.round(x),(int)Math.round(y));
		}
	}
}
