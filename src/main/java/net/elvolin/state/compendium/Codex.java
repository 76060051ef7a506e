/*
 * Describes one compendium entry read from a JSON object: id, icon, name and description, plus the
 * ui and rest class names taken from a nested "implementation" object. After reading, it loads the
 * rest class by name, creates it reflectively and initialises it with the id. toJSONObject writes
 * the same shape back, but not the handler instance. Instances sort by name.
 */
package net.elvolin.state.compendium;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.compendium.rest.BaseCodexRESTHandler;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Codex implements Comparable, JSONObjectSerializable {
  private Logger logger = LoggerFactory.getLogger(Codex.class);
  
  private String id;
  private String icon;
  private String name;
  private String description;
  
  private String uiClass;
  private String restHandlerClass;
  
  
  private BaseCodexRESTHandler restHandler;
  
  /**
   * Orders by name only, so a null name throws NullPointerException. In a TreeSet, two codices
   * with equal names count as one entry.
   */
  public int compareTo(Codex c) {
    return getName().compareTo(c.getName());
  }
  
  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException when given anything other than a Codex.
    return compareTo((Codex) o);
  }
  
  public String getId() {
    return id;
  }

  public String getIcon() {
    return icon;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }
  
  public String getUiClass() {
    return uiClass;
  }

  public String getRestHandlerClass() {
    return restHandlerClass;
  }
  
  public BaseCodexRESTHandler getRestHandler() {
    return restHandler;
  }

  @Override
  public void fromJSONObject(JSONObject obj) {
    id = obj.getString("id");
    icon = obj.getString("icon");
    name = obj.getString("name");
    description = obj.getString("description");
    uiClass = obj.getJSONObject("implementation").getString("ui");
    restHandlerClass = obj.getJSONObject("implementation").getString("rest");
    
    try {
      // Resolved through this class's own class loader, and newInstance needs a public no-argument
      // constructor.
      Class c = Codex.class.getClassLoader().loadClass(restHandlerClass);
      
      restHandler = (BaseCodexRESTHandler) c.newInstance();
      
      // If init throws, restHandler has already been assigned, so it stays non-null but
      // uninitialised.
      restHandler.init(id);
    }
    catch(Exception e) {
      // Any failure (class not found, wrong type, init error) is only logged, and the codex keeps
      // working without a handler.
      logger.error("Error loading Codex REST Handler {} for Codex {}.",restHandlerClass,id);
    }
  }

  @Override
  public JSONObject toJSONObject() {
    JSONObject rval = new JSONObject();
    JSONObject implementation = new JSONObject();

    rval.put("id", getId());
    rval.put("icon", getIcon());
    rval.put("name", getName());
    rval.put("description", getDescription());
    rval.put("implementation", implementation);
    
    implementation.put("ui", uiClass);
    implementation.put("rest", restHandlerClass);
    
    return rval;
  }
  
  public Codex(JSONObject obj) {
    try {
      // Exceptions are swallowed, so a missing key stops the reads after it. For example, a
      // missing "icon" leaves id set but icon, name and the rest null.
      fromJSONObject(obj);
    }
    catch(Exception e) {
      
    }
  }
}
