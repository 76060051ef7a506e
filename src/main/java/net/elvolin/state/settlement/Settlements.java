/*
 * Keeps the world's settlements in a list built from JSON definitions, each turned into an object
 * by State.makeObjectFromJSONDefinition. It answers lookups by id, position, centre point,
 * containing point, point of interest and id prefix. The MD5 hash is computed from toJSONArray
 * once, at the end of fromJSONArray, and getMD5Hash returns that stored value.
 * registerUpdateableSettlements hands the settlements that are Game.IUpdateable to the running
 * game, so State's game must exist when it is called.
 */
package net.elvolin.state.settlement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.elvolin.Game;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.Settlement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settlements implements Hashable, JSONArraySerializable, ToBinary {
    private static Logger logger = LoggerFactory.getLogger(Settlements.class);

    private String md5Hash;

    private List settlements;


    /**
     * Exceptions from loading are swallowed here without logging; failures for single entries are
     * logged inside fromJSONArray.
     */
    public Settlements(JSONArray settlements) {
        try {
            fromJSONArray(settlements);
        } catch (Exception e) {
        }
    }

    /**
     * Does a linear scan; a null id returns null at once instead of matching anything.
     */
    public Settlement getSettlement(String sid) {
        if (sid != null) {
            for (Iterator sIter = settlements.iterator(); sIter.hasNext();) {
                Settlement settlement = (Settlement) sIter.next();

                if (sid.equals(settlement.getId())) {
                    return settlement;
                }
            }
        }

        return null;
    }

    /**
     * Matches on the position of the bounds, whereas getSettlementByCenterPosition matches the
     * centre point.
     */
    public Settlement getSettlementByPosition(Point pt) {
        for (Iterator sIter = settlements.iterator(); sIter.hasNext();) {
            Settlement settlement = (Settlement) sIter.next();

            if (settlement.getBounds().getPosition().equals(pt)) {
                return settlement;
            }
        }

        return null;
    }

    public Settlement getSettlementByCenterPosition(Point pt) {
        for (Iterator sIter = settlements.iterator(); sIter.hasNext();) {
            Settlement settlement = (Settlement) sIter.next();

            if (settlement.getCenterPoint().equals(pt)) {
                return settlement;
            }
        }

        return null;
    }

    /**
     * Selects by the id prefix type + "_". For example, with "TOWN" an id "TOWN_3" matches, but
     * "TOWNHALL_1" does not.
     */
    public List listSettlementsOfType(String type) {
        List list = new ArrayList();

        for (Iterator sIter = settlements.iterator(); sIter.hasNext();) {
            Settlement settlement = (Settlement) sIter.next();

            if (settlement.getId().startsWith(type + "_")) {
                list.add(settlement);
            }
        }

        return list;
    }

    /**
     * Returns a new list on each call, so callers may add or remove entries without changing the
     * stored list; the settlement objects themselves are shared.
     */
    public List<Settlement> listSettlements() {
        List list = new ArrayList();

        for (Iterator sIter = settlements.iterator(); sIter.hasNext();) {
            Settlement settlement = (Settlement) sIter.next();

            list.add(settlement);
        }

        return list;
    }

    public List listTowns() {
        return listSettlementsOfType("TOWN");
    }

    public List listLyceums() {
        return listSettlementsOfType("LYCEUM");
    }

    public List listFarms() {
        return listSettlementsOfType("FARM");
    }

    public List listTradesmanCottages() {
        return listSettlementsOfType("TRADESMAN");
    }

    public List listBrigandCamps() {
        return listSettlementsOfType("BRIGAND_CAMP");
    }

    /**
     * Passes the size of the terrain from WorldGenerator.getTerrain(0L) to contains along with the
     * point, and returns the first settlement whose bounds contain pt.
     */
    public Settlement getSettlementAt(Point pt) {
        for (Iterator sIter = settlements.iterator(); sIter.hasNext();) {
            Settlement settlement = (Settlement) sIter.next();

            if (settlement.getBounds().contains(pt, WorldGenerator.getTerrain(0L).getSize())) {
                return settlement;
            }
        }

        return null;
    }

    public Settlement findSettlementByPointOfInterest(Point position) {
        for (Settlement settlement : (List<Settlement>) this.settlements) {
            if (settlement.getPointOfInterest(position) != null) {
                return settlement;
            }
        }

        return null;
    }

    public void registerUpdateableSettlements() {
        for (Settlement settlement : (List<Settlement>) this.settlements) {
            if (settlement instanceof Game.IUpdateable)
                State.instance().getGame().registerUpdateable((Game.IUpdateable) settlement);
        }
    }

    /**
     * Unlike getSettlementAt, this loop does not stop at a hit. Each containing settlement
     * overwrites text, so the last one in list order names the place. subText keeps the value from
     * whichever containing settlement last supplied one. Any exception ends the scan and returns
     * what was gathered so far.
     */
    public JSONObject getLocationText(Point pt) {
        JSONObject rtn = new JSONObject();

        try {
            for (Iterator cIter = settlements.iterator();
                 cIter.hasNext();) {
                Settlement cfg = (Settlement) cIter.next();

                if (cfg.getBounds().contains(pt, State.instance().getWorld().getOverworldInstance().getTerrain().getSize())) {
                    String sub = null;

                    rtn.put("text", cfg.getName());

                    if ((sub = cfg.getSubLocationText(pt)) != null) {
                        rtn.put("subText", sub);
                    }
                }
            }
        } catch (Exception e) {
        }

        return rtn;
    }

    @Override
    public void fromJSONArray(JSONArray settlements) {
        // Rebuilds the list from scratch. Entries that fail to instantiate are logged with their
        // iClass and skipped, so the list can be shorter than the array.
        this.settlements = new ArrayList();

        for (int six = 0; six < settlements.length(); six++) {
            JSONObject cfg = settlements.getJSONObject(six);

            try {
                this.settlements.add((Settlement) State.makeObjectFromJSONDefinition(cfg));
            } catch (Exception e) {
                logger.error("Error occurred while instantiating settlement {}.", cfg.getString("iClass"), e);
            }
        }

        // Hashes the serialized form of only the settlements that loaded, so skipped entries do
        // not change the hash.
        this.md5Hash = FileUtils.genMD5Hash(toJSONArray());

        logger.info("Settlements initialized with {} entries.", this.settlements.size());
    }

    @Override
    public JSONArray toJSONArray() {
        JSONArray settlements = new JSONArray();

        for (Iterator sIter = this.settlements.iterator(); sIter.hasNext();) {
            Settlement settlement = (Settlement) sIter.next();

            settlements.put(State.makeJSONDefinitionFromObject(settlement));
        }

        return settlements;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public String getMD5Hash() {
        return md5Hash;
    }
}
