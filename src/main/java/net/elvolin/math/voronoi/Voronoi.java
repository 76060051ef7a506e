package net.elvolin.math.voronoi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elvolin.math.Point;
import net.elvolin.math.Polygon;

/**
 * Voronoi cells of a set of sites in a square world of the given size. Each cell is the world
 * square clipped by the perpendicular bisector toward every other site; when the world wraps, the
 * other sites' copies one world width away count too, and the cell starts as the square of one
 * world width centred on its site. Two sites are connected (Delaunay neighbours) when their
 * bisector forms a side of the cell.
 */
public class Voronoi
{
	private final Map<Point,List<double[]>>	cells=new LinkedHashMap<>();
	private final Map<Point,List<Point>>	neighbours=new LinkedHashMap<>();
	private final int						size;
	private final boolean					wrap;

	public Voronoi(List<Point> sites,int size,boolean wrap)
	{
		this.size=size;
		this.wrap=wrap;

		// A site listed twice gets one cell, built at its first appearance; the maps keep site
		// order.
		for(Point site:sites)
			if(!cells.containsKey(site))
				buildCell(site,sites);
	}

	private void buildCell(Point site,List<Point> sites)
	{
		// Without wrap each cell starts as the world square 0..size; with wrap, size 64 and site
		// (10,5) start at -22..42 by -27..37.
		double min=wrap ? -size/2d : 0;
		double max=wrap ? size/2d : size;
		double ox=wrap ? site.getX() : 0;
		double oy=wrap ? site.getY() : 0;

		List<double[]> cell=new ArrayList<>();

		// A third value of -1 marks a side from the starting square, not from another site.
		cell.add(new double[] {ox+min,oy+min,-1});
		cell.add(new double[] {ox+max,oy+min,-1});
		cell.add(new double[] {ox+max,oy+max,-1});
		cell.add(new double[] {ox+min,oy+max,-1});

		int copies=wrap ? 1 : 0;

		for(int s=0;s<sites.size();s++)
		{
			Point other=sites.get(s);

			for(int i=-copies;i<=copies;i++)
				for(int j=-copies;j<=copies;j++)
				{
					double px=other.getX()+i*size;
					double py=other.getY()+j*size;

					// Only the site's own position is skipped; its wrapped copies still clip the
					// cell.
					if(px!=site.getX() || py!=site.getY())
						cell=clip(cell,site,px,py,s);
				}
		}

		List<Point> connected=new ArrayList<>();

		for(double[] v:cell)
		{
			// Square sides and the site itself add no neighbour, and a neighbour whose copies form
			// several sides is listed once.
			Point other=v[2]<0 ? null : sites.get((int)v[2]);

			if(other!=null && !other.equals(site) && !connected.contains(other))
				connected.add(other);
		}

		cells.put(site,cell);
		neighbours.put(site,connected);
	}

	/**
	 * Keeps the part of the cell nearer the site than (px,py). Each vertex carries, as its third
	 * value, the site whose bisector forms the side that starts at it.
	 */
	private static List<double[]> clip(List<double[]> cell,Point site,double px,double py,int siteIndex)
	{
		double nx=px-site.getX();
		double ny=py-site.getY();
		// n·v = c is the bisector, since 2(p-s)·v = |p|²-|s|²; the site's side gives a negative
		// value. The casts keep the products from overflowing int.
		double c=(px*px+py*py-site.getX()*(double)site.getX()-site.getY()*(double)site.getY())/2;

		List<double[]> out=new ArrayList<>();

		for(int i=0;i<cell.size();i++)
		{
			double[] a=cell.get(i);
			double[] b=cell.get((i+1)%cell.size());
			double da=nx*a[0]+ny*a[1]-c;
			double db=nx*b[0]+ny*b[1]-c;

			if(da<=0)
				out.add(da==0 && db>0 ? new double[] {a[0],a[1],siteIndex} : a);

			if((da<0 && db>0) || (da>0 && db<0))
			{
				// da and db have opposite signs here, so da-db is never zero and t lies between 0
				// and 1.
				double t=da/(da-db);

				// Leaving the kept side starts the new bisector side; coming back resumes the old
				// side a to b, which keeps a's label.
				out.add(new double[] {a[0]+t*(b[0]-a[0]),a[1]+t*(b[1]-a[1]),da<0 ? siteIndex : a[2]});
			}
		}

		return out;
	}

	public Polygon getCellForPoint(Point site)
	{
		List<double[]> cell=cells.get(site);

		// A site not in the list gives null.
		return cell==null ? null : new Polygon(cell,wrap ? size : 0);
	}

	public Point[] getConnectedPoints(Point site)
	{
		List<Point> connected=neighbours.get(site);

		// An unknown site gives an empty array, not null.
		return connected==null ? new Point[0] : connected.toArray(new Point[0]);
	}

	public List getEdges()
	{
		List<VEdge> edges=new ArrayList<>();

		// Edges are listed per cell, so a side two cells share can appear once from each.
		for(List<double[]> cell:cells.values())
			for(int i=0;i<cell.size();i++)
				edges.add(new VEdge(cell.get(i),cell.get((i+1)%cell.size())));

		return edges;
	}
}
