/*
 * Places grid-shaped towns on a square world whose maps wrap at the edges, and writes each town as
 * JSON. fromJSONObject reads the grid size, the parcel and path widths, the path layer bit and the
 * plot types. makeSettlements searches for open positions and calls makeSettlement for each town
 * found. makeSettlement writes biome and path bits into the shared maps, records streets, gates,
 * corners and intersections, then calls assignPlots to fill grid cells with plot types.
 * assignPlots reads random and worldSize, which makeSettlements sets, and origin, which
 * makeSettlement sets, so that call order is needed.
 */
package net.elvolin.world.biome.settlement.settlements.generators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.elvolin.math.Dimension;
import net.elvolin.math.Location;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.util.FastMath;
import net.elvolin.world.biome.settlement.settlements.generators.town.Plot;
import net.elvolin.world.biome.settlement.settlements.town.Street;
import net.elvolin.world.environment.calendar.BaseCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TownSettlementGenerator extends SettlementGenerator {
	private static Logger logger = LoggerFactory.getLogger(TownSettlementGenerator.class);
	
	/**
	 * Number of parcels on each side of a town; the per-town cell arrays in assignPlots hold size
	 * * size entries.
	 */
	private int size;
	private int townsPerSquareKm;
	
	/**
	 * Width of one parcel in map cells.
	 */
	private int parcelSize;
	/**
	 * Width of every path, including the outer border paths.
	 */
	private int pathSize;
	/**
	 * Bit index set in layerMap for each path cell.
	 */
	private int pathLayer;
	
	/**
	 * Top-left corner of the town being built. makeSettlement sets it and assignPlots reads it.
	 */
	private Point origin;
	
	private int worldSize;
	
	/**
	 * Plot types in configuration order. The cumulative-percentage pick walks them in this order.
	 */
	private List plots;
	
	/**
	 * Reset by each assignPlots call, so plot ids run settlementId_0, settlementId_1, and so on
	 * within each town.
	 */
	private int plotCounter = 0;
	
	private Random random;
	
	public TownSettlementGenerator(JSONObject def) {
		super(def);
	}

	/**
	 * Square of the town's side length, in map cells. For size 4, parcelSize 10 and pathSize 2,
	 * the side is 40 + 10 = 50 and the magnitude is 2500.
	 */
	@Override
	public int magnitude() {
		return
			(
				(
					(size * parcelSize) +
					((size + 1) * pathSize)
				) *
				(
					(size * parcelSize) +
					((size + 1) * pathSize)
				)
			);
	}

	@Override
	public JSONArray makeSettlements(byte tile, Random random, int worldSize, byte[] biomeMap, byte[] elevationMap, short[] layerMap, byte[] filteredBiomeIds) {
		JSONArray r = new JSONArray();
		
		JSONArray ex = new JSONArray();
		
		// The town count scales with world width over 1024, rounded down. With 3 per km and
		// worldSize 2048 this gives 6 towns; with worldSize 512 it gives floor(1.5) = 1.
		int settlements = (int)(Math.floor(this.townsPerSquareKm * (worldSize / 1024d)));
		
		// A path runs on both sides of every parcel, so there is one more path than there are
		// parcels along each axis.
		int totalSize = (size * parcelSize) + (size + 1) * pathSize;
		
		Dimension d = new Dimension(totalSize, totalSize);
		
		boolean locationFound;
		
		// x and y are the candidate position. They are drawn fresh after every rejected attempt
		// and after every placed town, so no two towns start from the same candidate.
		int x = random.nextInt(worldSize);
		int y = random.nextInt(worldSize);
		
		int attempts;
		
		JSONObject json;
		
		// Kept in fields so that assignPlots and the street wrapping in makeSettlement can use
		// them.
		this.random = random;
		this.worldSize = worldSize;
		
		JSONObject town;
		
		for(int i = 0; i < settlements; i++) {
			attempts = 0;
			
			do {
				// A candidate must first pass the terrain check against the biome, elevation and
				// filter maps before it is tested against towns already placed.
				if((locationFound = locationFound(x, y, worldSize, d, biomeMap, elevationMap, filteredBiomeIds))) {
					// Reject candidates that overlap an existing town's padded bounds.
					for(int z = 0; z < ex.length(); z++) {
						town = ex.getJSONObject(z);
						
						Rect rect = null;
						
						(rect = new Rect(town.getJSONObject("props").getJSONObject("bounds")))
							.getPosition()
								.addX(-32);
						
						rect.getPosition()
							.addY(-32);
						
						rect.getSize()
							.setW(rect.getSize().getW() + 64);

						rect.getSize()
							.setH(rect.getSize().getH() + 64);
						
						// Each stored town's bounds are moved back by 32 and grown by 64 on each axis
						// before the test, without wrapping, so a town near 0 keeps its padding on
						// the near side. For bounds at (100,100) sized 200x200, the rectangle tested
						// is (68,68) sized 264x264.
						if(rect.intersects(new Rect(new Point(x, y), d))) {
							locationFound = false;
							
							break;
						}
					}
				}
				
				if(!locationFound) {
					x = random.nextInt(worldSize);
					y = random.nextInt(worldSize);
				}
			} while(!locationFound && ++attempts <= 128000);
			
			// attempts ends at 128001 only when all 128000 retries failed, so this skips that town
			// without stopping the outer loop; a town that is never placed does not count toward
			// the next one.
			if(attempts <= 128000) {
				// The returned JSON goes into ex, where later overlap tests read its bounds, and
				// into r, which is the result.
				json = makeSettlement(tile, random, x, y, worldSize, d, biomeMap, elevationMap, layerMap);
				
				ex.put(json);
				r.put(json);
				
				x = random.nextInt(worldSize);
				y = random.nextInt(worldSize);
			}
		}
		
		return r;
	}

	@Override
	public JSONObject makeSettlement(byte tile, Random random, int originX, int originY, int worldSize, Dimension d, byte[] biomeMap,
			byte[] elevationMap, short[] layerMap) {
		// Grid pitch: one parcel plus the path that follows it.
		int parcelAndPath = this.parcelSize + this.pathSize;
		
		// Offset of a path's centre line. With pathSize 3 it is 1; with pathSize 4 it is 2.
		int half = (int)Math.floor(this.pathSize / 2d);
		
		JSONObject json = new JSONObject();
		JSONObject props = new JSONObject();

		JSONArray placeables = new JSONArray();
		JSONArray citizens = new JSONArray();
		JSONArray postProcessors = new JSONArray();
		JSONArray plots = new JSONArray();
		JSONArray pointsOfInterest = new JSONArray();
		JSONArray intersections = new JSONArray();
		JSONArray streets = new JSONArray();
		
		String id = this.generateId();
		String name = WorldGenerator.getNameProvider().provideUniqueName("{TOWN}");
		
		BaseCalendar calendar = WorldGenerator.getEnvironment().newCalendar(WorldGenerator.getEnvironment().getCalendar().getTime());
		
		// The year is the current year scaled by a random fraction, so 1200 with a draw of 0.25
		// gives 300. The other fields are drawn from 0 to one below each maximum, because
		// nextInt's bound is exclusive.
		calendar.setYear((int)(calendar.getYear() * random.nextDouble()));
		calendar.setMonth(random.nextInt(calendar.getMaximumAllowableMonth()));
		calendar.setDate(random.nextInt(calendar.getMaximumAllowableDate()));
		
		calendar.setHours(random.nextInt(calendar.getMaximumAllowableHour()));
		calendar.setMinutes(random.nextInt(calendar.getMaximumAllowableMinute()));
		calendar.setSeconds(random.nextInt(calendar.getMaximumAllowableSecond()));
		
		long founded = calendar.getTime();
		
		// The bounds are unwrapped and may extend past worldSize. makeSettlements pads these
		// stored bounds for its overlap test.
		Rect rect = new Rect(originX, originY, d.getW(), d.getH());
		
		logger.info("Making town with name '{}' at {} with a dimension of: {}.", name, new Point(originX, originY), d);
		
		json.put("iClass", "net.elvolin.world.biome.settlement.settlements.TownSettlement");
		json.put("props", props);
		
		props.put("name", name);
		props.put("id", id);
		props.put("bounds", rect.toJSONObject());
		props.put("placeables", placeables);
		props.put("citizens", citizens);
		props.put("postProcessors", postProcessors);
		props.put("plots", plots);
		props.put("foundingDate", founded);
		props.put("pointsOfInterest", pointsOfInterest);
		props.put("streets", streets);
		
		// Must be set before assignPlots runs, because assignPlots places each plot's world
		// rectangle relative to it.
		this.origin = new Point(originX, originY);
		
		// The whole footprint is stamped with biome tile. Indices wrap on both axes, so a town that
		// runs past the world's edge continues on the opposite side. The arrays are laid out
		// x-major: index = y + x * worldSize.
		for(int x = originX; x < originX + d.getW(); x++) {
			for(int y = originY; y < originY + d.getH(); y++) {
				biomeMap[FastMath.wrap(y, worldSize) + FastMath.wrap(x, worldSize) * worldSize] = tile;
			}
		}
		
		List ew = new ArrayList();
		List ns = new ArrayList();
		
		// The four border streets lie on the centre lines of the outer paths. The far one sits at
		// d - (pathSize - half). With a height of 50 and pathSize 3, that is 48, the middle of
		// rows 47 to 49.
		streets.put(new Street(FastMath.wrap(half + origin.getY(), this.worldSize), this.pathSize, Street.ORIENTATION_WE, generateStreetName()).toJSONObject());
		streets.put(new Street(FastMath.wrap(d.getH() - (this.pathSize - half) + origin.getY(), this.worldSize), this.pathSize, Street.ORIENTATION_WE, generateStreetName()).toJSONObject());
		streets.put(new Street(FastMath.wrap(half + origin.getX(), this.worldSize), this.pathSize, Street.ORIENTATION_NS, generateStreetName()).toJSONObject());
		streets.put(new Street(FastMath.wrap(d.getW() - (this.pathSize - half) + origin.getX(), this.worldSize), this.pathSize, Street.ORIENTATION_NS, generateStreetName()).toJSONObject());
		
		// Covers only the area inside the border paths. A cell whose offset modulo the pitch is at
		// least parcelSize lies in an inner path; with parcelSize 10 and pathSize 2, offsets 10
		// and 11 of every 12 are path.
		for(int x = originX + pathSize; x < originX + d.getW() - pathSize; x++) {
			for(int y = originY + pathSize; y < originY + d.getH() - pathSize; y++) {
				int i = FastMath.wrap(y, worldSize) + FastMath.wrap(x, worldSize) * worldSize;
				
				if(((x - (originX + this.pathSize)) % parcelAndPath >= this.parcelSize)) {
					layerMap[i] |= (1 << (this.pathLayer));
				}
				
				if(((y - (originY + this.pathSize)) % parcelAndPath >= this.parcelSize)) {
					layerMap[i] |= (1 << (this.pathLayer));
				}

				// Crossings are the centres of inner path intersections. The last possible offset
				// falls past the inner area, so each axis has size - 1 inner crossings.
				if((x - (originX + this.pathSize)) % parcelAndPath == this.parcelSize + half &&
					(y - (originY + this.pathSize)) % parcelAndPath == this.parcelSize + half) {
					this.addIntersection(intersections, x, y);
					
					// ew holds the x values that already have a north-south street, and ns holds
					// the y values with a west-east street. Each crossing column and row therefore
					// gets exactly one street, though many crossings share it.
					if(!ew.contains(FastMath.wrap(x, this.worldSize))) {
						ew.add(FastMath.wrap(x, this.worldSize));
						
						streets.put(
							new Street(FastMath.wrap(x, this.worldSize), this.pathSize, Street.ORIENTATION_NS, generateStreetName())
								.toJSONObject()
						);
					}
					
					if(!ns.contains(FastMath.wrap(y, this.worldSize))) {
						ns.add(FastMath.wrap(y, this.worldSize));
						
						streets.put(
							new Street(FastMath.wrap(y, this.worldSize), this.pathSize, Street.ORIENTATION_WE, generateStreetName())
								.toJSONObject()
						);
					}
				}
			}
		}
		
		// NW
		
		pointsOfInterest.put(
			new NamedLocation(
				new Location(
					0,
					FastMath.wrap(
						new Point(
							half,
							half
						).add(this.origin),
						this.worldSize
					)
				),
				"SETTLEMENT_NORTH_WEST_CORNER"
			).toJSONObject()
		);
		
		// N
		
		pointsOfInterest.put(
			new NamedLocation(
				new Location(
					0,
					FastMath.wrap(
						new Point(
							d.getW() / 2,
							half
						).add(this.origin),
						this.worldSize
					)
				),
				"SETTLEMENT_NORTH_GATE"
			).toJSONObject()
		);
		
		// NE
		
		pointsOfInterest.put(
			new NamedLocation(
				new Location(
					0,
					FastMath.wrap(
						new Point(
							d.getW() - (this.pathSize - half),
							half
						).add(this.origin),
						this.worldSize
					)
				),
				"SETTLEMENT_NORTH_EAST_CORNER"
			).toJSONObject()
		);
		
		// SW
		
		pointsOfInterest.put(
			new NamedLocation(
				new Location(
					0,
					FastMath.wrap(
						new Point(
							half,
							d.getH() - (this.pathSize - half)
						).add(this.origin),
						this.worldSize
					)
				),
				"SETTLEMENT_SOUTH_WEST_CORNER"
			).toJSONObject()
		);
		
		// S
		
		pointsOfInterest.put(
			new NamedLocation(
				new Location(
					0,
					FastMath.wrap(
						new Point(
							d.getW() / 2,
							d.getH() - (this.pathSize - half)
						).add(this.origin),
						this.worldSize
					)
				),
				"SETTLEMENT_SOUTH_GATE"
			).toJSONObject()
		);
		
		// SE
		
		pointsOfInterest.put(
			new NamedLocation(
				new Location(
					0,
					FastMath.wrap(
						new Point(
							d.getW() - (this.pathSize - half),
							d.getH() - (this.pathSize - half)
						).add(this.origin),
						this.worldSize
					)
				),
				"SETTLEMENT_SOUTH_EAST_CORNER"
			).toJSONObject()
		);
		
		// W
		
		pointsOfInterest.put(
			new NamedLocation(
				new Location(
					0,
					FastMath.wrap(
						new Point(
							half,
							d.getH() / 2
						).add(this.origin),
						this.worldSize
					)
				),
				"SETTLEMENT_WEST_GATE"
			).toJSONObject()
		);

		// E
		
		pointsOfInterest.put(
			new NamedLocation(
				new Location(
					0,
					FastMath.wrap(
						new Point(
							d.getW() - (this.pathSize - half),
							d.getH() / 2
						).add(this.origin),
						this.worldSize
					)
				),
				"SETTLEMENT_EAST_GATE"
			).toJSONObject()
		);
				
		// Top border path. Each draw sets the path bit with 90% chance, which leaves gaps. Corner
		// cells are covered by two of the four border loops, so there the bit is set with 99%
		// chance. Intersections are added where an inner path column meets the border's centre
		// row.
		for(int x = originX; x < originX + d.getW(); x++) {
			for(int y = originY; y < originY + this.pathSize; y++) {
				if(random.nextDouble() >= 0.1) {
					layerMap[FastMath.wrap(y, worldSize) + FastMath.wrap(x, worldSize) * worldSize] |= (1 << (this.pathLayer));
				}
				
				if((x - (originX + this.pathSize)) % parcelAndPath == this.parcelSize + half &&
					(y == originY + half)) {
					this.addIntersection(intersections, x, y);
				}
			}
		}
		
		// Bottom border path. Its crossing row, H - pathSize + half, is the same centre line as
		// the bottom border street.
		for(int x = originX; x < originX + d.getW(); x++) {
			for(int y = originY + d.getH() - this.pathSize; y < originY + d.getH(); y++) {
				if(random.nextDouble() >= 0.1) {
					layerMap[FastMath.wrap(y, worldSize) + FastMath.wrap(x, worldSize) * worldSize] |= (1 << (this.pathLayer));
				}
				
				if((x - (originX + this.pathSize)) % parcelAndPath == this.parcelSize + half &&
					(y == originY + d.getH() - this.pathSize + half)) {
					this.addIntersection(intersections, x, y);
				}
			}
		}
		
		// Left border path, with crossings where inner path rows meet its centre column.
		for(int x = originX; x < originX + this.pathSize; x++) {
			for(int y = originY; y < originY + d.getH(); y++) {
				if(random.nextDouble() >= 0.1) {
					layerMap[FastMath.wrap(y, worldSize) + FastMath.wrap(x, worldSize) * worldSize] |= (1 << (this.pathLayer));
				}
				
				if((x == originX + half) &&
					(y - (originY + this.pathSize)) % parcelAndPath == this.parcelSize + half) {
					this.addIntersection(intersections, x, y);
				}
			}
		}
		
		// Right border path, mirroring the left one.
		for(int x = originX + d.getW() - this.pathSize; x < originX + d.getW(); x++) {
			for(int y = originY; y < originY + d.getH(); y++) {
				if(random.nextDouble() >= 0.1) {
					layerMap[FastMath.wrap(y, worldSize) + FastMath.wrap(x, worldSize) * worldSize] |= (1 << (this.pathLayer));
				}
				
				if((x == originX + d.getW() - this.pathSize + half) &&
					(y - (originY + this.pathSize)) % parcelAndPath == this.parcelSize + half) {
					this.addIntersection(intersections, x, y);
				}
			}
		}
		
		// elevationMap and layerMap are passed on as height and geom for the plot types to use.
		assignPlots(id, name, rect, plots, placeables, citizens, pointsOfInterest, postProcessors, elevationMap, layerMap);
		
		JSONObject plot;
		
		Rect prect;
		
		// Drop intersections that fall inside an assigned plot.
		for(int x = 0; x < plots.length(); x++) {
			plot = plots.getJSONObject(x);
			
			prect = new Rect(plot.getJSONObject("props").getJSONObject("actualDimensions"));
			
			for(int i = 0; i < intersections.length(); i++) {
				if(prect.contains(new NamedLocation(intersections.getJSONObject(i)).getLocation().getLocation(), this.worldSize)) {
					// Stepping i back after a removal keeps the element that shifted into slot i
					// from being skipped.
					intersections.remove(i);
					
					i--;
				}
			}
		}
		
		// Surviving intersections are appended after the eight border points.
		for(int x = 0; x < intersections.length(); x++) {
			pointsOfInterest.put(intersections.get(x));
		}
		
		return json;
	}
	
	/**
	 * The name embeds the wrapped coordinates, so the same crossing always gets the same name.
	 */
	private void addIntersection(JSONArray intersections, int x, int y) {
		intersections.put(
			new NamedLocation(new Location(0, FastMath.wrap(new Point(x, y), this.worldSize)),
			"STREET_INTERSECTION_" + FastMath.wrap(x, this.worldSize) + "_" + FastMath.wrap(y, this.worldSize)).toJSONObject()
		);
	}

	/**
	 * Each call asks the name provider for a new unique name from the street template.
	 */
	private static String generateStreetName() {
		return
			WorldGenerator
				.getNameProvider()
					.provideUniqueName("{STREET_PREFIX} {PROVINCE}");
	}
	
	/**
	 * Works in grid coordinates: cell (x, y) is parcel x across and y down, stored at index y + x
	 * * size.
	 */
	public void assignPlots(
			String settlementId,
			String settlementName,
			Rect settlementRect,
			JSONArray plots,
			JSONArray placeables,
			JSONArray citizens,
			JSONArray pointsOfInterest,
			JSONArray postProcessors,
			byte[] height, short[] geom) {

		Map plotCounts = new HashMap();
		
		int parcelAndPath = this.parcelSize + this.pathSize;
		
		boolean[] mapped = new boolean[this.size * this.size];
		// Maps each cell index back to its grid x and y, so a single random index picks a cell.
		int[][] noplota = new int[this.size * this.size][2];
		
		int r, x, y;
		
		double c;
		
		JSONObject biomePlot;
		
		List used = new ArrayList();
		
		double pc = 0;
		
		List<Plot> plotTypes = this.plots;
		
		this.plotCounter = 0;
		
		Arrays.fill(mapped, false);
		
		for(x = 0; x < this.size; x++) {
			for(y = 0; y < this.size; y++) {
				noplota[y + x * this.size][0] = x;
				noplota[y + x * this.size][1] = y;
			}
		}
		
		// Cells are drawn at random until every cell index is in used. A cell is added to used
		// only when a plot covering it is placed. When no plot type fits at any free cell, the
		// loop ends and the free cells stay empty.
		while(used.size() < noplota.length) {
			// Indices already in used are skipped at once, and the loop draws again.
			if(!used.contains((r = this.random.nextInt(noplota.length)))) {
				x = noplota[r][0];
				y = noplota[r][1];
				
				if(!mapped[y + x * this.size]) {
					// Stops only when this cell can take no type and no free cell elsewhere can
					// either. If only this cell is blocked, the loop moves on and may draw it
					// again later.
					if(!this.canPlace(plotCounts, mapped, x, y) && !this.canPlaceAny(plotCounts, mapped)) {
						break;
					}
					
					// With percentages 0.5, 0.3 and 0.2, a draw of 0.65 first reaches the second
					// type. If that type does not fit, later types also pass the cumulative test,
					// so the first one after it that fits is used. If the percentages sum below
					// the draw, nothing is placed this round.
					c = this.random.nextDouble();
					pc = 0d;
					
					// Pick a plot type by cumulative percentage.
					for(Plot plotType : plotTypes) {
						if(c <= (pc += plotType.getPercentage())) {
							if(!plotCounts.containsKey(plotType)) {
								plotCounts.put(plotType, 0);
							}
					
							if(this.fits(plotType, plotCounts, mapped, x, y)) {
								// Marks every cell the plot covers, so later fits and overlaps
								// checks see them as taken.
								for(int fx = x; fx < x + plotType.getDimension().getW(); fx++) {
									for(int fy = y; fy < y + plotType.getDimension().getH(); fy++) {
										mapped[fy + fx * this.size] = true;
										
										used.add(fy + fx * this.size);
									}
								}

								plotCounts.put(plotType, (int)plotCounts.get(plotType) + 1);
								
								// The world rectangle spans whole parcels plus the paths between
								// them but not the trailing path. A 2-by-1 plot with parcelSize 10
								// and pathSize 2 is 2 * 12 - 2 = 22 cells wide.
								try {
									biomePlot = plotType.assignPlot(
										settlementId + "_" + (this.plotCounter++),
										settlementId,
										settlementName,
										settlementRect,
										placeables,
										citizens,
										postProcessors,
										height,
										geom,
										this.worldSize,
										new Rect(
											FastMath.wrap(this.origin.getX() + this.pathSize + x * parcelAndPath, this.worldSize),
											FastMath.wrap(this.origin.getY() + this.pathSize + y * parcelAndPath, this.worldSize),
											parcelAndPath * plotType.getDimension().getW() - this.pathSize,
											parcelAndPath * plotType.getDimension().getH() - this.pathSize
										),
										new Rect(
											x, y,
											plotType.getDimension().getW(),
											plotType.getDimension().getH()
										)
									);
									
									plots.put(biomePlot);
								} catch(Exception e) {
									// When assignPlot throws, the cells stay marked and the count
									// stays raised, so that area has no entry in plots.
									logger.error("Error assigning plot. {}", e);
								}
								
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Types are skipped until the running percentage becomes positive. After that, every later
	 * type is tried, including types with zero percentage.
	 */
	private boolean canPlace(Map plotCounts, boolean[] mapped, int x, int y) {
		double pc = 0d;
		
		for(Plot p : (List<Plot>)this.plots) {
			pc += p.getPercentage();
			
			if(pc > 0 && this.fits(p, plotCounts, mapped, x, y)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Whether a plot of this type may start at x,y: under its limit, inside the grid and over no
	 * mapped cell.
	 */
	private boolean fits(Plot plotType, Map plotCounts, boolean[] mapped, int x, int y) {
		Object count = plotCounts.get(plotType);
		
		// A limit of 0 means no limit, and a type missing from plotCounts counts as 0. The bounds
		// checks come before overlaps, so && keeps overlaps from reading outside mapped.
		return (plotType.getLimit() == 0 || (count == null ? 0 : (int)count) < plotType.getLimit()) &&
			x + plotType.getDimension().getW() <= this.size &&
			y + plotType.getDimension().getH() <= this.size &&
			!this.overlaps(mapped, x, y, plotType.getDimension());
	}
	
	private boolean canPlaceAny(Map plotCounts, boolean[] mapped) {
		for(int i = 0; i < mapped.length; i++) {
			// Turns the flat index back into x = i / size and y = i % size, matching the y + x *
			// size layout.
			if(!mapped[i] && this.canPlace(plotCounts, mapped, i / this.size, i % this.size)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Expects the whole rectangle to lie inside the grid; fits checks that before calling it.
	 */
	private boolean overlaps(boolean[] map, int x, int y, Dimension d) {
		for(int xf = x; xf < x + d.getW(); xf++) {
			for(int yf = y; yf < y + d.getH(); yf++) {
				if(map[yf + xf * this.size]) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public String getIdType() {
		return "TOWN";
	}

	@Override
	public void fromJSONObject(JSONObject o) {
		JSONArray a;
		
		JSONObject plot;
		
		// Plot types are rebuilt on each call. Each entry's class is loaded and constructed with
		// its args object. An entry that fails is logged and left out, and the rest keep their
		// order.
		this.plots = new ArrayList();
		
		if(o.has("plots")) {
			a = o.getJSONArray("plots");
			
			for(int i = 0; i < a.length(); i++) {
				plot = a.getJSONObject(i);
				
				try {
					this.plots.add(
						(Plot)
							(TownSettlementGenerator.class.getClassLoader().loadClass(plot.getString("class")))
								.getConstructor(new Class[] { JSONObject.class })
								.newInstance(new Object[] { plot.getJSONObject("args") })
					);
				} catch(Exception e) {
					logger.error("Error occurred while instantiating plot {}.", plot.getString("class"), e);
				}
			}
		}
		
		// A missing key leaves that field unchanged.
		if(o.has("size")) {
			this.size = o.getInt("size");
		}
		
		if(o.has("townsPerSqKm")) {
			this.townsPerSquareKm = o.getInt("townsPerSqKm");
		}
		
		if(o.has("parcelSize")) {
			this.parcelSize = o.getInt("parcelSize");
		}
		
		if(o.has("pathSize")) {
			this.pathSize = o.getInt("pathSize");
		}
		
		if(o.has("pathLayer")) {
			this.pathLayer = o.getInt("pathLayer");
		}
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}
}
