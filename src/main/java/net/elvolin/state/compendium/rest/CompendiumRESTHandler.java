/*
 * Serves GET at exactly "net/elvolin/state/compendium". It returns the current world compendium's
 * name, its description and a codex list sorted by name. Each entry carries the ui class name and,
 * when the codex handler loaded, that handler's context, so a client can address it. Unlike
 * Codex.toJSONObject, entries are flat and carry no rest class name.
 */
package net.elvolin.state.compendium.rest;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import net.elvolin.rest.core.RESTHandler;
import net.elvolin.state.State;
import net.elvolin.state.compendium.Codex;
import net.elvolin.state.compendium.Compendium;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompendiumRESTHandler extends RESTHandler {
  
  @Override
  public String getName() {
    return "Compendium Lugus";
  }

  @Override
  public String getDescription() {
    return "Provides Information about the Compendium Lugus and its collected codices.";
  }
  
  @Override
  public String getContext() {
    return "net/elvolin/state/compendium";
  }

  @Override
  public boolean handles(String context) {
    return context.equals(getContext());
  }
  
  @Override
  protected JSONObject handleGet(String route, HttpServletRequest request) {
    Compendium compendium = State.instance().getWorld().getCompendium();
    // Sorted through Codex.compareTo by name. Codices sharing a name keep only the first added,
    // and a null name throws.
    SortedSet<Codex>codices = new TreeSet();
    
    JSONObject rval = new JSONObject();
    JSONArray data = new JSONArray();
    
    for(String cId : (Iterable<String>) compendium.listCodexIds()) {
      codices.add(compendium.getCodex(cId));
    }
    
    // The array is attached before it is filled. JSONArray holds it by reference, so entries added
    // below still appear.
    rval.put("codices", data);
    rval.put("name", compendium.getName());
    rval.put("description", compendium.getDescription());
    
    for(Codex c : codices) {
      JSONObject codex = new JSONObject();
      
      codex.put("id",c.getId());
      codex.put("icon",c.getIcon());
      codex.put("name",c.getName());
      codex.put("description",c.getDescription());
      codex.put("ui",c.getUiClass());
      
      // Codices whose handler failed to load have no "restHandlerContext" key.
      if(c.getRestHandler() != null) {
        codex.put("restHandlerContext",c.getRestHandler().getContext());
      }
      
      data.put(codex);
    }
    
    return rval;
  }
}
