/*
 * Builds the set of codices keyed by id in three passes: the JSON object's own "codices" array,
 * then codices from each server mod, then codices from each world mod. A later put with the same
 * id replaces the earlier one, so world mods override server mods, which override the base JSON.
 * Loading needs the server mod cache and the current world's mod cache to be ready. toJSONObject
 * writes out the merged result, including codices that came from mods.
 */
package net.elvolin.state.compendium;

import java.util.HashMap;
import java.util.Map;

import net.elvolin.Server;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.server.mod.ServerMod;
import net.elvolin.state.State;
import net.elvolin.state.mod.Mod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Compendium implements JSONObjectSerializable {
  private Logger logger = LoggerFactory.getLogger(Compendium.class);
  
  /**
   * Maps id to Codex. It is replaced with a fresh map on every fromJSONObject call.
   */
  private Map codices;
  
  private String name;
  private String description;
  
  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  
  public Codex getCodex(String id) {
    return (Codex) codices.get(id);
  }
  
  /**
   * Returns the live key set, whose iteration order follows the HashMap and is unspecified.
   */
  public Iterable listCodexIds() {
    return codices.keySet();
  }
  
  @Override
  public void fromJSONObject(JSONObject obj) {
    // Assigned before anything else is read, so the map exists even when a later read throws.
    codices = new HashMap();
    
    name = obj.getString("name");
    description = obj.getString("description");

    // The base "codices" array is optional. Without it, only mod-supplied codices are loaded.
    if(obj.has("codices")) {
      for(int i = 0;i<obj.getJSONArray("codices").length();i++) {
        Codex c = new Codex(obj.getJSONArray("codices").getJSONObject(i));
        
        codices.put(c.getId(),c);
      }
    }
    
    // Server mods are merged before world mods, so a world mod codex with the same id wins.
    for(ServerMod sMod : Server.getServerModCache().listServerMods()) {
      ServerMod mod = null;
      
      if((mod = sMod) != null) {
        for(Codex c : mod.listCodices()) {
          try {
            codices.put(c.getId(), c);
          }
          catch(Exception e) {
            try {
              // Failures are logged with the codex id and mod name, and that codex is skipped.
              logger.error(new StringBuilder().append("Error loading codex: ").append(c.getId()).append(" for server mod: ").append(mod.getName()).toString(),e);
            }
            catch(Exception ee) {}
          }
        }
      }
    }
    
    for(Mod sMod : State.instance().getWorld().getModCache().listMods()) {
      Mod mod = null;
      
      if((mod = sMod) != null) {
        for(Codex c : (Iterable<Codex>) mod.listCodices()) {
          try {
            codices.put(c.getId(), c);
          }
          catch(Exception e) {
            try {
              logger.error(new StringBuilder().append("Error loading codex: ").append(c.getId()).append(" for mod: ").append(mod.getName()).toString(),e);
            }
            catch(Exception ee) {}
          }
        }
      }
    }
    
  }

  @Override
  public JSONObject toJSONObject() {
    JSONObject rval = new JSONObject();
    JSONArray codices = new JSONArray();
    
    rval.put("name", getName());
    rval.put("description", getDescription());
    rval.put("codices", codices);
    
    // Output order follows map iteration, not name order.
    for(String id : (Iterable<String>) listCodexIds()) {
      codices.put(getCodex(id).toJSONObject());
    }
    
    return rval;
  }
  
  public Compendium(JSONObject obj) {
    try {
      // Exceptions are swallowed. For example, a missing "description" aborts loading before any
      // mod codices are merged.
      fromJSONObject(obj);
    }
    catch(Exception e) {
      
    }
  }
}
