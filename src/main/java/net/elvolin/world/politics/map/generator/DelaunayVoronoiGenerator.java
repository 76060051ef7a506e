/*
 * Builds the political map and lays roads between settlements. generate puts town and lyceum
 * centres into two Voronoi diagrams, stores each town's cell as its province boundary, records
 * neighbour links, and precomputes obstacle rectangles for every settlement. makeInterTownRoads
 * and makeProvincialRoads turn those rectangles into a pathing mask, try gate pairings ordered by
 * wrapped distance, keep the shortest connecting path, register a Road with Politics or the
 * Province, and stamp road bits into the terrain tile data. generate must run first, because the
 * road methods read the settlements and rectangles it stores. When logToImages is on, diagnostic
 * PNGs are drawn into static images that each road pass creates at its start and drops at its end.
 */
package net.elvolin.world.politics.map.generator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Line;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Polygon;
import net.elvolin.math.Rect;
import net.elvolin.math.voronoi.Voronoi;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.FarmSettlement;
import net.elvolin.world.biome.settlement.settlements.Settlement;
import net.elvolin.world.biome.settlement.settlements.TownSettlement;
import net.elvolin.world.biome.settlement.settlements.TradesmanSettlement;
import net.elvolin.world.biome.settlement.settlements.town.Road;
import net.elvolin.world.biome.settlement.settlements.town.Street;
import net.elvolin.world.politics.Politics;
import net.elvolin.world.politics.Province;
import net.elvolin.world.politics.map.SettlementLink;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Political map generator that links towns and lyceums through their Voronoi
 * neighbourhoods and lays out the roads between settlements.
 */
public class DelaunayVoronoiGenerator implements JSONObjectSerializable,IPoliticalMapGenerator {
	
	private static final Logger LOGGER=LoggerFactory.getLogger(DelaunayVoronoiGenerator.class);
	
	/**
	 * Assigned by generate; the road-building methods read it, so they need generate to have run
	 * first.
	 */
	private Settlements settlements;

	/**
	 * Holds one entry per pair of a town and a centre that its Voronoi cell reports as connected;
	 * it is rebuilt on every generate.
	 */
	private List<SettlementLink> townLinks;
	private List<SettlementLink> lyceumLinks;
	/**
	 * Maps a town id to its Voronoi cell polygon, which serves as that town's province boundary.
	 */
	private Map<String,Polygon> provinceBoundaries;

	/**
	 * Maps a settlement id to the rectangles that routes between other settlements must avoid:
	 * funnel strips plus an inner area for towns, whole bounds for every other settlement.
	 */
	private Map<String,List<Rect>> settlementRects;
	
	/**
	 * Thickness in tiles of the masked strips along town walls; fromJSONObject sets it, defaulting
	 * to 16.
	 */
	private int     funnelWidth;
	/**
	 * Read from the world config on each generate. When true, every gate pairing is tried and the
	 * shortest path is kept. When false, the search stops after the first pairing that passes the
	 * checks.
	 */
	private boolean detailedRoads;
	
	/**
	 * Static, so fromJSONObject on any instance changes it for all instances and for the static
	 * helpers.
	 */
	public static boolean                logToImages=false;
	/**
	 * The tools and roads images and their graphics contexts are shared by all instances;
	 * initDebugImages fills them and each road pass nulls them at its end.
	 */
	private static BufferedImage         toolsImage=null;
	private static BufferedImage         roadsImage=null;
	private static Graphics2D            toolsGraphics=null;
	private static Graphics2D            roadsGraphics=null;
	
	/**
	 * A JSONException while reading the config is ignored, leaving funnelWidth at whatever value
	 * was assigned before the failure (0 if none).
	 */
	public DelaunayVoronoiGenerator(JSONObject obj) {
		try {
			this.fromJSONObject(obj);
		} catch (JSONException e) {
		}
	}

	@Override
	public Settlements getSettlements() {
		return settlements;
	}
	
