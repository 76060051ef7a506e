/*
 * Base for codex-specific REST handlers. init turns the codex id into a context path. handles
 * matches a request context either exactly or, after setStartsWith(true), by prefix. init must run
 * first, because a null context makes the prefix check throw and the exact check fail.
 */
package net.elvolin.state.compendium.rest;

import net.elvolin.rest.core.RESTHandler;

public abstract class BaseCodexRESTHandler extends RESTHandler {
  private String context;
  
  /**
   * Defaults to false, so only the exact context matches.
   */
  private boolean startsWith;
  
  {
    startsWith = false;
  }
  
  /**
   * Dots in the id become path separators, e.g. id "a.b" gives
   * "net/elvolin/state/compendium/codex/a/b".
   */
  public void init(String cId) {
    this.context = new StringBuilder().append("net/elvolin/state/compendium/codex/").append(cId.replace(".", "/")).toString();
  }
  
  public void setStartsWith(boolean sw) {
    startsWith = sw;
  }
  
  @Override
  public String getContext() {
    return context;
  }

  @Override
  public boolean handles(String context) {
    if(startsWith) {
      // For example, with context ".../codex/a/b", the request ".../codex/a/b/items" matches here.
      return context.startsWith(getContext());
    }
    else {
      return context.equals(getContext());
    }
  }
}
