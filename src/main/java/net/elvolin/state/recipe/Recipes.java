/*
 * Holds crafting recipes keyed by recipe id, loaded from a JSON array plus any ids that loaded
 * mods add, and answers lookups by ingredients and craft type, by result item and by ingredient
 * use. The same map feeds JSON and binary output, and the MD5 of the binary form is cached until
 * setRecipe marks it stale.
 */
package net.elvolin.state.recipe;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Recipes implements Hashable, JSONArraySerializable, ToBinary {
    private Logger logger = LoggerFactory.getLogger(Recipes.class);

    /**
     * Replaced by a new ConcurrentHashMap on each fromJSONArray call; that map type rejects null
     * keys and null values on put.
     */
    private Map recipesById;

    private String md5Hash;

    /**
     * Starts true so that the first getMD5Hash call computes the hash.
     */
    private boolean hashStale = true;

    /**
     * Parse errors are logged, not thrown; because fromJSONArray creates the map first, recipes
     * read before a bad entry stay loaded.
     */
    public Recipes(JSONArray recipes) {
        try {
            fromJSONArray(recipes);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void setRecipe(Recipe r) {
        recipesById.put(r.getRecipeId(), r);

        hashStale = true;
    }

    /**
     * Returns the first recipe whose matches(items, hr) accepts the items and whose craft type
     * equals craftType, or null if none does. The scan follows the map's value order, which is not
     * defined.
     */
    public final Recipe getRecipe(ItemInstance[] items, String craftType, int hr) {
        Recipe rc = null;

        for (Iterator iter = listRecipes().iterator();
                    iter.hasNext();) {
            Recipe lrc = (Recipe) iter.next();

            if (lrc.matches(items, hr) && lrc.getCraftType().equals(craftType)) {
                rc = lrc;

                break;
            }
        }

        return rc;
    }

    public final RecipeItem getRecipeResult(ItemInstance[] items, String craftType, int hr) {
        Recipe r = getRecipe(items, craftType, hr);

        return ((r != null)?r.getResult():null);

    }

    public Recipe getRecipe(String recipeId) {
        return (Recipe) recipesById.get(recipeId);
    }

    /**
     * Returns a live view of the map values, so later setRecipe calls show through it.
     */
    public final Collection listRecipes() {
        return recipesById.values();
    }

    public boolean isItemMadeFromRecipe(Item item) {
        for (Iterator recipeIter = recipesById.values().iterator();
             recipeIter.hasNext();) {
            Recipe r = (Recipe) recipeIter.next();

            if (item.getItemId().equals(r.getResult().getItemId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first recipe whose result has the item's id, or null. If several recipes make
     * the same item, which one comes back follows the map's undefined order.
     */
    public Recipe recipeForItem(Item item) {
        for (Iterator recipeIter = recipesById.values().iterator();
             recipeIter.hasNext();) {
            Recipe r = (Recipe) recipeIter.next();

            if (item.getItemId().equals(r.getResult().getItemId())) {
                return r;
            }
        }

        return null;
    }

    /**
     * Null ingredient slots are skipped, and the first id match in any recipe returns true.
     */
    public boolean isItemUsedInRecipe(Item item) {
        for (Iterator recipeIter = recipesById.values().iterator();
             recipeIter.hasNext();) {
            Recipe r = (Recipe) recipeIter.next();

            for (Iterator riIter = r.listRecipe().iterator();
                 riIter.hasNext();) {
                RecipeItem ri = (RecipeItem) riIter.next();

                if (ri != null && item.getItemId().equals(ri.getItemId())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void fromJSONArray(JSONArray recipes) {
        int etype = 0;

        recipesById = new ConcurrentHashMap();

        for (int rx = 0; rx < recipes.length(); rx++) {
            // Goes through setRecipe, so a later entry with the same id replaces an earlier one.
            setRecipe(new Recipe(recipes.getJSONObject(rx)));
        }

        for (Mod mod : WorldGenerator.getModCache().listMods()) {
            if (mod != null) {
                for (String recipeId : mod.listRecipeIds()) {
                    // Mods only fill ids that are still missing, so base recipes win over mod
                    // recipes, and among mods the first to list an id wins.
                    if (!recipesById.containsKey(recipeId)) {
                        etype++;

                        recipesById.put(recipeId, mod.getRecipe(recipeId));
                    }
                }
            }
        }

        logger.info("Recipes initialized with {} entries ({} from mods).",recipesById.size(),etype);
    }

    @Override
    public JSONArray toJSONArray() {
        JSONArray recipes = new JSONArray();

        for (Iterator iter = listRecipes().iterator();
                     iter.hasNext();) {
            Recipe r = (Recipe) iter.next();

            recipes.put(r.toJSONObject());
        }

        return recipes;
    }

    /**
     * Writes the recipe count as a short, then each recipe's bytes back to back; returns null if
     * any step throws.
     */
    @Override
    public byte[] toBytes() {
        EnhancedDataOutputStream daos = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            daos = new EnhancedDataOutputStream(baos);

            Collection<Recipe> recipes = listRecipes();

            daos.writeShort(recipes.size());

            for (Recipe recipe : (Collection<Recipe>) listRecipes()) {
                daos.write(recipe.toBytes());
            }

            return baos.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                daos.close();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Recomputes only when the hash is stale; otherwise the cached string is returned.
     */
    @Override
    public String getMD5Hash() {
        if (hashStale) {
            md5Hash = FileUtils.genMD5Hash(toBytes());

            hashStale = false;
        }

        return md5Hash;
    }
}
