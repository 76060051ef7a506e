/*
 * Builds the advancement categories from a JSON array, keyed by each entry's "id", then merges in
 * the categories of each non-null mod in the world's mod cache. Loading needs State initialized
 * with a world, since it reads the mod cache. Once merged, the whole set is serialized again to
 * compute the MD5 hash.
 */
package net.elvolin.state.character.advancement;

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
 * Collection of advancement categories, including those contributed by mods.
 */
public class AdvancementCategories implements Hashable, JSONArraySerializable {

    private Logger logger = LoggerFactory.getLogger(AdvancementCategories.class);

    private Map<String,AdvancementCategory> categoriesById;
    private String                          md5Hash;

    public AdvancementCategories(JSONArray jsonData) {

        try {

            this.fromJSONArray(jsonData);
        } catch(JSONException ex) {


        }
    }

    public int size() {

        return this.categoriesById.size();
    }

    public final Collection<AdvancementCategory> list() {

        // A live view of the map's values, not a copy.
        return this.categoriesById.values();
    }

    @Override
    public void fromJSONArray(JSONArray jsonData) {

        // Counts every mod entry put, including ones that replace a category of the same id.
        int z = 0;

        this.categoriesById = new HashMap<String,AdvancementCategory>();

        for(int x = 0; x < jsonData.length(); x++) {

            this.categoriesById.put(
                jsonData
                .getJSONObject(x)
                .getString("id"),
                new AdvancementCategory(
                    jsonData
                    .getJSONObject(x)
                )
            );
        }

        for(Mod mod : State.instance().getWorld().getModCache().listMods()) {

            if(mod != null) {

                for(Object id : mod.listAdvancementCategoryIds()) {

                    z++;

                    // Mods are merged after the file entries, so a mod category with the same id
                    // replaces the file's, and a later mod replaces an earlier one.
                    this.categoriesById.put((String)id, mod.getAdvancementCategory((String)id));
                }
            }
        }

        // The hash is taken over the merged map, so it changes when a mod adds or replaces a
        // category.
        this.md5Hash = FileUtils.genMD5Hash(this.toJSONArray());

        this.logger.info(
            "AdvancementCategories initialized with {} entries ({} from mods).",
            this.categoriesById.size(),
            z
        );
    }

    @Override
    public JSONArray toJSONArray() {

        JSONArray jsonData = new JSONArray();

        for(AdvancementCategory advancementCategory : this.categoriesById.values()) {

            jsonData.put(advancementCategory.toJSONObject());
        }

        return jsonData;
    }

    @Override
    public String getMD5Hash() {

        return this.md5Hash;
    }
}
