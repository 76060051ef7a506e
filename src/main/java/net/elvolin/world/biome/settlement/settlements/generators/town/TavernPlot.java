/*
 * Describes a tavern town plot in two stages. The constructor fills the inherited layout fields
 * with fixed data: a 2 by 1 dimension, four named points of interest, four terrain alterations and
 * seven placeable groups, all given as plot-relative cell coordinates. assignPlot first runs the
 * base assignment. It then adds a guard, zero to three drunkards drawn from three spawn points,
 * and the central tavern house, appending every NPC id it creates to plotNpcs. The house carries
 * an instance template made by generateInstanceTemplate, which copies a template directory on
 * disk, fills the copy's instance.json with the indoor NPCs and writes it back.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.math.Dimension;
import net.elvolin.math.Location;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.character.procedural.DefaultProceduralNonPlayerCharacter;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;
import net.elvolin.world.biome.settlement.settlements.generators.town.plot.helper.TerrainAlteration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plot subclass whose fixed layout is built in the constructor and whose randomized content is
 * produced on each call of assignPlot.
 */
public class TavernPlot extends Plot {
    /**
     * The details object goes to the Plot constructor first, and every field assigned afterwards
     * overwrites whatever that constructor set, so the layout below does not depend on the JSON.
     */
    public TavernPlot(final JSONObject details) {
        super(details);

        // No fence object is kept; the stone fence pieces are listed further down as an ordinary
        // placeable group instead.
        this.fence = null;
        this.dimension = new Dimension(2, 1);
        this.terrainAlterations = new ArrayList<TerrainAlteration>();
        this.placeables = new ArrayList<Placeable>();
        this.pointsOfInterest = new ArrayList<NamedLocation>();
        
        // All four points sit on level 0. The entrance at (12,7) lies inside the block x 11 to 13,
        // y 6 to 10 altered below, and the street address at (12,12) lies past that block's last
        // row.
        pointsOfInterest.add(new NamedLocation(new Location(0, new Point(12,  7)), "TAVERN_ENTRANCE"));
        pointsOfInterest.add(new NamedLocation(new Location(0, new Point(12, 12)), "TAVERN_STREET_ADDRESS"));
        pointsOfInterest.add(new NamedLocation(new Location(0, new Point(23,  3)), "TAVERN_KEGS"));
        pointsOfInterest.add(new NamedLocation(new Location(0, new Point(5,  9)), "TAVERN_CART"));

        // This alteration uses the two-argument constructor and carries no cell list, unlike the
        // three that follow, which each pair a single value with explicit [x, y] cells.
        this.terrainAlterations.add(new TerrainAlteration(2, new int[] { 4 }));
        // Cells are grouped by row y; for example row 4 covers x 3 to 10 and x 14 to 19, and the
        // groups narrow as y grows.
        this.terrainAlterations.add(
            new TerrainAlteration(
                0, 
                new int[] { 5 }, 
                new int[][] {
                    {1,1},
                    {22,2},
                    {7,8},
                    {16,9},

                    {3,4},
                    {4,4},
                    {5,4},
                    {6,4},
                    {7,4},
                    {8,4},
                    {9,4},
                    {10,4},

                    {5,5},
                    {6,5},
                    {7,5},
                    {8,5},
                    {9,5},
                    {10,5},

                    {9,6},
                    {10,6},

                    {14,4},
                    {15,4},
                    {16,4},
                    {17,4},
                    {18,4},
                    {19,4},

                    {14,5},
                    {15,5},
                    {16,5},
                    {17,5},
                    {18,5},

                    {14,6},
                    {15,6},
                    {16,6},
                    
                    {14,7},
                    {15,7},

                    {21,8},
                    {22,8},
                    {23,8},

                    {21,9},
                    {22,9},
                    {23,9},
                    {24,9},
                    {25,9},

                    {22,10},
                    {23,10},
                    {24,10},
                    {25,10},

                    {22,11},
                    {23,11},
                    {24,11},
                    {25,11},
                }
            )
        );
        // Value 9 covers the single cell (22,5), a 2 by 2 block at x 1 to 2, y 6 to 7, and another
        // 2 by 2 block at x 18 to 19, y 7 to 8.
        this.terrainAlterations.add(
            new TerrainAlteration(
                0, 
                new int[] { 9 }, 
                new int[][] {
                    {22,5},
                    
                    {1,6},
                    {2,6},

                    {1,7},
                    {2,7},

                    {18,7},
                    {19,7},
                    {18,8},
                    {19,8}
                }
            )
        );
        // A 3 by 5 block of fifteen cells, x 11 to 13 and y 6 to 10, lying in the column between
        // the fence pieces at x 9 to 10 and x 14 to 15 on the bottom rows.
        this.terrainAlterations.add(
            new TerrainAlteration(
                0, 
                new int[] { 11 }, 
                new int[][] {
                    {11,6},
                    {12,6},
                    {13,6},

                    {11,7},
                    {12,7},
                    {13,7},

                    {11,8},
                    {12,8},
                    {13,8},

                    {11,9},
                    {12,9},
                    {13,9},

                    {11,10},
                    {12,10},
                    {13,10}
                }
            )
        );

        // Six L-shaped groups of three cells each: the four corners of the area x 0 to 24, y 0 to
        // 10, plus two groups at x 9 to 10 and x 14 to 15 on rows 9 and 10, which leave x 11 to 13
        // open there.
        this.placeables.add(
            new Placeable(
                "FENCE.STONE",
                new int [][] {
                    {0,0},
                    {1,0},
                    {0,1},

                    {23,0},
                    {24,0},
                    {24,1},

                    {0,9},
                    {0,10},
                    {1,10},

                    {24,9},
                    {23,10},
                    {24,10},

                    {9,9},
                    {9,10},
                    {10,10},

                    {15,9},
                    {14,10},
                    {15,10}
                }
            )
        );

        // Two streetlamps with the variant string red, one at (1,5) and the other mirrored at
        // (23,5).
        this.placeables.add(
            new Placeable(
                "LIGHT.STREETLAMP",
                "red",
                new int[][] {
                    {1,5},
                    {23,5}
                }
            )
        );

        // A single wall sconce at (12,3), on the same column x = 12 as the entrance and street
        // address points.
        this.placeables.add(
            new Placeable(
                "LIGHT.WALL.SCONCE",
                "red",
                new int[][] {
                    {12,3}
                }
            )
        );

        this.placeables.add(
            new Placeable(
                "CART.EMPTY",
                new int[][] {
                    {3,8}
                }
            )
        );

        // Three variant names are passed together with three cells, in contrast to the single
        // variant string used by the lamps and wings.
        this.placeables.add(
            new Placeable(
                "BREW.KEG",
                new String[] {
                    "ale",
                    "pumpkinAle",
                    "stout",
                },
                new int[][] {
                    {22,0},
                    {23,0},
                    {23,1}
                }
            )
        );
        
        // The left wing at x = 2 and the right wing at x = 16 share y = -2 with the central house
        // that assignPlot adds at x = 9, so the building is assembled from three placements. The
        // negative y puts the anchors two rows before row 0.
        this.placeables.add(
            new Placeable(
                "HOUSE.TAVERN.WOOD",
                "leftWing",
                new int[][] {
                    {2,-2}
                }
            )
        );
        
        this.placeables.add(
            new Placeable(
                "HOUSE.TAVERN.WOOD",
                "rightWing",
                new int[][] {
                    {16,-2}
                }
            )
        );
    }

