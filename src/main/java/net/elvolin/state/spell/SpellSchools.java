/*
 * Keeps the spell schools from a JSON array, plus any school ids that mods add, in a map for
 * lookup by id and in a list of ids that fixes their order. listSpellSchools and toJSONArray both
 * walk the id list, so schools come out in load order: base entries first, then mod entries.
 * toString renders the JSON array text.
 */
package net.elvolin.state.spell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.elvolin.io.HashableToString;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.mod.Mod;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpellSchools extends HashableToString implements JSONArraySerializable {
    private Logger logger = LoggerFactory.getLogger(SpellSchools.class);

    private Map schoolsById;

    /**
     * Records the order in which ids were added; HashMap keeps no order, so this list is what
     * keeps output order stable.
     */
    private List schoolIds;

    public SpellSchools(JSONArray sArr) {
        schoolsById = new HashMap();

        schoolIds = new ArrayList();

        try {
            fromJSONArray(sArr);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
    }

    public final Collection listSpellSchools() {
        Collection lst = new ArrayList();

        for (Iterator iter = schoolIds.iterator(); iter.hasNext();) {
            String s = (String) iter.next();

            lst.add(schoolsById.get(s));
        }

        return lst;
    }

    public SpellSchool getSpellSchool(String sid) {
        return (SpellSchool) schoolsById.get(sid);
    }

    @Override
    public void fromJSONArray(JSONArray sArr) {
        int etype = 0;

        schoolsById = new HashMap();

        for (int six = 0; six < sArr.length(); six++) {
            // A later base entry with the same id replaces the earlier school in the map, but its
            // id is still added to the list a second time.
            schoolsById.put(sArr.getJSONObject(six).getString("id"), new SpellSchool(sArr.getJSONObject(six)));

            schoolIds.add(sArr.getJSONObject(six).getString("id"));
        }

        for (Mod mod : WorldGenerator.getModCache().listMods()) {
            if (mod != null) {
                for (String schoolId : mod.listSpellSchoolIds()) {
                    // Mod schools are added only for ids not yet known, so base schools take
                    // precedence, and among mods the first to list an id wins.
                    if (!schoolsById.containsKey(schoolId)) {
                        etype++;
                        schoolsById.put(schoolId, mod.getSpellSchool(schoolId));

                        schoolIds.add(schoolId);
                    }
                }
            }
        }

        logger.info("SpellSchools initialized with {} entries ({} from mods).",schoolsById.size(),etype);
    }

    @Override
    public JSONArray toJSONArray() {
        JSONArray sArr = new JSONArray();

        for (Iterator iter = schoolIds.iterator(); iter.hasNext();) {
            String s = (String) iter.next();

            sArr.put(((SpellSchool) schoolsById.get(s)).toJSONObject());
        }

        return sArr;
    }

    @Override
    public String toString() {
        // Falls back to "[]" if building the array throws.
        try {
            return toJSONArray().toString();
        } catch (Exception e) {
        }

        return "[]";
    }
}
