/*
 * Holds seven strings describing a crafting discipline: id, name, full name, short and long
 * descriptions, icon and purveyor. They are read from JSON keys of the same names and written back
 * to them, so toJSONObject output can be read again by fromJSONObject. Setters let the values
 * change after loading.
 */
package net.elvolin.state.crafting;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an instance of a Crafting Discipline type.
 */
public class CraftingDiscipline implements JSONObjectSerializable {
  private String id;
  private String name;
  private String fullName;
  private String shortDesc;
  private String longDesc;
  private String icon;
  private String purveyor;

  public String getPurveyor() {
    return purveyor;
  }

  public void setPurveyor(String purveyor) {
    this.purveyor = purveyor;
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

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public String getShortDesc() {
    return shortDesc;
  }

  public void setShortDesc(String shortDesc) {
    this.shortDesc = shortDesc;
  }

  public String getLongDesc() {
    return longDesc;
  }

  public void setLongDesc(String longDesc) {
    this.longDesc = longDesc;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  @Override
  public void fromJSONObject(JSONObject json) {
    // Each getString throws JSONException on a missing key, and fields are read in order. Fields
    // before the missing key keep their values, and those after stay null.
    id = json.getString("id");
    name = json.getString("name");
    fullName = json.getString("fullName");
    shortDesc = json.getString("shortDesc");
    longDesc = json.getString("longDesc");
    icon = json.getString("icon");
    purveyor = json.getString("purveyor");
  }

  @Override
  public JSONObject toJSONObject() {
    JSONObject rval = new JSONObject();

    // JSONObject.put with a null value removes the key. A null field is therefore absent from the
    // output, and reading that output back would throw.
    rval.put("id", id);
    rval.put("name", name);
    rval.put("fullName", fullName);
    rval.put("shortDesc",shortDesc);
    rval.put("longDesc",longDesc);
    rval.put("icon",icon);
    rval.put("purveyor",purveyor);
    
    return rval;
  }

  public CraftingDiscipline(JSONObject json) {
    try {
      // Only JSONException is swallowed. For example, a missing "longDesc" leaves id, name,
      // fullName and shortDesc set, and longDesc, icon and purveyor null.
      fromJSONObject(json);
    } catch (JSONException e) {
    }
  }
}
