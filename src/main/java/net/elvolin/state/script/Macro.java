/*
 * Holds one named script with an icon and a server or client mode, and converts it to and from a
 * JSON object with the keys id, name, icon, script and mode.
 */
package net.elvolin.state.script;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Macro implements JSONObjectSerializable {
    /**
     * These are the values for mode; setMode accepts any int, so other values pass through
     * unchecked.
     */
    public static final int MODE_SERVER = 0;
    public static final int MODE_CLIENT = 1;

    private String id;
    private String name;
    private String icon;
    private String script;

    private int mode;

    public Macro(String id, String name, String icon, String script, int mode) {
        setId(id);
        setName(name);
        setIcon(icon);
        setScript(script);
        setMode(mode);
    }

    /**
     * A missing or mistyped key throws JSONException, which is swallowed here. Fields read before
     * that key keep their values, and the rest stay null or 0.
     */
    public Macro(JSONObject eObj) {
        try {
            fromJSONObject(eObj);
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void fromJSONObject(JSONObject mObj) {
        setId(mObj.getString("id"));
        setName(mObj.getString("name"));
        setIcon(mObj.getString("icon"));
        setScript(mObj.getString("script"));
        setMode(mObj.getInt("mode"));
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject mObj = new JSONObject();

        mObj.put("id", getId());
        mObj.put("name", getName());
        mObj.put("icon", getIcon());
        mObj.put("script", getScript());
        mObj.put("mode", getMode());

        return mObj;
    }
}
