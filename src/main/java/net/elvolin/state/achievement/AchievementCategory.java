/*
 * Holds an achievement category's id, name and two descriptions read from JSON. It also keeps a
 * sorted set of achievement ids that only addAchievementId fills. Its JSON form adds that id list
 * and a total count.
 */
package net.elvolin.state.achievement;

import java.util.Set;
import java.util.TreeSet;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Groups achievements into named categories.
 */
public class AchievementCategory implements JSONObjectSerializable {

    private String id;
    private String name;
    private String shortDesc;
    private String longDesc;

    /**
     * A TreeSet keeps the ids sorted and unique.
     */
    private Set<String> achievementIds = new TreeSet<String>();

    /**
     * A JSONException from a missing key is caught, leaving unset the fields after that key.
     */
    public AchievementCategory(JSONObject jsonData) {

        try {

            this.fromJSONObject(jsonData);
        } catch(JSONException ex) {


        }
    }

    public String getId() {

        return this.id;
    }

    public void setId(String id) {

        this.id = id;
    }

    public String getName() {

        return this.name;
    }

    public String getShortDesc() {

        return this.shortDesc;
    }

    public void setShortDesc(String shortDesc) {

        this.shortDesc = shortDesc;
    }

    public String getLongDesc() {

        return this.longDesc;
    }

    public void setLongDesc(String longDesc) {

        this.longDesc = longDesc;
    }

    public final Iterable<String> getAchievementIds() {

        // Returns the set itself, iterated in sorted order.
        return this.achievementIds;
    }

    public void addAchievementId(String achievementId) {

        this.achievementIds.add(achievementId);
    }

    public int getTotal() {

        return this.achievementIds.size();
    }

    @Override
    public void fromJSONObject(JSONObject jsonData) {

        // All four keys are required strings; getString throws a JSONException when one is
        // missing.
        this.id        = jsonData.getString("id");
        this.name      = jsonData.getString("name");
        this.shortDesc = jsonData.getString("shortDesc");
        this.longDesc  = jsonData.getString("longDesc");

        // The id set is reset here and never read from JSON, so loading discards any ids added
        // earlier.
        this.achievementIds = new TreeSet<String>();
    }

    @Override
    public JSONObject toJSONObject() {

        JSONObject jsonData = new JSONObject();

        jsonData.put("id",        this.id);
        jsonData.put("name",      this.name);
        jsonData.put("shortDesc", this.shortDesc);
        jsonData.put("longDesc",  this.longDesc);

        jsonData.put("achievementIds", new JSONArray());

        // For example, adding b, a and a gives achievementIds [a, b] and a total of 2.
        jsonData.put("total", this.achievementIds.size());

        for(String achievementId : this.achievementIds) {

            jsonData
            .getJSONArray("achievementIds")
            .put(achievementId);
        }

        return jsonData;
    }
}
