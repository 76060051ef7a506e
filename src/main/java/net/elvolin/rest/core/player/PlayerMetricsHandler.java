/*
 * Serves one player's metrics at net/elvolin/player/{player}/metrics. GET cuts the name out of the
 * context, looks up the character and returns its metrics manager's JSON. An unknown name gets the
 * base GET error.
 */
package net.elvolin.rest.core.player;

import javax.servlet.http.HttpServletRequest;

import net.elvolin.rest.core.RESTHandler;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONObject;

public class PlayerMetricsHandler extends RESTHandler {
	
	public PlayerMetricsHandler() {}
	
	@Override
	public String getName() {
		return "Player Metrics";
	}
	
	@Override
	public String getDescription() {
		return "Returns the player's metrics data.";
	}
	
	@Override
	public String getContext() {
		return "net/elvolin/player/{player}/metrics";
	}
	
	@Override
	public boolean handles(String context) {
		if(context.startsWith("net/elvolin/player/") && context.endsWith("/metrics")) {
			return true;
		}
		
		return false;
	}
	
	@Override
	protected JSONObject handleGet(String context,HttpServletRequest httpRequest) {
		// The player name sits between the prefix and the "/metrics" suffix.
		String playerName = context.substring(19,context.length()-8);
		
		PlayerCharacter pc;
		
		// For "net/elvolin/player/bo/metrics" (length 29), cutting the 19-character prefix and the
		// 8-character suffix leaves substring(19, 21) = "bo".
		if((pc = State.instance().findCharacter(playerName)) != null) {
			return pc.getMetricsManager().getMetrics();
		}
		
		// The base class returns the "GET is unsupported" error for a name that matches no
		// character.
		return super.handleGet(context, httpRequest);
	}
}
