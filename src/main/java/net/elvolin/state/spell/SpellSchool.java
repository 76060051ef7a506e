/*
 * Holds one spell school's id, name, description and icon id, read from and written to a JSON
 * object; the icon id is stored under the key "icon".
 */
package net.elvolin.state.spell;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SpellSchool implements JSONObjectSerializable {
    private String id;
    private String name;
    private String description;
    private String iconId;

    /**
     * A JSONException from a missing key is swallowed, leaving that field and every field read
     * after it null.
     */
    public SpellSchool(JSONObject sObj) {
        try {
            fromJSONObject(sObj);
        } catch (JSONException e) {
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    @Override
    public void fromJSONObject(JSONObject sObj) {
        setId(sObj.getString("id"));
        setName(sObj.getString("name"));
        setDescription(sObj.getString("description"));
        setIconId(sObj.getString("icon"));
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject sObj = new JSONObject();

        sObj.put("id", getId());
        sObj.put("name", getName());
        sObj.put("description", getDescription());
        sObj.put("icon", getIconId());

        return sObj;
    }
}