	@Override
	public void generate(Settlements settlements, int size) {
		List<Settlement> l=settlements.listTowns();
		List<Point> defensibleTowns=new ArrayList<>();
		List<Settlement> lyceums=settlements.listLyceums();
		List<Point> defensibleLyceums=new ArrayList<>();
		
		Voronoi voronoi=null;
		Voronoi voronoiLyceums=null;
		
		townLinks=new ArrayList<>();
		lyceumLinks=new ArrayList<>();
		provinceBoundaries=new HashMap<>();
		settlementRects=new HashMap<>();
		
		this.settlements=settlements;
		
		// Cached here so the road passes and their log messages all follow the same setting.
		detailedRoads=WorldGenerator.getActiveWorldGen().getWorldConfigProperty("worldgen.procedural.make.detailed.roads", false);
		
		for(Settlement defensibleTown:l) {
			defensibleTowns.add(defensibleTown.getCenterPoint());
		}

		for(Settlement lyceum:lyceums) {
			defensibleLyceums.add(lyceum.getCenterPoint());
		}
		
		voronoi=new Voronoi(defensibleTowns,size,true);
		voronoiLyceums=new Voronoi(defensibleLyceums,size,true);
		
		// Each town takes its own Voronoi cell as its province boundary and links to every town
		// centre the diagram reports as connected.
		for(Settlement town:l) {
			Polygon boundary=voronoi.getCellForPoint(town.getCenterPoint());
			Point[] connectedTownCenters=voronoi.getConnectedPoints(town.getCenterPoint());
			
			for(Point point:connectedTownCenters)
			{
				// Maps the neighbour centre back to its settlement by exact centre position, so
				// centres must be unique for the links to resolve.
				townLinks.add(new SettlementLink(town, settlements.getSettlementByCenterPosition(point)));
			}
			
			provinceBoundaries.put(town.getId(), boundary);
		}
		
		// Lyceums are linked only through their own diagram and receive no boundary polygon.
		for(Settlement lyceum:lyceums) {
			Point[] connectedLyceumCenters=voronoiLyceums.getConnectedPoints(lyceum.getCenterPoint());
			
			for(Point point:connectedLyceumCenters)
			{
				lyceumLinks.add(new SettlementLink(lyceum, settlements.getSettlementByCenterPosition(point)));
			}
		}
		
		for(Settlement settlement:settlements.listSettlements()) {
			List<Rect> rects=new ArrayList<>();
			
			if(settlement instanceof TownSettlement) {
				// Towns are masked by their inner area plus funnel strips along each wall, leaving the gates open
				TownSettlement town=(TownSettlement)settlement;
				int streetWidth=town.getPerimeterRoad(0).getStreetWidth();
				Rect bounds=town.getBounds();
				Rect inner=new Rect(town.getBounds());
				int x=bounds.getX();
				int y=bounds.getY();
				int w=bounds.getW();
				int h=bounds.getH();
				int right=x+w;
				int bottom=y+h;
				// Worked example with bounds x=100, y=200, w=64, h=64, streetWidth 4 and funnel
				// 16. sideW is 28 and gateOffsetX is 36, so the top strips cover x 84..111 and
				// 152..179 at y 184..199. That leaves the wall centre around x=132 open for the
				// gate.
				int sideW=w/2-streetWidth;
				int sideH=h/2-streetWidth;
				int gateOffsetX=w/2+streetWidth;
				int gateOffsetY=h/2+streetWidth;
				int funnel=funnelWidth;
				
				// Insets the inner rectangle by streetWidth and shrinks it by twice that on each
				// axis, so the perimeter street ring stays out of the mask. In the example it
				// becomes 56x56.
				inner.getPosition().add(streetWidth);
				inner.getSize().setW(w-(streetWidth<<1));
				inner.getSize().setH(h-(streetWidth<<1));
				
				rects.add(inner);
				rects.add(new Rect(x-funnel,y-funnel,sideW,funnel));
				rects.add(new Rect(x+gateOffsetX+funnel,y-funnel,sideW,funnel));
				rects.add(new Rect(right,y-funnel,funnel,sideH));
				rects.add(new Rect(right,y+gateOffsetY+funnel,funnel,sideH+1));
				rects.add(new Rect(x-funnel,bottom,sideW,funnel));
				rects.add(new Rect(x+gateOffsetX+funnel,bottom,sideW,funnel));
				rects.add(new Rect(x-funnel,y-funnel,funnel,sideH));
				rects.add(new Rect(x-funnel,y+gateOffsetY+funnel,funnel,sideH));
			} else {
				// Settlements other than towns are blocked over their full bounds, so paths can
				// only end at them and never cross them.
				rects.add(settlement.getBounds());
			}
			
			settlementRects.put(settlement.getId(), rects);
		}
	}

	@Override
	public List<SettlementLink> getTownLinks() {
		return townLinks;
	}

	@Override
	public List<SettlementLink> getLyceumLinks() {
		return lyceumLinks;
	}

	/**
	 * Provinces are the town Voronoi cells, so province links are the same list as the town links.
	 */
	public List<SettlementLink> getProvinceLinks() {
		return townLinks;
	}

	@Override
	public Polygon getProvinceBoundary(String id) {
		return provinceBoundaries.get(id);
	}

	@Override
	public Map<String,Polygon> listProvinceBoundaries() {
		return provinceBoundaries;
	}
	
	@Override
	public void makeInterTownRoads(Politics politics,PlaceableItemCache placeableItemCache,Terrain terrain) {
		List<Settlement>  l=settlements.listTowns();
		List<Point>       justPoints=new ArrayList<>();
		List<Line>        justLines =new ArrayList<>();
		Line              _ln;
		List<Point>       a_star;
		TownSettlement    fromTown;
		TownSettlement    toTown;

		if(logToImages) {
			initDebugImages(terrain);
		}

		for(Settlement town:l) {
			justPoints.add(town.getCenterPoint());

			for(Settlement otherTown:l) {
				if(town!=otherTown) {
					// Endpoints are the town's bounds position moved by 1 rather than its centre.
					// findInterTownPath resolves them back to towns with getSettlementAt, so they
					// must fall inside the town.
					_ln=new Line(new Point(town.getBounds().getPosition()).add(1),new Point(otherTown.getBounds().getPosition()).add(1));
					
					// Relies on Line.equals to skip lines already collected.
					if(!justLines.contains(_ln)) {
						justLines.add(_ln);
					}
				}
			}
		}
		
		LOGGER.info("Town Links {}.", justLines.size());
		
		for(Line ln:justLines) {
			// When a route is chosen, findInterTownPath moves the line's endpoints to the chosen
			// gates. The lookups and the Road below therefore use gate positions, not the original
			// bounds-based points.
			if((a_star=findInterTownPath(terrain, settlements, ln, false))!=null && a_star.size()>1) {
				fromTown=(TownSettlement)settlements.getSettlementAt(ln.getStartPoint());
				toTown  =(TownSettlement)settlements.getSettlementAt(ln.getEndPoint());
				
				// Each road gets a fresh unique name from the world's name provider, prefixed with
				// "Caman ".
				String roadName="Caman "+WorldGenerator.getNameProvider().provideUniqueName("{TOWN}");
				
				LOGGER.info(getRoadMessage(detailedRoads), fromTown.getName(),toTown.getName(),roadName);
				
				// The road id joins the two town ids with a dot, for example "12.40" for towns 12
				// and 40.
				politics.addRoad(new Road(fromTown.getId()+"."+toTown.getId(), roadName, ln.getStartPoint(), ln.getEndPoint()));

				// markRoadTiles also empties a_star, so the path must not be read after this call.
				markRoadTiles(placeableItemCache, terrain, a_star);
			}
		}
		
		// Writes the accumulated mask overlay and road tiles, then drops the static images so a
		// later pass starts fresh.
		if(logToImages) {
			try {
				ImageIO.write(toolsImage, "png",
						new FileOutputStream(FileUtils.getActualPath("tools.png")));
				ImageIO.write(roadsImage, "png",
						new FileOutputStream(FileUtils.getActualPath("roads.png")));
			} catch (Exception e) {
			}
			
			toolsImage=null;
			roadsImage=null;
			
			toolsGraphics=null;
			roadsGraphics=null;
		}
	}

