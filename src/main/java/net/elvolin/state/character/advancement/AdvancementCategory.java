package net.elvolin.state.character.advancement;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named group of advancements, as defined in etc/advancementCategories.json or by a mod. The
 * definition is kept as given and sent to clients unchanged.
 */
public class AdvancementCategory implements JSONObjectSerializable {

    private String     id;
    private JSONObject definition;

    /**
     * A JSONException, such as a missing "id", is ignored and leaves both id and definition null.
     */
    public AdvancementCategory(JSONObject jsonData) {

        try {

            this.fromJSONObject(jsonData);
        } catch(JSONException ex) {


        }
    }

    public String getId() {

        return this.id;
    }

    @Override
    public void fromJSONObject(JSONObject jsonData) {

        this.id         = jsonData.getString("id");
        // Kept by reference, not copied, so later changes the caller makes to this object show up
        // in the definition.
        this.definition = jsonData;
    }

    @Override
    public JSONObject toJSONObject() {

        // A copy, so callers cannot change the stored definition.
        return new JSONObject(this.definition.toString());
    }
}
