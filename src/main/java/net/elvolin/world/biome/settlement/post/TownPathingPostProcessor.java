/*
 * Lays patrol routes for a list of NPCs that start at one plot of a town, records them in the
 * shared NPC definitions, and rewrites npcs.json. fromJSONObject fills the fields; process then
 * picks one route template per NPC at random from "paths" and turns it into waypoints. Each route
 * starts at the spawn point and the plot's named street point. Perimeter loops then go out to a
 * street intersection and round the four town corners. Point-to-point routes instead go to a named
 * point of interest and, for one type, back again. setPatrol stores the result, or drops the NPC's
 * patrol behavior when no route could be built.
 */
package net.elvolin.world.biome.settlement.post;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.character.NpcDefinitions;
import net.elvolin.state.character.SetPatrol;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.TownSettlement;
import net.elvolin.world.biome.settlement.settlements.town.Plot;
import net.elvolin.world.biome.settlement.settlements.town.Street;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TownPathingPostProcessor extends SettlementPostProcessor {
    /**
     * Values of the "type" key in each entry of paths. Any other value reaches the default branch,
     * leaves the patrol null, and so removes the NPC's patrol behavior.
     */
    public static final int TYPE_PERIMETER_LOOP_CW = 0;
    public static final int TYPE_PERIMETER_LOOP_CCW = 1;
    public static final int TYPE_POINT_TO_POINT = 2;
    public static final int TYPE_POINT_TO_POINT_RETURN = 3;

    private static Logger logger = LoggerFactory.getLogger(TownPathingPostProcessor.class);

    /**
     * Filled by fromJSONObject. This is added to the plot's position in process, so it is read as
     * an offset within the plot, not a world coordinate.
     */
    private Point spawnLocation;
    private String settlementId;
    private String plotId;
    private String streetAddress;

    /**
     * npcIds lists the definition ids to give patrols; paths holds the route templates, and each
     * NPC draws one of them independently.
     */
    private JSONArray npcIds;
    private JSONArray paths;

    public TownPathingPostProcessor(JSONObject config) {
        super(config);
    }

    @Override
    public void process(Settlements settlements, Terrain terrain, PlaceableItemCache itemCache) {
        try {
            // The definitions object is both edited in place by the loop and serialized at the
            // end, so every change made here reaches the written file.
            NpcDefinitions npcDefinitions = WorldGenerator.getNpcDefinitions();
            TownSettlement town = (TownSettlement) settlements.getSettlement(settlementId);
            Plot plot = town.getPlot(plotId);
            // The plot's named street point is the common first stop of every route; if the plot
            // lacks it, every listed NPC loses its patrol behavior instead.
            NamedLocation patrolEndpoint = plot.getPointOfInterest(streetAddress);

            for (int i = 0; i < npcIds.length(); i++) {
                JSONObject npcDef = npcDefinitions.getNpcDef(npcIds.getString(i));

                if (patrolEndpoint != null) {
                    // An empty paths array makes nextInt(0) throw, which the catch below logs, and
                    // no file is written.
                    JSONObject patrolDef = paths.getJSONObject(WorldGenerator.getRandom().nextInt(paths.length()));
                    SetPatrol patrol = null;

                    switch (patrolDef.getInt("type")) {
                        case TYPE_PERIMETER_LOOP_CW:
                        case TYPE_PERIMETER_LOOP_CCW: {
                            List<Street> streets;

                            // A route is only attempted if the street point lies on at least one
                            // street; otherwise patrol stays null and setPatrol removes the
                            // behavior.
                            if ((streets = town.listStreetsAtLocations(patrolEndpoint.getLocation().getLocation())).size() > 0) {
                                // With one street the random source is not consulted, so a single
                                // candidate does not advance the shared random sequence used for
                                // later NPCs.
                                Street patrolStreet = streets.get(streets.size() == 1 ? 0 : WorldGenerator.getRandom().nextInt(streets.size()));
                                Plot patrolPlot = town.getPlot(plotId);
                                NamedLocation[] intersections;

                                // The first and last intersections of the chosen street are the
                                // two ends tried below; if the street has none, no patrol is
                                // built.
                                if ((intersections = town.listIntersectionsWith(patrolStreet, terrain.getSize())).length > 0) {
                                    List<Point> points = new ArrayList<>();
                                    int type = patrolDef.getInt("type");
                                    Point currentPoint = new Point(spawnLocation);
                                    Point intersectionPoint;

                                    // The search limit is twice the plot's longer side; a 12 by 8
                                    // plot gives 12 << 1 = 24.
                                    int maxPathLength = ((patrolPlot.getActualDimensions().getSize().getW() > patrolPlot.getActualDimensions().getSize().getH()) ?
                                            patrolPlot.getActualDimensions().getSize().getW() :
                                            patrolPlot.getActualDimensions().getSize().getH()) << 1;

                                    // Converts the plot-relative spawn into a world position, then
                                    // wraps it against the terrain size before it becomes the
                                    // first waypoint.
                                    currentPoint.add(patrolPlot.getActualDimensions().getPosition());
                                    currentPoint.wrap(terrain.getSize());
                                    points.add(currentPoint);

                                    points.add(patrolEndpoint.getLocation().getLocation());

                                    // Both ends are searched from the spawn point under the same
                                    // limit; a null result means that end is out of reach, and if
                                    // both are null no patrol is made.
                                    List<Point> interAPath = terrain.getPath(currentPoint, intersections[0].getLocation().getLocation(), maxPathLength);
                                    List<Point> interBPath = terrain.getPath(currentPoint, intersections[intersections.length - 1].getLocation().getLocation(), maxPathLength);

                                    // When exactly one end is reachable, that one is used. When
                                    // both are, their point counts are compared, and a tie takes
                                    // the last intersection.
                                    if ((interAPath != null || interBPath != null)) {
                                        if (interAPath != null && interBPath == null) {
                                            intersectionPoint = intersections[0].getLocation().getLocation();
                                        } else if (interAPath == null && interBPath != null) {
                                            intersectionPoint = intersections[intersections.length - 1].getLocation().getLocation();
                                        } else if (interAPath.size() > interBPath.size()) {
                                            intersectionPoint = intersections[0].getLocation().getLocation();
                                        } else {
                                            intersectionPoint = intersections[intersections.length - 1].getLocation().getLocation();
                                        }

                                        points.add(intersectionPoint);
                                        int corner;

                                        // getPerimeterRoad yields a corner index from 0 to 3 for
                                        // an intersection on the town's edge road, or -1, in which
                                        // case no loop is built.
                                        if ((corner = town.getPerimeterRoad(intersectionPoint)) != -1) {
                                            if (type == TYPE_PERIMETER_LOOP_CW) {
                                                // Each index starts the loop at a different corner
                                                // but keeps the same cycle: NE, SE, SW, NW. Index 0
                                                // starts at NE, 1 at SE, 2 at SW, and 3 at NW.
                                                switch (corner) {
                                                    case 0: {
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation());

                                                        break;
                                                    }
                                                    case 1: {
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_EAST_CORNER").getLocation().getLocation());

                                                        break;
                                                    }
                                                    case 2: {
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation());

                                                        break;
                                                    }
                                                    case 3: {
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_WEST_CORNER").getLocation().getLocation());

                                                        break;
                                                    }
                                                }
                                            } else if (type == TYPE_PERIMETER_LOOP_CCW) {
                                                // The counterclockwise cycle runs NW, SW, SE, NE.
                                                // Index 0 starts at NW, 1 at NE, 2 at SE, and 3 at
                                                // SW.
                                                switch (corner) {
                                                    case 0: {
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_EAST_CORNER").getLocation().getLocation());

                                                        break;
                                                    }
                                                    case 1: {
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation());

                                                        break;
                                                    }
                                                    case 2: {
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_WEST_CORNER").getLocation().getLocation());

                                                        break;
                                                    }
                                                    case 3: {
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_WEST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_EAST_CORNER").getLocation().getLocation());
                                                        points.add(town.getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation());

                                                        break;
                                                    }
                                                }
                                            }

                                            // Retracing to the intersection and the street point
                                            // gives waypoints spawn, street point, intersection,
                                            // four corners, intersection, street point. That is
                                            // nine in all.
                                            points.add(intersectionPoint);
                                            points.add(patrolEndpoint.getLocation().getLocation());

                                            // Only perimeter loops use 0 as the first SetPatrol
                                            // argument; point-to-point routes use 1 or 2 below.
                                            patrol = new SetPatrol(0, points.toArray(new Point[points.size()]), false);
                                        }
                                    }
                                }
                            }

                            break;
                        }
                        case TYPE_POINT_TO_POINT:
                        case TYPE_POINT_TO_POINT_RETURN: {
                            List<Street> streets;

                            if ((streets = town.listStreetsAtLocations(patrolEndpoint.getLocation().getLocation())).size() > 0) {
                                Street patrolStreet = streets.get(streets.size() == 1 ? 0 : WorldGenerator.getRandom().nextInt(streets.size()));
                                Plot patrolPlot = town.getPlot(plotId);
                                NamedLocation[] intersections;

                                if ((intersections = town.listIntersectionsWith(patrolStreet, terrain.getSize())).length > 0) {
                                    List<Point> points = new ArrayList<>();
                                    int type = patrolDef.getInt("type");
                                    // The "destination" object names a point of interest under its
                                    // own "destination" key. An optional "plot" key selects a plot
                                    // to look in instead of the town itself.
                                    JSONObject dest = patrolDef.getJSONObject("destination");
                                    Point currentPoint = new Point(spawnLocation);
                                    Point destinationPoint = null;
                                    NamedLocation destinationPOI;

                                    int maxPathLength = ((patrolPlot.getActualDimensions().getSize().getW() > patrolPlot.getActualDimensions().getSize().getH()) ?
                                            patrolPlot.getActualDimensions().getSize().getW() :
                                            patrolPlot.getActualDimensions().getSize().getH()) << 1;

                                    currentPoint.add(patrolPlot.getActualDimensions().getPosition());
                                    currentPoint.wrap(terrain.getSize());
                                    points.add(currentPoint);

                                    points.add(patrolEndpoint.getLocation().getLocation());

                                    // An unknown plot or point name leaves destinationPoint null,
                                    // so no patrol is built and the NPC's patrol behavior is
                                    // removed.
                                    if (dest.has("plot")) {
                                        Plot destPlot;

                                        if ((destPlot = town.getPlot(dest.getString("plot"))) != null) {
                                            if ((destinationPOI = town.getPlot(dest.getString("plot")).getPointOfInterest(dest.getString("destination"))) != null) {
                                                destinationPoint = destinationPOI.getLocation().getLocation();
                                            }
                                        }
                                    } else {
                                        if ((destinationPOI = town.getPointOfInterest(dest.getString("destination"))) != null) {
                                            destinationPoint = destinationPOI.getLocation().getLocation();
                                        }
                                    }

                                    // The destination must be reachable from the street point
                                    // within the same doubled-plot-side limit. Only reachability
                                    // is tested; the path found is not kept.
                                    if (destinationPoint != null && terrain.getPath(patrolEndpoint.getLocation().getLocation(), destinationPoint, maxPathLength) != null) {
                                        points.add(destinationPoint);
                                        // The return variant retraces the route, giving spawn,
                                        // street point, destination, street point, spawn. The
                                        // one-way variant stops after three waypoints.
                                        if (type == TYPE_POINT_TO_POINT_RETURN) {
                                            points.add(patrolEndpoint.getLocation().getLocation());
                                            points.add(currentPoint);
                                        }

                                        patrol = new SetPatrol(type == TYPE_POINT_TO_POINT_RETURN ? 1 : 2, points.toArray(new Point[points.size()]), false);
                                    }
                                }
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // A null patrol here, from any failed step above, removes the NPC's first
                    // patrol behavior rather than leaving an old route in place.
                    setPatrol(npcDef, patrol);
                } else {
                    removePatrolBehavior(npcDef);
                }
            }

            // The file is written once, after all NPCs are done. An exception anywhere above
            // skips the write and is logged.
            FileUtils.writeJSON(WorldGenerator.getEtcPath() + "npcs.json", npcDefinitions.toJSONArray(), true);
        } catch (Exception e) {
            // The logged message and the skipped write cover every failure above, including a
            // missing settlement or plot, a bad config key, and a cast failure when the settlement
            // is not a TownSettlement.
            logger.error("Error occurred while laying patrols for settlement {}, plot {}; npcs.json was not written.", settlementId, plotId, e);
        }
    }

    /**
     * Removes only the first CORE.BEHAVIOR.PATROL entry, if there is one. A missing "behavior"
     * array throws, and process logs that exception and skips writing npcs.json.
     */
    private static void removePatrolBehavior(JSONObject npc) {
        // Removing inside the loop is safe only because of the break below; without it, the next
        // entry would shift into index i and be skipped.
        JSONArray behaviors = npc.getJSONArray("behavior");
        for (int i = 0; i < behaviors.length(); i++) {
            if (behaviors.getJSONObject(i).getString("type").equals("CORE.BEHAVIOR.PATROL")) {
                behaviors.remove(i);

                break;
            }
        }
    }

    /**
     * Adds a route to the first CORE.BEHAVIOR.PATROL entry's params.patrols array, or deletes that
     * entry when patrol is null. If the NPC has no such entry, the call changes nothing, even when
     * a patrol was built.
     */
    private static void setPatrol(JSONObject npc, SetPatrol patrol) {
        JSONArray behaviors;
        JSONObject behavior;
        JSONArray patrols;

        behaviors = npc.getJSONArray("behavior");

        for (int i = 0; i < behaviors.length(); i++) {
            if ((behavior = behaviors.getJSONObject(i)).getString("type").equals("CORE.BEHAVIOR.PATROL")) {
                if (patrol != null) {
                    patrols = behavior.getJSONObject("params").getJSONArray("patrols");
                    // Patrols accumulate. A second entry in npcIds with the same id, or a second
                    // run over the same definitions, adds another patrol beside the existing ones.
                    patrols.put(patrol.toJSONObject());
                } else {
                    // Deleting the behavior entirely means the NPC stops patrolling, rather than
                    // keeping an empty patrols list.
                    behaviors.remove(i);
                }

                break;
            }
        }
    }

    @Override
    public void fromJSONObject(JSONObject config) {
        // Every key is required; a missing key makes the org.json getter throw, so the whole
        // config must carry all six.
        this.spawnLocation = new Point(config.getJSONObject("spawnLoc"));
        this.settlementId  = config.getString("settlementId");
        this.plotId = config.getString("plotId");
        this.streetAddress = config.getString("streetAddress");
        this.npcIds = config.getJSONArray("npcIds");
        this.paths  = config.getJSONArray("paths");
    }

    @Override
    public JSONObject toJSONObject() {
        // Writes the same six keys that fromJSONObject reads, so the output can be fed back to
        // rebuild an equivalent processor.
        JSONObject config = new JSONObject();

        config.put("spawnLoc", this.spawnLocation.toJSONObject());
        config.put("settlementId", this.settlementId);
        config.put("plotId", this.plotId);
        config.put("streetAddress", this.streetAddress);
        config.put("npcIds", this.npcIds);
        config.put("paths", this.paths);

        return config;
    }
}