	/**
	 * Paints a 3x3 brush around every path point into the terrain tile data, where bit 11 marks a
	 * road, and removes placeable items from painted tiles. The path list is emptied afterwards.
	 */
	private static void markRoadTiles(PlaceableItemCache placeableItemCache, Terrain terrain, List<Point> a_star) {
		short[] tileData    = terrain.getTerrainData();
		short   worldSize   = terrain.getSize();
		// One scratch Point is reused for every tile so the inner loops allocate nothing.
		Point   _wp         = new Point(0, 0);   // single reused scratch point

		try {
			for (Point point : a_star) {
				int px0 = point.x - 1, px1 = point.x + 2;
				int py0 = point.y - 1, py1 = point.y + 2;

				// First pass: skip this point if any tile in the 3×3 is already a road
				boolean hasRoad = false;
				// If any tile of the 3x3 block already counts as road (value shifted right 11
				// equals exactly 1), the whole point is skipped. Where a new path runs along or
				// crosses an existing road, it therefore adds no extra width.
				outer:
				for (int lx = px0; lx < px1; lx++)
					for (int ly = py0; ly < py1; ly++) {
						_wp.set(lx, ly, worldSize);
						if (tileData[_wp.index(worldSize)] >> 11 == 1) { hasRoad = true; break outer; }
					}
				if (hasRoad) continue;

				// Second pass: mark road tiles and remove placeable items on them
				for (int lx = px0; lx < px1; lx++)
					for (int ly = py0; ly < py1; ly++) {
						_wp.set(lx, ly, worldSize);
						int idx = _wp.index(worldSize);
						// Only tiles whose value shifted right 7 is 0 (0..127) are eligible, and
						// each is painted with 90% chance (nextDouble above 0.1). Roads come out
						// slightly ragged, and a rerun with a different random sequence paints
						// different tiles.
						if (tileData[idx] >> 7 == 0 && WorldGenerator.getRandom().nextDouble() > 0.1) {
							tileData[idx] |= (1 << 11);
							if (logToImages) roadsGraphics.fillRect(_wp.getX(), _wp.getY(), 1, 1);
							placeableItemCache.deletePlaceableItemReference(_wp, false);
						}
					}
			}
			// Any exception inside the loop skips straight to the catch, which ends marking for
			// the rest of the path without reaching the caller.
			a_star.clear();
			System.gc();
		} catch (Exception e) {}
	}
	
