/*
 * Builds a map of achievement categories keyed by id from a JSON array. It then adds the
 * categories that each loaded mod lists and stores an MD5 hash of the resulting JSON. Lookups,
 * size and the values view all read that one map.
 */
package net.elvolin.state.achievement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.state.State;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Collection of achievement categories, including those contributed by mods.
 */
public class AchievementCategories implements Hashable, JSONArraySerializable {

    private Logger logger = LoggerFactory.getLogger(AchievementCategories.class);

    private Map<String,AchievementCategory> categoriesById;
    private String                          md5Hash;

    /**
     * A JSONException during loading is caught, and any entries added before it are kept.
     */
    public AchievementCategories(JSONArray jsonData) {

        try {

            this.fromJSONArray(jsonData);
        } catch(JSONException ex) {


        }
    }

    public AchievementCategory getAchievementCategory(String id) {

        return this.categoriesById.get(id);
    }

    public int size() {

        return this.categoriesById.size();
    }

    public final Collection<AchievementCategory> list() {

        return this.categoriesById.values();
    }

    @Override
    public void fromJSONArray(JSONArray jsonData) {

        // Counts the category ids listed by mods, including ones that replace an existing id.
        int z = 0;

        this.categoriesById  = new HashMap<String,AchievementCategory>();

        for(int x = 0; x < jsonData.length(); x++) {

            // Entries are put in array order, so a later entry with a repeated id replaces the
            // earlier one.
            this.categoriesById.put(
                jsonData
                .getJSONObject(x)
                .getString("id"),
                new AchievementCategory(
                    jsonData
                    .getJSONObject(x)
                )
            );
        }

        Mod   currentMod = null;
        
        // Mod categories are put after the file's, so a mod id equal to a file id wins. For
        // example, with file ids A and B and one mod listing B and C, the map holds A, the mod's
        // B, and C, and the log reads 3 entries (2 from mods).
        for(Mod mod : State.instance().getWorld().getModCache().listMods()) {

            if((currentMod = mod) != null) {

                for(String id : currentMod.listAchievementCategoryIds()) {

                    z++;

                    this.categoriesById.put(id, currentMod.getAchievementCategory(id));
                }
            }
        }

        // The hash covers the JSON array built from the map's current values.
        this.md5Hash = FileUtils.genMD5Hash(this.toJSONArray());

        this.logger.info(
            "AchievementCategories initialized with {} entries ({} from mods).",
            this.categoriesById.size(),
            z
        );
    }

    @Override
    public JSONArray toJSONArray() {

        JSONArray jsonData = new JSONArray();

        for(AchievementCategory achievementCategory : this.categoriesById.values()) {

            jsonData.put(achievementCategory.toJSONObject());
        }

        return jsonData;
    }

    @Override
    public String getMD5Hash() {

        return this.md5Hash;
    }
}
