/*
 * Builds a map of crafting disciplines keyed by id from a JSON array. It then overlays the
 * disciplines from each mod in the world generator's mod cache, where a mod entry replaces an
 * array entry with the same id. After merging, it stores an MD5 hash of the merged array's
 * serialisation, which getMD5Hash returns. The hash reflects the map as it was at load time.
 */
package net.elvolin.state.crafting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache that stores all instances of CraftingDisciplines.
 */
public class CraftingDisciplines implements Hashable, JSONArraySerializable {
  private Logger logger = LoggerFactory.getLogger(CraftingDisciplines.class);

  /**
   * Null until fromJSONArray has run.
   */
  private Map disciplines;
  private String md5Hash;

  public CraftingDiscipline getCraftingDiscipline(String id) {
    return (CraftingDiscipline) disciplines.get(id);
  }

  public int size() {
    return disciplines.size();
  }

  /**
   * Returns the live values view, so later changes to the map show through it.
   */
  final public Collection list() {
    return disciplines.values();
  }

  @Override
  public void fromJSONArray(JSONArray json) {
    int i = 0;
    // Counts mod entries including overrides. For example, 3 array entries plus 2 mod ids, one of
    // them overriding, give size 4 with c 2.
    int c = 0;

    disciplines = new HashMap();

    for (i = 0; i < json.length(); i++) {
      // The key is read from "id" on its own, so a missing id throws before the discipline is
      // built. The constructor swallows that, leaving a partial map and no hash.
      disciplines.put(json.getJSONObject(i).getString("id"),
          new CraftingDiscipline(json.getJSONObject(i)));
    }
    
    for (Mod m : WorldGenerator.getModCache().listMods()) {
      if (m != null) {
        for (String id : (Iterable<String>) m.listCraftingDisciplineIds()) {
          c++;
          
          disciplines.put(id, m.getCraftingDiscipline(id));
        }
      }
    }

    // Hashes toJSONArray output, whose order follows HashMap iteration.
    md5Hash = FileUtils.genMD5Hash(toJSONArray());

    logger.info("CraftingDisciplines initialized with {} entries ({} from mods).", disciplines.size(), c);
  }

  @Override
  public JSONArray toJSONArray() {
    JSONArray rval = new JSONArray();

    for (Object cd : disciplines.values()) {
      rval.put(((CraftingDiscipline) cd).toJSONObject());
    }

    return rval;
  }

  @Override
  public String getMD5Hash() {
    return md5Hash;
  }

  public CraftingDisciplines(JSONArray json) {
    try {
      fromJSONArray(json);
    } catch (JSONException e) {
    }
  }
}