	@Override
	public void makeProvincialRoads(Politics politics, PlaceableItemCache placeableItemCache,Terrain terrain) {
		if(logToImages) {
			initDebugImages(terrain);
		}
		
		Province            province=null;
		List<Settlement>    provincialSettlements;
		List<Settlement>    townSettlements=settlements.listTowns();
		
		for(Settlement town:townSettlements) {
			province=politics.getProvinceForSettlement(town);
			
			// The province comes from politics, so every town is expected to belong to one; the
			// farm and cottage lists are cast to their concrete settlement types below.
			provincialSettlements=province.getLyceums();
			
			for(Settlement settlement:provincialSettlements) {
				addProvincialRoad(politics,terrain, settlements, placeableItemCache, (TownSettlement)town, settlement,settlement.getName());	
			}
			
			provincialSettlements=province.getFarms();
			
			for(Settlement settlement:provincialSettlements) {
				addProvincialRoad(politics,terrain, settlements, placeableItemCache, (TownSettlement)town, settlement,((FarmSettlement)settlement).getFarmer());
			}
			
			provincialSettlements=province.getTradesmenCottages();
			
			for(Settlement settlement:provincialSettlements) {
				addProvincialRoad(politics,terrain, settlements, placeableItemCache, (TownSettlement)town, settlement,((TradesmanSettlement)settlement).getTradesman());
			}
		}
		
		if(logToImages) {
			try {
				ImageIO.write(toolsImage, "png",
						new FileOutputStream(FileUtils.getActualPath("provincialTools.png")));
				ImageIO.write(roadsImage, "png",
						new FileOutputStream(FileUtils.getActualPath("provincialRoads.png")));
			} catch (Exception e) {
			}
			
			toolsImage=null;
			roadsImage=null;
			
			toolsGraphics=null;
			roadsGraphics=null;
			
			try {
				// Builds a colour table from the layer preset, where each layer's "color" string
				// is parsed as base-16 RGB. Each pixel then takes the colour of its topmost layer
				// index.
				JSONArray layersPreset=WorldGenerator.getTileset().getLayersPreset(WorldGenerator.getLayersPreset(0L)).getJSONArray("layers");
				BufferedImage img=new BufferedImage(terrain.getSize(),terrain.getSize(),BufferedImage.TYPE_INT_RGB);
				
				int[] layerLabels=new int[layersPreset.length()];
				int layer;
				
				for(int i=0;i<layerLabels.length;i++) {
					layerLabels[i]=Integer.parseInt(layersPreset.getJSONObject(i).getString("color"),16);
				}
				
				for(int x=0;x<terrain.getSize();x++) {
					for(int y=0;y<terrain.getSize();y++) {
						layer=terrain.getTopmostLayerAt(x, y);
						img.setRGB(x, y, layerLabels[layer]);
					}
				}
				
				ImageIO.write(img, "png",
						new FileOutputStream(FileUtils.getActualPath("terrain.png")));
			} catch (Exception e) {
			}
			
			try {
				BufferedImage img=new BufferedImage(terrain.getSize(),terrain.getSize(),BufferedImage.TYPE_INT_RGB);
				// Starting min at the largest byte and max at the smallest lets the first sample
				// set both.
				byte min=127;
				byte max=-128;
				
				byte layer;
				int  labelIx=0;
				
				for(int x=0;x<terrain.getSize();x++) {
					for(int y=0;y<terrain.getSize();y++) {
						layer=terrain.getElevationAt(x, y);
						
						if(min>layer) {
							min=layer;
						}
						
						if(max<layer) {
							max=layer;
						}
					}
				}
				
				// The subtraction is done in int, so the full byte range gives 256 shades without
				// overflow.
				int[] layerLabels=new int[(max-min)+1];
				
				for(int i=0;i<layerLabels.length;i++) {
					// Shade i is floor(i*255/n) for n levels. For example, with min -3 and max 4,
					// n is 8 and the shades are 0, 31, 63, 95, 127, 159, 191, 223, so the highest
					// level stays below white.
					int shade=(int)Math.floor((i)*((1.0/(layerLabels.length))*255.0));
					layerLabels[i]=shade<<16|shade<<8|shade;
				}
				
				for(int x=0;x<terrain.getSize();x++) {
					for(int y=0;y<terrain.getSize();y++) {
						layer=terrain.getElevationAt(x, y);
						// layer-min maps the lowest elevation to index 0.
						img.setRGB(x, y, layerLabels[(layer-min)]);
					}
				}
				
				ImageIO.write(img, "png",
						new FileOutputStream(FileUtils.getActualPath("elevation.png")));
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Settlements without entry points are skipped. Otherwise the road is added to the source
	 * town's province and named "Caman <name> u <province name>".
	 */
	private void addProvincialRoad(
		Politics politics,
		Terrain terrain,
		Settlements settlements,
		PlaceableItemCache placeableItemCache,
		TownSettlement fromTown,
		Settlement toTown,
		String roadName) {
		if(toTown.getEntryPoints()!=null) {
							
			List<Point> a_star;
			
			// A placeholder line; findProvincialPath overwrites its endpoints with the chosen gate
			// and entry point when it selects a route.
			Line ln=new Line(new Point(0,0),new Point(0,0));
	
			if((a_star=findProvincialPath(terrain, settlements, fromTown, toTown, ln, false))!=null && a_star.size()>1) {
	                						
				roadName="Caman "+roadName+" u "+politics.getProvinceForSettlement(fromTown).getName();
				
				LOGGER.info(getRoadMessage(detailedRoads), fromTown.getName(),toTown.getName(),roadName);
				
				politics.getProvinceForSettlement(fromTown).addRoad(new Road(fromTown.getId()+"."+toTown.getId(), roadName, ln.getStartPoint(), ln.getEndPoint()));
	            
				markRoadTiles(placeableItemCache, terrain, a_star);
			}
		}
	}
	
	/**
	 * Finds a road from one of the town's gates to one of the destination's entry points. A coarse
	 * path picks the candidate gate sides, then masked searches are run for gate and entry pairs
	 * in order of distance. If no pairing connects, it retries once with all four sides.
	 */
	private List<Point> findProvincialPath(
		Terrain terrain,
		Settlements settlements,
		TownSettlement from,
		Settlement toTown,
		Line ln_,
		boolean longestRouteOnFailure)
	{
		List<Point>			 a_star;
		List<Point>			 examineMe;
		Rect[]               maskRects;
		Point                gatePoint;
		Point                targetPoint;
		Rect[]               entryMaskRects;
		Set<Point>           testPathMask;
		Set<Point>           mask;
		short worldSize = terrain.getSize();
		
		// The coarse path runs from just inside the town to the destination's first entry point.
		// If even this fails, null is returned without trying any gates.
		if((a_star=terrain.getPath(new Point(from.getBounds().getPosition()).add(1), toTown.getEntryPoints()[0].getLocation().getLocation()))!=null) {
			List<Point>          bestRoute=null;
			// Lists the sides whose perimeter street the coarse path touches, or all four when
			// retrying. An entry of -1 means none were touched.
			int[]                gateSides=getGateSides(a_star, from, true, longestRouteOnFailure);
			NamedLocation[]      toGates=toTown.getEntryPoints();
			
			testPathMask=new TreeSet<>(new Point.PointComparator());
			mask=new TreeSet<>(new Point.PointComparator());

			// Base mask: every tile of every other settlement's rectangles, wrapped onto the
			// world, so candidate routes cannot pass through third settlements.
			for(Settlement someSettlement:settlements.listSettlements()) {
				if(someSettlement!=from && someSettlement!=toTown) {
					for(Rect r:getSettlementRects(someSettlement)) {
						int rl=r.getX();
						int rt=r.getY();
						int rr=rl+r.getW();
						int rb=rt+r.getH();

						for(int cx=rl;cx<rr;cx++) {
							for(int cy=rt;cy<rb;cy++) {
								mask.add(new Point(cx,cy).wrap(worldSize));
							}
						}
					}
				}
			}

			// Pairs each gate side with each entry point, sorted by wrapped distance from the tile
			// just outside that gate to the entry point. A side of -1 has no outside point, so it
			// sorts last with distance Integer.MAX_VALUE.
			Set<ProximityEntry> sorted=new TreeSet<>();

			for(int gate:gateSides) {
				for(NamedLocation g:toGates) {
					sorted.add(new ProximityEntry(gate, g, getGateOutsidePoint(from, gate),
						new Point(g.getLocation().getLocation()), worldSize));
				}
			}

			for(ProximityEntry score:sorted) {
					// Slot 0 holds the whole town bounds, and getGateAndMaskRects fills slots 2
					// and 3 with the funnel strips beside the chosen gate. The path must therefore
					// leave through that gate's gap.
					maskRects=new Rect[]{from.getBounds(),null,null,null,null,null};
					gatePoint=getGateAndMaskRects(from, score.rank, maskRects, true);
					targetPoint=new Point(score.destination);
					// The destination supplies its own blocking rectangles for this particular
					// entry point.
					entryMaskRects=toTown.getPathingMaskForEntryPoint(score.location.getId());
					
					// The mask is rebuilt from the shared base for every candidate, so one
					// candidate's funnels never leak into the next.
					testPathMask.clear();
					testPathMask.addAll(mask);
					
					for(Rect r:entryMaskRects) {
						if(r!=null) {
							int rl=r.getX();
							int rt=r.getY();
							int rr=rl+r.getW();
							int rb=rt+r.getH();

							for(int cx=rl;cx<rr;cx++) {
								for(int cy=rt;cy<rb;cy++) {
									testPathMask.add(new Point(cx,cy).wrap(worldSize));
								}
							}
						}
					}
					
					for(Rect r:maskRects) {
						if(r!=null) {
							int rl=r.getX();
							int rt=r.getY();
							int rr=rl+r.getW();
							int rb=rt+r.getH();

							for(int cx=rl;cx<rr;cx++) {
								for(int cy=rt;cy<rb;cy++) {
									testPathMask.add(new Point(cx,cy).wrap(worldSize));
								}
							}
						}
					}
					
					// gatePoint is null for side -1. When the coarse path touched no street, this
					// pass therefore tries nothing and the retry below takes over.
					if(gatePoint==null) {
						continue;
					}

					gatePoint.wrap(terrain.getSize());
					targetPoint.wrap(terrain.getSize());

					// Pairs whose end tile is impassable or whose endpoints differ in elevation
					// are skipped without calling the path search.
					if(!canConnectEndpoints(terrain, gatePoint, targetPoint)) {
						continue;
					}

					examineMe = terrain.getPath(gatePoint, targetPoint, testPathMask);

					if(logToImages) {
						saveDebugRoute(terrain, examineMe, maskRects, gatePoint, targetPoint);
					}
					
					// A result only counts when it starts exactly at the gate point and ends
					// exactly at the target.
					if(!pathConnects(examineMe, gatePoint, targetPoint)) {
						LOGGER.info("No route between {} and {}.",from.getName(),toTown.getName());
						continue;
					}
	 				
					if(detailedRoads) {
						LOGGER.info("Found possible road between {} and {}.",from.getName(),toTown.getName());
					}

					// Keeps the path with the fewest points and records the gate point itself (not
					// the outside tile) and the entry location as the road's endpoints.
					if((bestRoute==null && examineMe!=null && examineMe.size()>1) ||
						(examineMe!=null && examineMe.size()>1 && examineMe.size()<bestRoute.size())) {
						bestRoute=examineMe;
						ln_.setStartPoint(getGatePoint(from, score.rank));
						ln_.setEndPoint(score.location.getLocation().getLocation());
					}
	
					if(!detailedRoads) {
						break;
					}
				}

			// If the first pass found nothing, the whole search runs once more with all four gate
			// sides. The flag stops any further recursion.
			if(!longestRouteOnFailure &&
					(bestRoute==null ||
					 bestRoute!=null && bestRoute.size()<2)) {
					 bestRoute=findProvincialPath(terrain, settlements, from, toTown, ln_, true);
			}
			
			return bestRoute;
		}
		
		return null;
	}
	
	/**
	 * Checks only the end tile for impassability, plus equal elevation at both points; pairs at
	 * different heights are rejected outright.
	 */
	private static boolean canConnectEndpoints(Terrain terrain,Point startPoint,Point endPoint) {
		return (terrain.getChunkForCoord(endPoint.x, endPoint.y).isTileImpassable(endPoint))==false &&
			   (terrain.getElevationAt(startPoint.x, startPoint.y)==
				terrain.getElevationAt(endPoint.x, endPoint.y));
	}

	/**
	 * Finds a road between two towns gate to gate. Both line endpoints must resolve to towns
	 * through getSettlementAt. The search mirrors findProvincialPath, but both ends use gates and
	 * funnels.
	 */
	private List<Point> findInterTownPath(
			Terrain terrain,
			Settlements settlements,
			Line ln_,
			boolean longestRouteOnFailure) {
		Point            p0                   = ln_.getStartPoint();
		Point            p1                   = ln_.getEndPoint();

		// Identical endpoints mean there is nothing to connect, so no route is returned.
		if(p0.equals(p1))
		{
			return null;
		}

		// Coarse unmasked path, used to choose gate sides and to confirm the towns can be reached
		// from each other at all.
		List<Point>      a_star               = terrain.getPath(p0,p1);
		List<Point>      examineMe;
		final TownSettlement fromTown;
		final TownSettlement toTown;
		Rect[]           maskRects;
		Point            gatePoint;
		Point            targetPoint;

		if(a_star!=null && a_star.size()>1) {
			List<Point>          bestRoute            = null;
			fromTown = (TownSettlement)settlements.getSettlementAt(p0);
			toTown   = (TownSettlement)settlements.getSettlementAt(p1);
			// Sides are collected scanning the coarse path forward for the start town and backward
			// from its end for the destination.
			int[]                gates                = getGateSides(a_star, fromTown, true, longestRouteOnFailure);
			int[]                toGates              = getGateSides(a_star, toTown, false, longestRouteOnFailure);
			Set<ProximityEntry>  ranks                = null;
			Set<Point>           testPathMask         = null;
			Set<Point>           mask                 = null;
			final short          worldSize            = terrain.getSize();
			
			testPathMask   = new TreeSet<>(new Point.PointComparator());
			mask           = new TreeSet<>(new Point.PointComparator());
			ranks          = new TreeSet<>();

			// Same base mask as in the provincial search: every settlement except the two towns
			// being joined.
			for(Settlement someSettlement:settlements.listSettlements()) {
				if(someSettlement!=fromTown && someSettlement!=toTown) {
					for(Rect r:getSettlementRects(someSettlement)) {
						int rl=r.getX();
						int rt=r.getY();
						int rr=rl+r.getW();
						int rb=rt+r.getH();

						for(int cx=rl;cx<rr;cx++) {
							for(int cy=rt;cy<rb;cy++) {
								mask.add(new Point(cx,cy).wrap(worldSize));
							}
						}
					}
				}
			}
			

			// Every start side is paired with every destination side and ranked by the wrapped
			// distance between the two outside gate tiles.
			for(int gate:gates) {
				for(int endGate:toGates) {
					ranks.add(new ProximityEntry(gate, endGate, getGateOutsidePoint(fromTown, gate), getGateOutsidePoint(toTown, endGate), worldSize));
				}
			}
			
			for(ProximityEntry score:ranks) {
				// Slots 0 and 1 block both towns' full bounds. getGateAndMaskRects then adds the
				// start funnels in slots 2 and 3 and the destination funnels in slots 4 and 5.
				maskRects   = new Rect[]{fromTown.getBounds(),toTown.getBounds(),null,null,null,null};
				gatePoint   = getGateAndMaskRects(fromTown,  score.rank,        maskRects, true);
				targetPoint = getGateAndMaskRects(toTown,    score.secondaryIndex, maskRects, false);

				testPathMask.clear();
				testPathMask.addAll(mask);

				for(Rect r:maskRects) {
					if(r!=null) {
						int rl=r.getX();
						int rt=r.getY();
						int rr=rl+r.getW();
						int rb=rt+r.getH();
						for(int cx=rl;cx<rr;cx++) {
							for(int cy=rt;cy<rb;cy++) {
								testPathMask.add(new Point(cx,cy).wrap(worldSize));
							}
						}
					}
				}

				// Either side being -1 yields a null point, so that pairing is skipped.
				if(gatePoint==null || targetPoint==null)
				{
					continue;
				}

				gatePoint.wrap(terrain.getSize());
				targetPoint.wrap(terrain.getSize());

				if(!canConnectEndpoints(terrain, gatePoint, targetPoint)) {
					continue;
				}

				// The path runs between the outside tiles of the two gates, with both towns and
				// all their funnels masked.
				examineMe=terrain.getPath(gatePoint, targetPoint, testPathMask);

				if(logToImages) {
					saveDebugRoute(terrain, examineMe, maskRects, gatePoint, targetPoint);
				}
				
				if(!pathConnects(examineMe, gatePoint, targetPoint)) {
					LOGGER.info("No route between {} and {}.", fromTown.getName(),toTown.getName());
					continue;
				}

				if(detailedRoads) {
					LOGGER.info("Found possible road between {} and {} ",fromTown.getName(),toTown.getName());
				}

				// Keeps the shortest connecting path and moves the caller's line endpoints to the
				// two gate points it used.
				if((bestRoute==null && examineMe!=null && examineMe.size()>1) ||
					(examineMe!=null && examineMe.size()>1 && examineMe.size()<bestRoute.size())) {
					bestRoute=examineMe;
					ln_.setStartPoint(getGatePoint(fromTown, score.rank));
					ln_.setEndPoint(getGatePoint(toTown, score.secondaryIndex));
				}
				
				// Without detailed roads, the first pairing that passes the checks is taken even
				// though a later pairing might be shorter.
				if(!detailedRoads) {
					break;
				}
			}

			// A failed first pass repeats the search with all four sides on both towns.
			if(!longestRouteOnFailure &&
				(bestRoute==null ||
				 bestRoute!=null && bestRoute.size()<2)) {
				 bestRoute=findInterTownPath(terrain, settlements, ln_, true);
			}
			
			return bestRoute;
		}
		
		return null;
	}

	/**
	 * Settlements that were not present at the last generate have no entry, so the lookup yields
	 * null for them.
	 */
	private List<Rect> getSettlementRects(Settlement s) {
		return settlementRects.get(s.getId());
	}

	/**
	 * True only for a path of at least two points whose first point equals p0 and whose last point
	 * equals p1.
	 */
	private static boolean pathConnects(List<Point> a_star, Point p0, Point p1) {
		if(a_star!=null && a_star.size()>1) {
			if(a_star.get(0).equals(p0) && a_star.get(a_star.size()-1).equals(p1)) {
				return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Gate indices 0 to 3 stand for north, east, south and west; any other index gives null.
	 */
	private static Point getGatePoint(TownSettlement town,int rank) {
		if(rank==0) {
			return new Point(town.getPointOfInterest("SETTLEMENT_NORTH_GATE").getLocation().getLocation());
		} else if(rank==1) {
			return new Point(town.getPointOfInterest("SETTLEMENT_EAST_GATE").getLocation().getLocation());
		} else if(rank==2) {
			return new Point(town.getPointOfInterest("SETTLEMENT_SOUTH_GATE").getLocation().getLocation());
		} else if(rank==3) {
			return new Point(town.getPointOfInterest("SETTLEMENT_WEST_GATE").getLocation().getLocation());
		}
	
		return null;
	}

	/**
	 * Returns the gate position pushed just past the wall on its side. With bounds x=100, y=200,
	 * w=64, h=64, the north point's y becomes 199, east's x 165, south's y 265 and west's x 99.
	 * Other indices give null.
	 */
	private static Point getGateOutsidePoint(TownSettlement town,int rank) {
		Point gateOutThere=null;
		
		if(rank==0) {
			
			gateOutThere=new Point(town.getPointOfInterest("SETTLEMENT_NORTH_GATE").getLocation().getLocation());
			gateOutThere.setY(town.getBounds().getY()-1);
		} else if(rank==1) {
			gateOutThere=new Point(town.getPointOfInterest("SETTLEMENT_EAST_GATE").getLocation().getLocation());
			gateOutThere.setX(town.getBounds().getX()+town.getBounds().getW()+1);
		} else if(rank==2) {
			gateOutThere=new Point(town.getPointOfInterest("SETTLEMENT_SOUTH_GATE").getLocation().getLocation());
			gateOutThere.setY(town.getBounds().getY()+town.getBounds().getH()+1);
		} else if(rank==3) {
			gateOutThere=new Point(town.getPointOfInterest("SETTLEMENT_WEST_GATE").getLocation().getLocation());
			gateOutThere.setX(town.getBounds().getX()-1);
		}
	
		return gateOutThere;
	}

	/**
	 * Returns the same outside gate tile as getGateOutsidePoint and writes two funnel strips
	 * beside it into maskRects. The caller must have filled slot 0 (start town) or slot 1
	 * (destination) beforehand, because the strip positions are taken from that slot.
	 */
	private Point getGateAndMaskRects(TownSettlement town,int rank,Rect[] maskRects,boolean fromTown) {
		Point outIn=null;
		
		int funnel=funnelWidth;
		int tlX=maskRects[fromTown?0:1].getX();
		int tlY=maskRects[fromTown?0:1].getY();
		int tW= maskRects[fromTown?0:1].getW();
		int tH= maskRects[fromTown?0:1].getH();
		
		if(rank==0) {
			outIn=new Point(town.getPointOfInterest("SETTLEMENT_NORTH_GATE").getLocation().getLocation());
			outIn.setY(town.getBounds().getY()-1);
			// Each strip spans half the wall minus 7. With tlX=100 and tW=64, the strips cover x
			// 100..124 and 140..164, leaving x 125..139 open around the gate at the wall centre.
			// An unknown index leaves the slots untouched.
			maskRects[fromTown?2:4]=new Rect(tlX,tlY-funnel,tW/2-7,funnel);
			maskRects[fromTown?3:5]=new Rect(tlX+tW/2+8,tlY-funnel,tW/2-7,funnel);
		} else if(rank==1) {
			outIn=new Point(town.getPointOfInterest("SETTLEMENT_EAST_GATE").getLocation().getLocation());
			outIn.setX(town.getBounds().getX()+town.getBounds().getW()+1);
			maskRects[fromTown?2:4]=new Rect(tlX+tW,tlY,funnel,tH/2-7);
			maskRects[fromTown?3:5]=new Rect(tlX+tW,tlY+tH/2+8,funnel,tH/2-7);
		} else if(rank==2) {
			outIn=new Point(town.getPointOfInterest("SETTLEMENT_SOUTH_GATE").getLocation().getLocation());
			outIn.setY(town.getBounds().getY()+town.getBounds().getH()+1);
			maskRects[fromTown?2:4]=new Rect(tlX,tlY+tH,tW/2-7,funnel);
			maskRects[fromTown?3:5]=new Rect(tlX+tW/2+8,tlY+tH,tW/2-7,funnel);
		} else if(rank==3) {
			outIn=new Point(town.getPointOfInterest("SETTLEMENT_WEST_GATE").getLocation().getLocation());
			outIn.setX(town.getBounds().getX()-1);
			maskRects[fromTown?2:4]=new Rect(tlX-funnel,tlY,funnel,tH/2-7);
			maskRects[fromTown?3:5]=new Rect(tlX-funnel,tlY+tH/2+8,funnel,tH/2-7);
		}
	
		return outIn;
	}
	
	/**
	 * In retry mode, returns all four sides. Otherwise it records each perimeter street side (0 N,
	 * 1 E, 2 S, 3 W) once, in the order the path first touches it, and returns {-1} when none is
	 * touched.
	 */
	private static int[] getGateSides(List<Point> a_star,TownSettlement town,boolean forward, boolean longestRouteOnFailure) {
		if(longestRouteOnFailure) {
			return new int[] {0,1,2,3};
		}
		
		Street street_n=town.getPerimeterRoad(0);
		Street street_e=town.getPerimeterRoad(1);
		Street street_s=town.getPerimeterRoad(2);
		Street street_w=town.getPerimeterRoad(3);
		
		List<Integer> gateSignifiers=new ArrayList<>();
		
		if(forward) {
			for(int i=0;i<a_star.size();i++) {
				if(street_n.pointLiesOnRoad(a_star.get(i)) && !gateSignifiers.contains(0)) {
					gateSignifiers.add(0);
				}
				
				if(street_e.pointLiesOnRoad(a_star.get(i)) && !gateSignifiers.contains(1)) {
					gateSignifiers.add(1);
				}

				if(street_s.pointLiesOnRoad(a_star.get(i)) && !gateSignifiers.contains(2)) {
					gateSignifiers.add(2);
				}

				if(street_w.pointLiesOnRoad(a_star.get(i)) && !gateSignifiers.contains(3)) {
					gateSignifiers.add(3);
				}
			}
		} else {
			for(int i=a_star.size()-1;i>=0;i--) {
				if(street_n.pointLiesOnRoad(a_star.get(i)) && !gateSignifiers.contains(0)) {
					gateSignifiers.add(0);
				}
				
				if(street_e.pointLiesOnRoad(a_star.get(i)) && !gateSignifiers.contains(1)) {
					gateSignifiers.add(1);
				}

				if(street_s.pointLiesOnRoad(a_star.get(i)) && !gateSignifiers.contains(2)) {
					gateSignifiers.add(2);
				}

				if(street_w.pointLiesOnRoad(a_star.get(i)) && !gateSignifiers.contains(3)) {
					gateSignifiers.add(3);
				}
			}
		}
		
		if(gateSignifiers.size()==0) {
			gateSignifiers.add(-1);
		}
				
		int[] finalGateSignifiers=new int[gateSignifiers.size()];
		
		for(int i=0;i<finalGateSignifiers.length;i++) {
			finalGateSignifiers[i]=gateSignifiers.get(i);
		}
		
		return finalGateSignifiers;
	}

	/**
	 * The flag passed in is detailedRoads. Both templates take the two town names and the road
	 * name as log placeholders.
	 */
	private static String getRoadMessage(boolean shortestRoute) {
		if(shortestRoute) {
			return "Shortest road between {} and {} discovered! Establishing \'{}\' now...";
		}

		return "Road between {} and {} discovered! Establishing \'{}\' now...";
	}

	/**
	 * Candidate pairing of a gate side on the starting town with a gate side or
	 * entry point on the destination. {@code rank} is the starting gate side (0-3),
	 * {@code secondaryIndex} the destination gate side, {@code location} the
	 * destination entry point and {@code destination} the destination point.
	 * Entries are ordered by the wrapped distance between their two points, so
	 * the closest pairings are tried first.
	 */
	private static class ProximityEntry implements Comparable<ProximityEntry> {
		int           rank;
		int           secondaryIndex;
		NamedLocation location;
		Point         destination;
		/**
		 * Left at 0 when the destination-entry constructor is used; compareTo uses it as a
		 * tie-breaker.
		 */
		int           distance;

		ProximityEntry(int rank, int secondaryIndex, Point sourcePt, Point destPt, short worldSize) {
			this.rank           = rank;
			this.secondaryIndex = secondaryIndex;
			this.destination    = destPt;
			this.distance       = wrappedDistance(sourcePt, destPt, worldSize);
		}

		ProximityEntry(int rank, NamedLocation location, Point sourcePt, Point destPt, short worldSize) {
			this.rank        = rank;
			this.location    = location;
			this.destination = destPt;
			this.distance    = wrappedDistance(sourcePt, destPt, worldSize);
		}

		// Squared distance on the wrapping world; missing points sort last
		private static int wrappedDistance(Point p0, Point p1, short worldSize) {
			if(p0==null || p1==null) {
				return Integer.MAX_VALUE;
			}
			
			int dx=FastMath.wrap(p0.x-p1.x, worldSize);
			int dy=FastMath.wrap(p0.y-p1.y, worldSize);
			
			// After wrapping, min takes the shorter way round the world. For example, an offset of
			// 1010 on a world of size 1024 counts as 14.
			dx=Math.min(dx, worldSize-dx);
			dy=Math.min(dy, worldSize-dy);
			
			return dx*dx+dy*dy;
		}

		@Override
		public int compareTo(ProximityEntry other) {
			// Ties fall through to side, secondary index, then destination coordinates. Because
			// TreeSet drops entries that compare equal, only pairings identical in all these
			// fields collapse into one.
			int result=Integer.compare(distance, other.distance);
			
			if(result==0) {
				result=Integer.compare(rank, other.rank);
			}
			
			if(result==0) {
				result=Integer.compare(secondaryIndex, other.secondaryIndex);
			}
			
			if(result==0 && destination!=null && other.destination!=null) {
				result=Integer.compare(destination.x, other.destination.x);
				
				if(result==0) {
					result=Integer.compare(destination.y, other.destination.y);
				}
			}
			
			return result;
		}
	}

	// ------------------------------------------------------------------------
	// Diagnostic image helpers
	// ------------------------------------------------------------------------

	private static void initDebugImages(Terrain terrain) {
		// Both images are sized to the whole world. The near-transparent background (alpha 1)
		// marks only drawn pixels as visible; tools are drawn in orange and roads in black.
		toolsImage = new BufferedImage(terrain.getSize(), terrain.getSize(), BufferedImage.TYPE_INT_ARGB);
		roadsImage = new BufferedImage(terrain.getSize(), terrain.getSize(), BufferedImage.TYPE_INT_ARGB);

		toolsGraphics = (Graphics2D) toolsImage.getGraphics();
		roadsGraphics = (Graphics2D) roadsImage.getGraphics();

		toolsGraphics.setBackground(new Color(0, 0, 0, 1));
		toolsGraphics.clearRect(0, 0, terrain.getSize(), terrain.getSize());
		toolsGraphics.setColor(Color.ORANGE);

		roadsGraphics.setBackground(new Color(0, 0, 0, 1));
		roadsGraphics.clearRect(0, 0, terrain.getSize(), terrain.getSize());
		roadsGraphics.setColor(Color.BLACK);
	}

	/**
	 * Writes one PNG per candidate, named after its endpoint coordinates, with the masks in red
	 * and the path as blue 3x3 dots. It also adds the masks and endpoints to the shared tools
	 * overlay. A null route makes the loop throw, so the per-candidate file is not written.
	 */
	private void saveDebugRoute(Terrain terrain, List<Point> route, Rect[] maskRects, Point p0, Point p1) {
		try {
			BufferedImage routeDebug = new BufferedImage(terrain.getSize(), terrain.getSize(),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) routeDebug.getGraphics();
			g.setColor(Color.RED);
			for (Rect rect : maskRects) {
				if (rect != null) {
					g.fillRect(rect.getPosition().getX(), rect.getPosition().getY(),
							rect.getSize().getW(), rect.getSize().getH());
				}
			}
			g.setColor(Color.BLUE);
			for (Point r : route) {
				try {
					for (int i = r.x - 1; i < r.x + 2; i++)
						for (int ii = r.y - 1; ii < r.y + 2; ii++)
							g.fillRect(FastMath.wrap(i, terrain.getSize()),
									FastMath.wrap(ii, terrain.getSize()), 1, 1);
				} catch (Exception ignored) {}
			}
			ImageIO.write(routeDebug, "png", new FileOutputStream(
					FileUtils.getActualPath(p0.x + "." + p0.y + "_" + p1.x + "." + p1.y + ".png")));
		} catch (Exception ignored) {}

		toolsGraphics.setColor(Color.ORANGE);
		for (Rect rect : maskRects) {
			if (rect != null) {
				toolsGraphics.fillRect(rect.getPosition().getX(), rect.getPosition().getY(),
						rect.getSize().getW(), rect.getSize().getH());
			}
		}
		toolsGraphics.setColor(Color.GREEN);
		toolsGraphics.fillRect(p0.getX() - 1, p0.getY() - 1, 3, 3);
		toolsGraphics.setColor(Color.RED);
		toolsGraphics.fillRect(p1.getX() - 1, p1.getY() - 1, 3, 3);

		// A connecting route is drawn as a blue line between its ends; a failed pair gets a red
		// straight line between the requested points.
		if (pathConnects(route, p0, p1)) {
			toolsGraphics.setColor(Color.BLUE);
			toolsGraphics.drawLine(route.get(0).getX(), route.get(0).getY(),
					route.get(route.size() - 1).getX(), route.get(route.size() - 1).getY());
		} else {
			toolsGraphics.setColor(Color.RED);
			toolsGraphics.drawLine(p0.getX(), p0.getY(), p1.getX(), p1.getY());
		}
	}

	@Override
	public void fromJSONObject(JSONObject obj) {
		// Missing or null keys fall back to funnelWidth 16 and logToImages false. Assigning
		// logToImages here changes the static flag for every instance.
		this.funnelWidth=
				(obj.has("funnelWidth") && !obj.isNull("funnelWidth")?obj.getInt("funnelWidth"):16);
		this.logToImages=
				(obj.has("logToImages") && !obj.isNull("logToImages")?obj.getBoolean("logToImages"):false);
	}

	@Override
	public JSONObject toJSONObject() {
		// Produces an object with no keys, so reading it back through fromJSONObject gives the
		// defaults: funnelWidth 16 and logToImages false.
		JSONObject obj=new JSONObject();
		
		return obj;
	}
}
