/*
 * Serves one player's achievements at net/elvolin/player/{player}/achievements. GET cuts the name
 * out of the context and looks up the character. It returns the "achievements" object from that
 * character's stats JSON, or the base GET error when no character is found.
 */
package net.elvolin.rest.core.player;

import javax.servlet.http.HttpServletRequest;

import net.elvolin.rest.core.RESTHandler;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONObject;

public class PlayerAchievementsHandler extends RESTHandler {
	
	public PlayerAchievementsHandler() {}
	
	@Override
	public String getName() {
		return "Player Achievements";
	}
		
	@Override
	public String getDescription() {
		return "Returns the player's achievement data.";
	}
	
	@Override
	public String getContext() {
		return "net/elvolin/player/{player}/achievements";
	}
	
	@Override
	public boolean handles(String context) {
		// Only the prefix and the suffix are checked, so anything between them, slashes included,
		// is taken as the player name.
		if(context.startsWith("net/elvolin/player/") && context.endsWith("/achievements")) {
			return true;
		}
		
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.elvolin.rest.core.RESTHandler#handleGet(java.lang.String, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected JSONObject handleGet(String context,HttpServletRequest httpRequest) {
		// The player name sits between the prefix and the "/achievements" suffix.
		String playerName = context.substring(19,context.length()-13);
		
		PlayerCharacter pc;
		
		// For "net/elvolin/player/ann/achievements" (length 35), cutting the 19-character prefix
		// and the 13-character suffix leaves substring(19, 22) = "ann".
		if((pc = State.instance().findCharacter(playerName)) != null) {
			return pc.getCharacterStats().toJSONObject().getJSONObject("achievements");
		}
		
		// Falling back to the base class means an unknown player gets the GET-unsupported error,
		// not a not-found reply.
		return super.handleGet(context, httpRequest);
	}
}