    /**
     * Every argument is passed unchanged to Plot.assignPlot. After that call this override only
     * appends to plotNpcs and plotPlaceableJson, and it returns the base result unmodified.
     */
    @Override
    public JSONObject assignPlot(
        final String               npcIdPrefix,
        final String               settlementName,
        final String               settlementClass,
        final Rect                 plotBounds,
        final JSONArray            plotPlaceableJson,
        final JSONArray            plotNpcs,
        final JSONArray            plotBlocks,
        final byte []              plotIndices,
        final short []             plotDecodiciation,
        final int                  dir,
        final Rect                 plotWithFenceBounds,
        final Rect                 dimensionRect
    ) {
        // The base assignment runs first, so the guard, drunkards and house are appended after
        // anything it writes.
        final JSONObject assigned = super.assignPlot(
            npcIdPrefix,
            settlementName,
            settlementClass,
            plotBounds,
            plotPlaceableJson,
            plotNpcs,
            plotBlocks,
            plotIndices,
            plotDecodiciation,
            dir,
            plotWithFenceBounds,
            dimensionRect
        );

        // nextBoolean true gives 0 and false gives 1. A 0 keeps the token {GAULISH_NAME}, while a
        // 1 yields {GAULISH_FEMALE_NAME}, and every NPC in this class uses the same mapping.
        final int gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;

        // The same string GUARD.<prefix>.0 is registered here and passed to
        // makeStationaryTownGuard. The cast requires the genericNpc definition to be a
        // DefaultProceduralNonPlayerCharacter; any other type throws ClassCastException.
        plotNpcs.put("GUARD." + npcIdPrefix + ".0");

        ((DefaultProceduralNonPlayerCharacter)(WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc"))).makeStationaryTownGuard(
            "GUARD." + npcIdPrefix + ".0",
            1,
            gender,
            "Guard {GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
            new Point(10,9),
            settlementName
        ).process(plotPlaceableJson,plotWithFenceBounds,dir);

        // Fixed spawn cells for drunkards; the list is mutable because the two-drunkard branch
        // removes an entry from it.
        final List<Point> availableDrunkardSpawns = new ArrayList<Point>();

        // One roll picks the branch. A roll of 0.95 gives three drunkards on every spawn in list
        // order, 0.70 gives two on distinct random spawns, 0.40 gives one on a random spawn, and
        // 0.20 gives none.
        final double random = WorldGenerator.getRandom().nextDouble();

        availableDrunkardSpawns.add(new Point(3,5));
        availableDrunkardSpawns.add(new Point(17,9));
        availableDrunkardSpawns.add(new Point(20,6));

        // place three, two, one or no drunkards depending on the roll
        if(random >= 0.91d) {
            // Numbers 0 to 2 give distinct ids <prefix>.DRUNKARD.0 to .2. Each makeDrunkard call
            // appends its id to plotNpcs, and process then places the drunkard with the same
            // bounds and direction as the guard.
            makeDrunkard(0,availableDrunkardSpawns.get(0),npcIdPrefix,settlementName,plotNpcs).process(plotPlaceableJson,plotWithFenceBounds,dir);
            makeDrunkard(1,availableDrunkardSpawns.get(1),npcIdPrefix,settlementName,plotNpcs).process(plotPlaceableJson,plotWithFenceBounds,dir);
            makeDrunkard(2,availableDrunkardSpawns.get(2),npcIdPrefix,settlementName,plotNpcs).process(plotPlaceableJson,plotWithFenceBounds,dir);
        } else if(random >= 0.66d) {
            // randomItemFrom returns Object, hence the cast back to Point.
            final Point spawn = (Point)FastMath.randomItemFrom(availableDrunkardSpawns);

            // Removing the picked Point leaves two candidates, so the second drunkard cannot share
            // the first one's spawn. This removal has to stay before the second pick.
            availableDrunkardSpawns.remove(spawn);

            makeDrunkard(0,spawn,npcIdPrefix,settlementName,plotNpcs).process(plotPlaceableJson,plotWithFenceBounds,dir);
            makeDrunkard(1,(Point)FastMath.randomItemFrom(availableDrunkardSpawns),npcIdPrefix,settlementName,plotNpcs).process(plotPlaceableJson,plotWithFenceBounds,dir);
        } else if(random >= 0.33d) {
            // The single drunkard always gets number 0, so its id matches the first id of the
            // larger cases.
            makeDrunkard(0,(Point)FastMath.randomItemFrom(availableDrunkardSpawns),npcIdPrefix,settlementName,plotNpcs).process(plotPlaceableJson,plotWithFenceBounds,dir);
        }

        // The central house is placed last, after all exterior NPCs. generateInstanceTemplate
        // receives npcIdPrefix as its plotId, so the instance and its NPC ids share the prefix
        // used by the guard and drunkards. Unlike the constructor's placeables, this one takes a
        // single int[] position plus the template JSON.
        new Placeable(
            "HOUSE.TAVERN.WOOD",
            new int[] {9,-2},
            generateInstanceTemplate(
                settlementName,
                npcIdPrefix,
                plotNpcs
            )
        ).process(plotPlaceableJson,plotWithFenceBounds,dir);

        // The base result is returned as is. Everything this method adds reaches the caller only
        // through the mutated plotNpcs and plotPlaceableJson arrays.
        return assigned;
    }
    
    /**
     * Registers the drunkard's id in plotNpcs and returns an unplaced Placeable; the caller must
     * call process on it for the drunkard to appear. The num argument only separates ids, so
     * reusing a number under one prefix produces duplicate ids.
     */
    private static Placeable makeDrunkard(final int num, final Point location, final String npcIdPrefix, final String settlementName, final JSONArray plotNpcs) {
        final int gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;

        plotNpcs.put(npcIdPrefix + ".DRUNKARD." + num);
        
        // The occupation is one of six names picked by randomItemFrom, the behaviour is playDead,
        // and the Point is the spawn chosen by the caller.
        return WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
            npcIdPrefix + ".DRUNKARD." + num,
            gender,
            "{GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
            null,
            100,
            (String)net.elvolin.util.FastMath.randomItemFrom(new String[] {
                "woodsman",
                "farmer",
                "miner",
                "smith",
                "guard",
                "guardCaptain"
            }),
            "playDead",
            2,
            location,
            settlementName
        );
    }

