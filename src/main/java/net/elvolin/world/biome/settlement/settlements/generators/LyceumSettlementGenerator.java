/*
 * Generates lyceum settlements. It picks positions for them, stamps each 23x17 footprint into the
 * caller's settlement and tile-flag arrays, and returns JSON descriptions holding placeables,
 * citizen ids, post-processors and points of interest. makeSettlements must run before
 * makeSettlement, because it sets the random generator, the school array and the two used-id lists
 * that makeSettlement and generateInstanceTemplate read. Each lyceum gets a spell school not yet
 * used in the current cycle and a deity for that school's domain, and the school decides its tile
 * flags, sconce colour, reliquaries and fence type. generateInstanceTemplate copies a base
 * interior template into its own directory and fills that copy's instance.json with interior NPCs;
 * the middle LYCEUM placeable carries the resulting template id.
 */
package net.elvolin.world.biome.settlement.settlements.generators;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
import net.elvolin.state.character.procedural.DefaultProceduralNonPlayerCharacter;
import net.elvolin.state.deity.Deity;
import net.elvolin.state.spell.SpellSchool;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LyceumSettlementGenerator
extends SettlementGenerator {
   private static Logger logger;
   /**
    * Outer fence ring in footprint-relative (x, y) offsets, spanning 0..22 by 0..16. It leaves out
    * the four corners and the bottom-row tile at (11, 16), which sits just above the
    * STREET_ADDRESS point at (11, 17).
    */
   private static final int[][] stoneFenceOffsets;
   /**
    * 82 offsets: the first 41 form a block at x 2..8 and the last 41 a mirror block at x 14..20,
    * both over rows 9..15. The AIR branch relies on this halving to flag the two blocks
    * differently.
    */
   private static final int[][] wallOffsets;
   /**
    * A cross of tiles: columns 10..12 over rows 10..16, plus row 12 from x 5 to 17, linking the
    * two pool points.
    */
   private static final int[][] flaggedOffsets;
   /**
    * Six hedge positions in row 8, three above each wall block; SHADOW lyceums fence them in stone
    * instead of bush.
    */
   private static final int[][] bushFenceOffsets;
   /**
    * School ids already given out in the current cycle; makeSettlement clears it once every school
    * has been used, so ids repeat only after a full cycle.
    */
   private List usedSchoolIds;
   /**
    * Template directory names taken during this run, so that a second lyceum of the same school
    * gets a suffixed directory.
    */
   private List usedTemplateIds;
   /**
    * Snapshot of the world generator's spell schools, taken once per makeSettlements call and
    * drawn from by index.
    */
   private SpellSchool[] spellSchools;
   /**
    * Lyceums per 1024 world units of side length, read from lyceumPerSqKm; if it is never set it
    * stays 0, which yields no lyceums.
    */
   private int lyceumDensity;
   /**
    * Top-left tile of the lyceum being built; every exterior offset in makeSettlement is added to
    * it.
    */
   private Point origin;
   private int worldSize;
   /**
    * Generator passed to makeSettlements; makeSettlement draws school and deity from it, not from
    * its own random parameter.
    */
   private Random random;

   public LyceumSettlementGenerator(JSONObject json) {
      super(json);
   }

   @Override
   public int magnitude() {
      return 391;
   }

   @Override
   public JSONArray makeSettlements(byte requisiteFlag, Random random, int worldSize, byte[] settlementMap, byte[] groundMap, short[] tileFlagMap, byte[] zoneMap) {
      JSONArray settlements = new JSONArray();
      // Count scales with the world's side length: density 3 with worldSize 2048 gives floor(3 *
      // 2.0) = 6, and with worldSize 1500 gives floor(3 * 1.46484375) = 4.
      int n = (int)Math.floor((double)this.lyceumDensity * ((double)worldSize / 1024.0D));
      int x = random.nextInt(worldSize);
      int y = random.nextInt(worldSize);
      // placement failures are counted across all settlements, not per settlement
      int fails = 0;
      // Fixed footprint that the offset tables and the POI points are laid out in.
      Dimension dim = new Dimension(23, 17);
      // Both lists are rebuilt here, so school cycling and template naming start fresh on each
      // call.
      this.usedSchoolIds = new ArrayList();
      this.usedTemplateIds = new ArrayList();
      this.random = random;
      this.worldSize = worldSize;
      // The array is sized from a second listSpellSchools call; both calls must return the same
      // number of schools.
      this.spellSchools = (SpellSchool[])WorldGenerator.getSpellSchools().listSpellSchools().toArray(new SpellSchool[WorldGenerator.getSpellSchools().listSpellSchools().size()]);

      for(int i = 0; i < n; ++i) {
         // A start position is tested as is; each failed test redraws it and adds to the shared
         // failure count.
         while(!this.locationFound(x, y, worldSize, dim, settlementMap, groundMap, zoneMap)) {
            x = random.nextInt(worldSize);
            y = random.nextInt(worldSize);
            ++fails;
            if (fails > 10000) {
               break;
            }
         }

         // Once the shared count passes 10000, this check fails for the current slot and for every
         // later one, since the count never drops; each later iteration still makes one
         // locationFound test that fails, so the remaining lyceums are skipped and the array holds
         // only those already made.
         if (fails <= 10000) {
            settlements.put(this.makeSettlement(requisiteFlag, random, x, y, worldSize, dim, settlementMap, groundMap, tileFlagMap));
            // A fresh position is drawn for the next lyceum so it does not retest the spot just
            // taken.
            x = random.nextInt(worldSize);
            y = random.nextInt(worldSize);
         }
      }

      return settlements;
   }

   @Override
   public JSONObject makeSettlement(byte requisiteFlag, Random random, int x, int y, int worldSize, Dimension dim, byte[] settlementMap, byte[] groundMap, short[] tileFlagMap) {
      JSONObject settlement = new JSONObject();
      JSONObject props = new JSONObject();
      JSONArray placables = new JSONArray();
      JSONArray characters = new JSONArray();
      JSONArray postProcessors = new JSONArray();
      JSONArray pois = new JSONArray();
      // Resets the pool once all schools are taken: with six schools and eight lyceums, the first
      // six get distinct schools and the seventh and eighth draw from an emptied list.
      if (this.usedSchoolIds.size() == this.spellSchools.length) {
         this.usedSchoolIds.clear();
      }

      SpellSchool spellSchool;
      // Rejection sampling that terminates because the reset above leaves at least one unused
      // school. Random.nextInt needs a positive bound, so at least one school must exist.
      do {
         spellSchool = this.spellSchools[this.random.nextInt(this.spellSchools.length)];
      } while(this.usedSchoolIds.contains(spellSchool.getId()));

      this.usedSchoolIds.add(spellSchool.getId());
      String schoolId = spellSchool.getId();
      List deities = WorldGenerator.getDeities().listDeitiesForDomain(schoolId);
      // The chosen school's id must have at least one deity, or nextInt gets a zero bound.
      Deity deity = (Deity)deities.get(this.random.nextInt(deities.size()));
      // The id prefixes every citizen id, the transit dialogue id and a duplicate template's
      // directory suffix.
      String lyceumId = this.generateId();
      String lyceumName = "Lyceum " + String.valueOf(deity.getSect());
      JSONObject instanceTemplate = new JSONObject();
      logger.info("Making lyceum at {} with a dimension of: {}.", new Point(x, y), dim);
      settlement.put("iClass", "net.elvolin.world.biome.settlement.settlements.LyceumSettlement");
      settlement.put("props", props);
      props.put("name", lyceumName);
      props.put("id", lyceumId);
      props.put("bounds", (new Rect(x, y, dim.getW(), dim.getH())).toJSONObject());
      props.put("placeables", placables);
      props.put("citizens", characters);
      props.put("postProcessors", postProcessors);
      props.put("spellSchool", spellSchool.getId());
      props.put("deity", deity.getName());
      props.put("pointsOfInterest", pois);
      // Must be set before the POIs and placeables below, which all offset from it.
      this.origin = new Point(x, y);
      // Fills instanceTemplate, which the middle LYCEUM placeable carries, and appends the
      // interior NPC ids to characters.
      this.generateInstanceTemplate(instanceTemplate, spellSchool, deity, lyceumId, characters);
      // Points are footprint offsets plus origin, passed through FastMath.wrap; the two pools at
      // (5, 12) and (17, 12) lie at the ends of the flagged row.
      pois.put((new NamedLocation(new Location(0L, FastMath.wrap(new Point(11, 11).add(this.origin), worldSize)), "HOUSE_ENTRANCE")).toJSONObject());
      pois.put((new NamedLocation(new Location(0L, FastMath.wrap(new Point(5, 12).add(this.origin), worldSize)), "WESTERN_POOL")).toJSONObject());
      pois.put((new NamedLocation(new Location(0L, FastMath.wrap(new Point(17, 12).add(this.origin), worldSize)), "EASTERN_POOL")).toJSONObject());
      pois.put((new NamedLocation(new Location(0L, FastMath.wrap(new Point(11, 17).add(this.origin), worldSize)), "STREET_ADDRESS")).toJSONObject());

      int tileY;
      int tileX;
      // Column-outer loop over every footprint tile. Each tile gets requisiteFlag in
      // settlementMap, and all but the four corners also get one of the 128 or 32 bits.
      for(tileX = x; tileX < x + dim.getW(); ++tileX) {
         for(tileY = y; tileY < y + dim.getH(); ++tileY) {
            // x selects a block of worldSize entries and y the offset inside it: with wrapped
            // coordinates 3 and 5 and worldSize 1024, index is 5 + 3 * 1024 = 3077.
            int index = FastMath.wrap(tileY, worldSize) + FastMath.wrap(tileX, worldSize) * worldSize;
            settlementMap[index] = requisiteFlag;
            // Skips exactly the four corners, for example (100, 200), (100, 216), (122, 200) and
            // (122, 216) for a lyceum at (100, 200), matching the fence ring's open corners.
            if ((tileX != x || tileY != y) && (tileX != x || tileY != y + dim.getH() - 1) && (tileX != x + dim.getW() - 1 || tileY != y) && (tileX != x + dim.getW() - 1 || tileY != y + dim.getH() - 1)) {
               if ("SHADOW".equals(spellSchool.getId())) {
                  tileFlagMap[index] = (short)(tileFlagMap[index] | 128);
               } else if ("AIR".equals(spellSchool.getId()) && tileX - x < dim.getW() / 2) {
                  tileFlagMap[index] = (short)(tileFlagMap[index] | 128);
               } else {
                  tileFlagMap[index] = (short)(tileFlagMap[index] | 32);
               }
            }
         }
      }

      int i;
      for(i = 0; i < flaggedOffsets.length; ++i) {
         // ORs bit 2048 onto the cross tiles, keeping whatever bits the loop above set.
         tileFlagMap[FastMath.wrap(y + flaggedOffsets[i][1], worldSize) + FastMath.wrap(x + flaggedOffsets[i][0], worldSize) * worldSize] = (short)(tileFlagMap[FastMath.wrap(y + flaggedOffsets[i][1], worldSize) + FastMath.wrap(x + flaggedOffsets[i][0], worldSize) * worldSize] | 2048);
      }

      // Each school below gets its own combination: WATER, FIRE and SHADOW each flag every wall
      // tile with one bit, LIGHT and EARTH add two reliquaries and no wall bits, and AIR splits
      // the wall. All six place the sconce at (11, 6) with their own hide. A school with any other
      // id gets none of these.
      if ("WATER".equals(spellSchool.getId())) {
         for(i = 0; i < wallOffsets.length; ++i) {
            tileFlagMap[FastMath.wrap(y + wallOffsets[i][1], worldSize) + FastMath.wrap(x + wallOffsets[i][0], worldSize) * worldSize] = (short)(tileFlagMap[FastMath.wrap(y + wallOffsets[i][1], worldSize) + FastMath.wrap(x + wallOffsets[i][0], worldSize) * worldSize] | 512);
         }

         placables.put(getPlaceable(this.origin, worldSize, "LIGHT.WALL.SCONCE", new Point(11, 6), "bluehide"));
      } else if ("FIRE".equals(spellSchool.getId())) {
         for(i = 0; i < wallOffsets.length; ++i) {
            tileFlagMap[FastMath.wrap(y + wallOffsets[i][1], worldSize) + FastMath.wrap(x + wallOffsets[i][0], worldSize) * worldSize] = (short)(tileFlagMap[FastMath.wrap(y + wallOffsets[i][1], worldSize) + FastMath.wrap(x + wallOffsets[i][0], worldSize) * worldSize] | 256);
         }

         placables.put(getPlaceable(this.origin, worldSize, "LIGHT.WALL.SCONCE", new Point(11, 6), "redhide"));
      } else if ("SHADOW".equals(spellSchool.getId())) {
         for(i = 0; i < wallOffsets.length; ++i) {
            tileFlagMap[FastMath.wrap(y + wallOffsets[i][1], worldSize) + FastMath.wrap(x + wallOffsets[i][0], worldSize) * worldSize] = (short)(tileFlagMap[FastMath.wrap(y + wallOffsets[i][1], worldSize) + FastMath.wrap(x + wallOffsets[i][0], worldSize) * worldSize] | 1024);
         }

         placables.put(getPlaceable(this.origin, worldSize, "LIGHT.WALL.SCONCE", new Point(11, 6), "violethide"));
      } else if ("LIGHT".equals(spellSchool.getId())) {
         placables.put(getPlaceable(this.origin, worldSize, "ARCANE.RELIQUARY.LIGHT", new Point(3, 10)));
         placables.put(getPlaceable(this.origin, worldSize, "ARCANE.RELIQUARY.LIGHT", new Point(16, 10)));
         placables.put(getPlaceable(this.origin, worldSize, "LIGHT.WALL.SCONCE", new Point(11, 6), "yellowhide"));
      } else if ("EARTH".equals(spellSchool.getId())) {
         placables.put(getPlaceable(this.origin, worldSize, "ARCANE.RELIQUARY.BULL", new Point(4, 10)));
         placables.put(getPlaceable(this.origin, worldSize, "ARCANE.RELIQUARY.BULL", new Point(16, 10)));
         placables.put(getPlaceable(this.origin, worldSize, "LIGHT.WALL.SCONCE", new Point(11, 6), "greenhide"));
      } else if ("AIR".equals(spellSchool.getId())) {
         for(i = 0; i < wallOffsets.length; ++i) {
            // With 82 offsets, entries 0..40 (the left block) get 1024 and entries 41..81 (the
            // right block) get 256, mirroring the AIR split of the ground bits.
            tileFlagMap[FastMath.wrap(y + wallOffsets[i][1], worldSize) + FastMath.wrap(x + wallOffsets[i][0], worldSize) * worldSize] = (short)(tileFlagMap[FastMath.wrap(y + wallOffsets[i][1], worldSize) + FastMath.wrap(x + wallOffsets[i][0], worldSize) * worldSize] | (i < wallOffsets.length / 2 ? 1024 : 256));
         }

         placables.put(getPlaceable(this.origin, worldSize, "LIGHT.WALL.SCONCE", new Point(11, 6), "orangehide"));
      }

      // Three building sections side by side at x 1, 8 and 15; only the middle one carries the
      // instance template, as an object rather than a string.
      placables.put(getPlaceable(this.origin, worldSize, "LYCEUM", new Point(1, 1), "leftWing"));
      placables.put(getPlaceable(this.origin, worldSize, "LYCEUM", new Point(8, 1), instanceTemplate));
      placables.put(getPlaceable(this.origin, worldSize, "LYCEUM", new Point(15, 1), "rightWing"));
      int[][] fenceOffsets;
      int j;
      int fenceCount;
      int[] fenceOffset;
      // Both branches walk the hedge offsets; only the placeable type differs.
      if ("SHADOW".equals(spellSchool.getId())) {
         for(fenceCount = (fenceOffsets = bushFenceOffsets).length, j = 0; j < fenceCount; ++j) {
            fenceOffset = fenceOffsets[j];
            placables.put(getPlaceable(this.origin, worldSize, "FENCE.STONE", new Point(fenceOffset[0], fenceOffset[1])));
         }
      } else {
         for(fenceCount = (fenceOffsets = bushFenceOffsets).length, j = 0; j < fenceCount; ++j) {
            fenceOffset = fenceOffsets[j];
            placables.put(getPlaceable(this.origin, worldSize, "FENCE.BUSH", new Point(fenceOffset[0], fenceOffset[1])));
         }
      }

      // Placed for every school after the hedge row, so the placeables array always ends its fence
      // entries with the outer ring.
      for(fenceCount = (fenceOffsets = stoneFenceOffsets).length, j = 0; j < fenceCount; ++j) {
         fenceOffset = fenceOffsets[j];
         placables.put(getPlaceable(this.origin, worldSize, "FENCE.STONE", new Point(fenceOffset[0], fenceOffset[1])));
      }

      Placeable placeable;
      int transitSex;
      // The dialogue NPC is created at (9, 11). transitSex is 0 or 1 and picks the plain or
      // FEMALE_ name template, drawn from WorldGenerator's random, not this generator's. A null
      // result means no transit NPC, destination or transit post-processor.
      if ((placeable = ((DefaultProceduralNonPlayerCharacter)WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc")).makeDialogue("DIALOGUE.TRANSIT." + lyceumId, "DIALOGUE.TRANSIT." + lyceumId, transitSex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1, "{GAULISH_" + (transitSex == 0 ? "" : "FEMALE_") + "NAME}", 2, new Point(9, 11), lyceumId)) != null) {
         characters.put("DIALOGUE.TRANSIT." + lyceumId);
         // Unlike the interior NPCs, exterior ones are processed with origin and worldSize so that
         // their offsets become world positions.
         placeable.process(placables, this.origin, worldSize);
         props.put("transitDestination", new JSONObject());
         // Destination is one tile south of the transit NPC, at offset (9, 12).
         props.getJSONObject("transitDestination").put("x", FastMath.wrap(this.origin.getX() + 9, worldSize));
         props.getJSONObject("transitDestination").put("y", FastMath.wrap(this.origin.getY() + 12, worldSize));

         try {
            JSONObject postProcessor = new JSONObject();
            JSONObject postProcessorProps = new JSONObject();
            postProcessors.put(postProcessor);
            postProcessor.put("iClass", "net.elvolin.world.biome.settlement.post.RapidTransitDialoguePostProcessor");
            postProcessor.put("props", postProcessorProps);
            // Links the dialogue NPC and this settlement by id, so both ids must match the ones
            // written above.
            postProcessorProps.put("type", 1);
            postProcessorProps.put("npcId", "DIALOGUE.TRANSIT." + lyceumId);
            postProcessorProps.put("settlementId", lyceumId);
         } catch (Exception e) {
         }
      }

      // The outside quest giver is listed and created with the same id, and it is created whether
      // or not the transit NPC exists.
      characters.put(lyceumId + "." + spellSchool.getId() + ".OUTSIDE.QUEST");
      // transitSex is reused here as a fresh 0 or 1 draw for the elder.
      transitSex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
      WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".OUTSIDE.QUEST", transitSex, deity.preParseElder("{GAULISH_" + (transitSex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumElder", "docile", 2, new Point(13, 11), lyceumId).process(placables, this.origin, worldSize);
      // Values the lyceum quest hub receives for this settlement; the hub appends to the same
      // pois, placeables, citizens and post-processor arrays stored in props.
      Map questVarMap = new HashMap();
      questVarMap.put("lyceumName", lyceumName);
      questVarMap.put("settlementId", lyceumId);
      questVarMap.put("spellSchoolId", spellSchool.getId());
      questVarMap.put("spellSchoolName", spellSchool.getName());
      questVarMap.put("deityName", deity.getName());
      WorldGenerator.getQuestDefinitions().getQuestHub("lyceum").makeQuestsForSettlement(lyceumId, questVarMap, pois, placables, characters, postProcessors);
      return settlement;
   }

   @Override
   public String getIdType() {
      return "LYCEUM";
   }

   @Override
   public void fromJSONObject(JSONObject props) {
      // When the key is absent the density keeps its prior value.
      if (props.has("lyceumPerSqKm")) {
         this.lyceumDensity = props.getInt("lyceumPerSqKm");
      }

   }

   @Override
   public JSONObject toJSONObject() {
      return null;
   }

   /**
    * The template directory is named by the school, LYCEUM_<school>. A lyceum whose school already
    * has one (more lyceums than schools) gets LYCEUM_<school>_<lyceumId>, so no lyceum overwrites
    * another's instance.json.
    */
   protected void generateInstanceTemplate(JSONObject props, SpellSchool spellSchool, Deity deity, String lyceumId, JSONArray characters) {
      // For example a second FIRE lyceum with id L7 gets LYCEUM_FIRE_L7, while the first gets
      // LYCEUM_FIRE.
      String templateId = "LYCEUM_" + spellSchool.getId();

      if (this.usedTemplateIds.contains(templateId)) {
         templateId += "_" + lyceumId;
      }

      this.usedTemplateIds.add(templateId);
      // Written before any file work, so props names the template even if the copy or read below
      // throws.
      props.put("instanceTriggerTemplateId", templateId);

      try {
         String iTPath = WorldGenerator.getEtcPath() + "instanceTemplates/" + templateId;
         // Copies the base LYCEUM template to the new path, then reads the copy's instance.json.
         FileUtils.copyFile(new File(FileUtils.getActualPath(WorldGenerator.getEtcPath() + "instanceTemplates/LYCEUM")), new File(FileUtils.getActualPath(iTPath)));
         JSONObject instanceTemplate = FileUtils.getJSONObject(iTPath + "/instance.json");
         JSONArray placables = new JSONArray();
         // Replaces any placeables in the copied file with the NPCs built below.
         instanceTemplate.put("placeables", placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".FATHER");
         int sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         // Each interior NPC follows the same steps: its id is listed among the settlement's
         // citizens, its sex is drawn 0 or 1 to choose the name template, and it is processed into
         // the instance's placeables. The points are interior coordinates, which is why process
         // gets no origin or world size.
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".FATHER", sex, deity.preParseFather("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumFather", "docile", 2, new Point(110, 126), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".GREETER");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".GREETER", sex, deity.preParseElder("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumElder", "docile", 2, new Point(126, 126), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".SPELL.VENDOR");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         // The vendor's stock id is the school id plus .SPELLS, so each school sells its own list.
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").makeVendor(lyceumId + "." + spellSchool.getId() + ".SPELL.VENDOR", spellSchool.getId() + ".SPELLS", sex, deity.preParseAcolyte("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), "lyceumAcolyte", 2, new Point(6, 126), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".RECEPTION");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".RECEPTION", sex, deity.preParseAcolyte("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumAcolyte", "docile", 2, new Point(2, 1), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".CHEF");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".CHEF", sex, deity.preParseMonk("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumMonkChef", "lyceumChef", 0, new Point(13, 126), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".SOUSCHEF");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".SOUSCHEF", sex, deity.preParseMonk("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumMonk", "docile", 0, new Point(23, 4), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".BASEMENT");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".BASEMENT", sex, deity.preParseMonk("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumMonk", "docile", 2, new Point(7, 50), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".HOUSECARL");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".HOUSECARL", sex, deity.preParseElder("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumElder", "docile", 2, new Point(51, 115), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".HEARTHTENDER");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         // The only interior NPC whose display name gets a fixed prefix before the deity-parsed
         // name.
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".HEARTHTENDER", sex, "Hearthtender " + deity.preParseAcolyte("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumAcolyte", "docile", 0, new Point(60, 0), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".DORM.BED");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".DORM.BED", sex, deity.preParseAcolyte("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumAcolyte", "docile", 2, new Point(56, 5), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".DORM.DESK.1");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".DORM.DESK.1", sex, deity.preParseMonk("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumMonk", "docile", 1, new Point(72, 1), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".DORM.DESK.2");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".DORM.DESK.2", sex, deity.preParseMonk("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumMonk", "docile", 1, new Point(72, 6), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".BEDROOM.1");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".BEDROOM.1", sex, deity.preParseAcolyte("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumAcolyte", "docile", 2, new Point(62, 115), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".BEDROOM.2");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".BEDROOM.2", sex, deity.preParseAcolyte("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumAcolyte", "docile", 2, new Point(68, 115), lyceumId).process(placables);
         characters.put(lyceumId + "." + spellSchool.getId() + ".BEDROOM.3");
         sex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
         WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".BEDROOM.3", sex, deity.preParseAcolyte("{GAULISH_" + (sex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumAcolyte", "docile", 2, new Point(74, 115), lyceumId).process(placables);
         // Counts only seats actually filled, so study ids stay consecutive.
         int studyCharNum = 1;
         // Six candidate study seats; the loop bound of 6 must match this table's length.
         int[][] locationOffsets = new int[][]{{111, 0}, {109, 4}, {119, 0}, {119, 4}, {113, 4}, {115, 0}};

         for(int i = 0; i < 6; ++i) {
            // Each seat is filled when nextDouble is at least 0.5, so about half are. If seats 0
            // and 3 are filled, STUDY.1 stands at (111, 0) and STUDY.2 at (119, 4).
            if (!(WorldGenerator.getRandom().nextDouble() < 0.5D)) {
               characters.put(lyceumId + "." + spellSchool.getId() + ".STUDY." + studyCharNum);
               int acolyteSex = WorldGenerator.getRandom().nextBoolean() ? 0 : 1;
               WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").make(lyceumId + "." + spellSchool.getId() + ".STUDY." + studyCharNum++, acolyteSex, deity.preParseAcolyte("{GAULISH_" + (acolyteSex == 0 ? "" : "FEMALE_") + "NAME}"), null, 100, "lyceumAcolyte", "docile", 0, new Point(locationOffsets[i][0], locationOffsets[i][1]), lyceumId).process(placables);
            }
         }

         // Writes the filled copy back to its own directory; the base LYCEUM template is not
         // rewritten here.
         FileUtils.writeJSON(iTPath + "/instance.json", instanceTemplate, true);
      } catch (IOException e) {
      }

   }

   static {
      logger = LoggerFactory.getLogger(LyceumSettlementGenerator.class);
      stoneFenceOffsets = new int[][]{{1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0}, {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {16, 0}, {17, 0}, {18, 0}, {19, 0}, {20, 0}, {21, 0}, {0, 1}, {1, 1}, {21, 1}, {22, 1}, {0, 2}, {22, 2}, {0, 3}, {22, 3}, {0, 4}, {22, 4}, {0, 5}, {22, 5}, {0, 6}, {22, 6}, {0, 7}, {22, 7}, {0, 8}, {22, 8}, {0, 9}, {22, 9}, {0, 10}, {22, 10}, {0, 11}, {22, 11}, {0, 12}, {22, 12}, {0, 13}, {22, 13}, {0, 14}, {22, 14}, {0, 15}, {1, 15}, {21, 15}, {22, 15}, {1, 16}, {2, 16}, {3, 16}, {4, 16}, {5, 16}, {6, 16}, {7, 16}, {8, 16}, {9, 16}, {10, 16}, {12, 16}, {13, 16}, {14, 16}, {15, 16}, {16, 16}, {17, 16}, {18, 16}, {19, 16}, {20, 16}, {21, 16}};
      wallOffsets = new int[][]{{6, 9}, {7, 9}, {8, 9}, {2, 10}, {3, 10}, {4, 10}, {5, 10}, {6, 10}, {7, 10}, {8, 10}, {2, 11}, {3, 11}, {4, 11}, {5, 11}, {6, 11}, {7, 11}, {8, 11}, {2, 12}, {3, 12}, {4, 12}, {2, 13}, {3, 13}, {4, 13}, {5, 13}, {6, 13}, {7, 13}, {8, 13}, {2, 14}, {3, 14}, {4, 14}, {5, 14}, {6, 14}, {7, 14}, {8, 14}, {2, 15}, {3, 15}, {4, 15}, {5, 15}, {6, 15}, {7, 15}, {8, 15}, {14, 9}, {15, 9}, {16, 9}, {14, 10}, {15, 10}, {16, 10}, {17, 10}, {18, 10}, {19, 10}, {20, 10}, {14, 11}, {15, 11}, {16, 11}, {17, 11}, {18, 11}, {19, 11}, {20, 11}, {18, 12}, {19, 12}, {20, 12}, {14, 13}, {15, 13}, {16, 13}, {17, 13}, {18, 13}, {19, 13}, {20, 13}, {14, 14}, {15, 14}, {16, 14}, {17, 14}, {18, 14}, {19, 14}, {20, 14}, {14, 15}, {15, 15}, {16, 15}, {17, 15}, {18, 15}, {19, 15}, {20, 15}};
      flaggedOffsets = new int[][]{{10, 10}, {11, 10}, {12, 10}, {10, 11}, {11, 11}, {12, 11}, {10, 12}, {11, 12}, {12, 12}, {10, 13}, {11, 13}, {12, 13}, {10, 14}, {11, 14}, {12, 14}, {10, 15}, {11, 15}, {12, 15}, {10, 16}, {11, 16}, {12, 16}, {5, 12}, {6, 12}, {7, 12}, {8, 12}, {9, 12}, {13, 12}, {14, 12}, {15, 12}, {16, 12}, {17, 12}};
      bushFenceOffsets = new int[][]{{6, 8}, {7, 8}, {8, 8}, {14, 8}, {15, 8}, {16, 8}};
   }
}
