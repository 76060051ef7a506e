/*
 * Keeps the advancement definitions in a LinkedHashMap keyed by "id", so lookups by id are direct
 * and listing or writing them keeps file order. The constructor fills the map through
 * fromJSONArray, which also stores an MD5 hash of the array rebuilt from that map; getMD5Hash
 * returns the hash from the last load.
 */
package net.elvolin.state.character.advancement;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The advancement definitions of the world (etc/advancements.json), kept as JSON objects by
 * their "id". An advancement may name another one as its "prerequisite".
 */
public class Advancements implements Hashable, JSONArraySerializable {

    private Logger logger = LoggerFactory.getLogger(Advancements.class);

    private Map<String,JSONObject> advancementsById;
    private String                 md5Hash;

    public Advancements(JSONArray jsonData) {

        try {

            this.fromJSONArray(jsonData);
        } catch(JSONException ex) {


        }
    }

    /**
     * Null for an unknown id.
     */
    public JSONObject getAdvancement(String id) {

        return this.advancementsById.get(id);
    }

    public int size() {

        return this.advancementsById.size();
    }

    /**
     * The advancement ids, in file order.
     */
    public final Collection<String> list() {

        // The key view belongs to the current map; a later fromJSONArray builds a new map, so a
        // view taken earlier keeps the old ids.
        return this.advancementsById.keySet();
    }

    @Override
    public void fromJSONArray(JSONArray jsonData) {

        // A new map on each call replaces all earlier contents rather than merging with them.
        this.advancementsById = new LinkedHashMap<String,JSONObject>();

        for(int x = 0; x < jsonData.length(); x++) {

            // A repeated id keeps its first position but the later object; ids A, B, A give order
            // A, B with the second A.
            this.advancementsById.put(
                jsonData
                .getJSONObject(x)
                .getString("id"),
                jsonData
                .getJSONObject(x)
            );
        }

        // The hash covers the deduplicated map contents in map order, not the raw input, and is
        // taken only once the map is complete.
        this.md5Hash = FileUtils.genMD5Hash(this.toJSONArray());

        this.logger.info(
            "Advancements initialized with {} entries.",
            this.advancementsById.size()
        );
    }

    @Override
    public JSONArray toJSONArray() {

        JSONArray jsonData = new JSONArray();

        for(JSONObject advancement : this.advancementsById.values()) {

            jsonData.put(advancement);
        }

        return jsonData;
    }

    @Override
    public String getMD5Hash() {

        return this.md5Hash;
    }
}