    /**
     * Extends the base template with a trigger id and also builds a per-plot instance directory on
     * disk.
     */
    @Override
    protected JSONObject generateInstanceTemplate(final String settlementName, final String plotId, final JSONArray plotNpcs) {
        final JSONObject template = super.generateInstanceTemplate(settlementName,plotId,plotNpcs);
        
        // With plotId P the trigger id is TAVERN_P, the same name as the directory created below,
        // so the template and the on-disk instance share one key.
        template.put("instanceTriggerTemplateId","TAVERN_" + plotId);
        
        try {
            // With etc path E and plotId P this is E + instanceTemplates/TAVERN_P, so E needs a
            // trailing separator for the concatenation to form a valid path.
            final String instancePath = WorldGenerator.getEtcPath() + "instanceTemplates/TAVERN_" + plotId;

            // The shared TAVERN template is copied first so that instance.json is read from the
            // copy; every later read and write in this block targets instancePath.
            FileUtils.copyFile(new File(FileUtils.getActualPath(WorldGenerator.getEtcPath() + "instanceTemplates/TAVERN")),new File(FileUtils.getActualPath(instancePath)));

            final JSONObject instanceTemplate = FileUtils.getJSONObject(instancePath + "/instance.json");

            final JSONArray placeables = new JSONArray();
            
            // put replaces any placeables array the copied template already had, so the copy ends
            // up holding only the NPC entries added below. Filling the array after attaching it
            // works because the JSONObject holds this same array object.
            instanceTemplate.put("placeables", placeables);

            // Each indoor NPC follows the same three steps: append its id to plotNpcs, roll its
            // gender, then build it and process it into placeables. These single-argument process
            // calls take no bounds or direction, unlike the exterior ones in assignPlot.
            plotNpcs.put(plotId + ".MINSTREL");
            
            final int gottenGender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".MINSTREL",
                gottenGender,
                "{GAULISH_" + ((gottenGender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                "minstrel",
                "docile",
                2,
                new Point(2,126),
                settlementName
            ).process(placeables);
            
            plotNpcs.put(plotId + ".BARMAID");
            
            final int barmaidGender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            // The barmaid is built with makeVendor under the TAVERN.BARMAID id, and its name puts
            // a {PREFIX_BARMAID} token in front of the Gaulish name.
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").makeVendor(
                plotId + ".BARMAID",
                "TAVERN.BARMAID",
                barmaidGender,
                "{PREFIX_BARMAID} {GAULISH_" + ((barmaidGender == 0) ? "" : "FEMALE_") + "NAME}",
                "woodsman",
                2,
                new Point(4,2),
                settlementName
            ).process(placeables);

            // One gender variable serves every remaining NPC and is reassigned before each use.
            int gender;

            plotNpcs.put(plotId + ".PATRON.1");
            
            gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            // Patron ids run 1 to 4, then LONE and ILL, and each patron draws its occupation from
            // the same six names as the drunkards.
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".PATRON.1",
                gender,
                "{GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                (String)net.elvolin.util.FastMath.randomItemFrom(new String[] {
                    "woodsman",
                    "farmer",
                    "miner",
                    "smith",
                    "guard",
                    "guardCaptain"
                }),
                "docile",
                1,
                new Point(6,5),
                settlementName
            ).process(placeables);
            
            plotNpcs.put(plotId + ".PATRON.2");
            
            gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".PATRON.2",
                gender,
                "{GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                (String)net.elvolin.util.FastMath.randomItemFrom(new String[] {
                    "woodsman",
                    "farmer",
                    "miner",
                    "smith",
                    "guard",
                    "guardCaptain"
                }),
                "docile",
                3,
                new Point(9,5),
                settlementName
            ).process(placeables);
            
            plotNpcs.put(plotId + ".PATRON.3");
            
            gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".PATRON.3",
                gender,
                "{GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                (String)net.elvolin.util.FastMath.randomItemFrom(new String[] {
                    "woodsman",
                    "farmer",
                    "miner",
                    "smith",
                    "guard",
                    "guardCaptain"
                }),
                "docile",
                1,
                new Point(123,5),
                settlementName
            ).process(placeables);

            plotNpcs.put(plotId + ".PATRON.4");
            
            gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".PATRON.4",
                gender,
                "{GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                (String)net.elvolin.util.FastMath.randomItemFrom(new String[] {
                    "woodsman",
                    "farmer",
                    "miner",
                    "smith",
                    "guard",
                    "guardCaptain"
                }),
                "docile",
                3,
                new Point(126,5),
                settlementName
            ).process(placeables);

            plotNpcs.put(plotId + ".PATRON.LONE");
            
            gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".PATRON.LONE",
                gender,
                "{GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                (String)net.elvolin.util.FastMath.randomItemFrom(new String[] {
                    "woodsman",
                    "farmer",
                    "miner",
                    "smith",
                    "guard",
                    "guardCaptain"
                }),
                "docile",
                1,
                new Point(110,0),
                settlementName
            ).process(placeables);

            plotNpcs.put(plotId + ".PATRON.ILL");
            
            gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".PATRON.ILL",
                gender,
                "{GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                (String)net.elvolin.util.FastMath.randomItemFrom(new String[] {
                    "woodsman",
                    "farmer",
                    "miner",
                    "smith",
                    "guard",
                    "guardCaptain"
                }),
                "docile",
                2,
                new Point(123,111),
                settlementName
            ).process(placeables);

            plotNpcs.put(plotId + ".CHEF.1");
            
            gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            // The two chefs have the fixed occupation chef, distinct behaviours tavernChefOne and
            // tavernChefTwo, and a Chef name prefix. They pass 0 where the other NPCs pass 1 to 3.
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".CHEF.1",
                gender,
                "Chef {GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                "chef",
                "tavernChefOne",
                0,
                new Point(16,126),
                settlementName
            ).process(placeables);

            plotNpcs.put(plotId + ".CHEF.2");
            
            gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".CHEF.2",
                gender,
                "Chef {GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                "chef",
                "tavernChefTwo",
                0,
                new Point(20,126),
                settlementName
            ).process(placeables);
            
            plotNpcs.put(plotId + ".STOREROOM");
            
            gender = (WorldGenerator.getRandom().nextBoolean()) ? 0 : 1;
            
            // The storeroom NPC draws from only four occupations, leaving out guard and
            // guardCaptain.
            WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(
                plotId + ".STOREROOM",
                gender,
                "{GAULISH_" + ((gender == 0) ? "" : "FEMALE_") + "NAME}",
                null,
                100,
                (String)net.elvolin.util.FastMath.randomItemFrom(new String[] {
                    "woodsman",
                    "farmer",
                    "miner",
                    "smith"
                }),
                "docile",
                1,
                new Point(125,71),
                settlementName
            ).process(placeables);
            
            // Writing the filled template back over the copy's instance.json is the last step. An
            // IOException from the copy, read or write ends the block early, and the template is
            // still returned with its trigger id.
            FileUtils.writeJSON(instancePath + "/instance.json",instanceTemplate,true);
        } catch (IOException ioe) {
            
        }

        return template;
    }

    @Override
    public String getRuntimeType() {
        // Returns a fixed class name in the settlements.town package rather than this class's
        // settlements.generators.town package. Nothing here checks the string against an existing
        // class.
        return "net.elvolin.world.biome.settlement.settlements.town.TavernPlot";
    }

    @Override
    public String getName() {
        // Each call asks the name provider again with the pattern The {DESCRIPTOR} {THING}.
        // Nothing is cached in this class, so repeated calls can return different names.
        return WorldGenerator.getNameProvider().provideUniqueName("The {DESCRIPTOR} {THING}");
    }
}
