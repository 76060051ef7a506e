/*
 * Holds the shared data of an achievement definition, all read from JSON: id, name, category,
 * requirement text, icon id, points, free-form props and a list of award actions. Subclasses
 * supply the checks for a metric change and for already-met conditions, and name the metrics they
 * observe. Two achievements are equal when their ids match, and an achievement also equals a
 * String that holds its id. Its JSON form stores the class name under the achievement key, which
 * AchievementDefinitions reads to recreate the subclass.
 */
package net.elvolin.state.achievement;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.achievement.award.BaseAchievementAward;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Base class for achievement definitions with metric-driven unlock conditions.
 */
public abstract class BaseAchievement implements JSONObjectSerializable, ToBinary {

    private String  id;
    private String  name;
    private String  category;
    private String  requirement;

    private String  iconId;

    /**
     * Subclass-specific settings; this is an empty object when the JSON has none.
     */
    private JSONObject props;

    private int     points;

    private List<BaseAchievementAward> awards;

    /**
     * Any exception while reading is rethrown as an IllegalArgumentException.
     */
    public BaseAchievement(JSONObject jsonData) {

        // Because reading failures are rethrown, no instance is returned for bad data such as a
        // missing required key.
        try {

            this.fromJSONObject(jsonData);
        } catch(Exception ex) {

            throw new IllegalArgumentException(ex);

        }
    }

    public abstract boolean satisfiesConditions(String metric, Object previousValue, Object value, PlayerCharacter player);

    public abstract boolean satisfiesExistingConditions(PlayerCharacter player);

    public abstract Collection<String> getMetricsObserved();

    public String getId() {

        return this.id;
    }

    public String getName() {

        return this.name;
    }

    public String getRequirement() {

        return this.requirement;
    }

    public String getCategory() {

        return this.category;
    }

    public int getPoints() {

        return this.points;
    }

    public String getIconId() {

        return this.iconId;
    }

    public JSONObject getProps() {

        return this.props;
    }

    public List<BaseAchievementAward> getAwards() {

        return this.awards;
    }

    @Override
    public boolean equals(Object o) {

        if(o instanceof BaseAchievement) {

            // Calls the BaseAchievement overload below, which compares ids.
            return this.equals((BaseAchievement)o);
        } else if(o instanceof String) {

            // For example, an achievement with id x equals the String x.
            return this.getId().equals((String)o);
        }

        return false;
    }

    public boolean equals(BaseAchievement baseAchievement) {

        return this.getId().equals(baseAchievement.getId());
    }

    @Override
    public JSONObject toJSONObject() {

        JSONObject jsonData = new JSONObject();

        jsonData.put("achievement", this.getClass().getCanonicalName());
        jsonData.put("id", this.getId());
        jsonData.put("iconId", this.getIconId());
        jsonData.put("name", this.getName());
        jsonData.put("category", this.getCategory());
        jsonData.put("requirement", this.getRequirement());
        jsonData.put("points", this.getPoints());

        jsonData.put("props", this.getProps());

        // The awards key is written only when there is at least one award. Reading treats a
        // missing awards key as an empty list.
        if(this.awards.size() > 0) {

            JSONArray awardsData = new JSONArray();

            jsonData.put("awards", awardsData);

            for(BaseAchievementAward award : this.awards) {

                awardsData.put(award.toJSONObject());
            }
        }

        return jsonData;
    }

    @Override
    public void fromJSONObject(JSONObject jsonData) {

        // props is optional, while the six fields below are required and throw when missing.
        if(jsonData.has("props")) {

            this.props = jsonData.getJSONObject("props");
        } else {

            this.props = new JSONObject();
        }

        this.id          = jsonData.getString("id");
        this.name        = jsonData.getString("name");
        this.category    = jsonData.getString("category");
        this.requirement = jsonData.getString("requirement");
        this.iconId      = jsonData.getString("iconId");

        this.points      = jsonData.getInt("points");

        this.awards = new ArrayList<BaseAchievementAward>();

        JSONObject   awardDef   = null;
        JSONArray    awardsData = null;

        if(jsonData.has("awards")) {

            awardsData = jsonData.getJSONArray("awards");

            for(int y = 0; y < awardsData.length(); y++) {

                try {

                    awardDef = awardsData.getJSONObject(y);

                    // Each award entry names its class under impl and passes its args object to
                    // that class's public JSONObject constructor. An entry that fails for any
                    // reason is skipped.
                    this
                    .awards
                    .add(
                        (BaseAchievementAward)(BaseAchievement.class.getClassLoader().loadClass(awardDef.getString("impl"))).getConstructor(JSONObject.class).newInstance(awardDef.getJSONObject("args"))
                    );
                } catch(Exception ex) {


                }
            }
        }
    }

    @Override
    public byte[] toBytes() {

        EnhancedDataOutputStream ds = null;

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            ds = new EnhancedDataOutputStream(baos);

            // Binary layout, in order: class name, id, icon id, name, category, requirement,
            // points as a short, the award count through write(int), then each award's bytes.
            // Props are not included.
            ds.writeUTF(
                this.getClass().getCanonicalName()
            );
            ds.writeUTF(this.getId());
            ds.writeUTF(this.getIconId());
            ds.writeUTF(this.getName());
            ds.writeUTF(this.getCategory());
            ds.writeUTF(this.getRequirement());
            ds.writeShort(this.getPoints());

            ds.write(
                this.getAwards().size()
            );

            for(BaseAchievementAward award : this.getAwards()) {

                ds.write(
                    award.toBytes()
                );
            }

            return baos.toByteArray();
        } catch(Exception ex) {


        } finally {

            try {

                ds.close();
            } catch(Exception ex) {


            }
        }

        // Null is returned when writing fails.
        return null;
    }
}
