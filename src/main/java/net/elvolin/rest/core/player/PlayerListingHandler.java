/*
 * Answers GET on net/elvolin/players with a "players" array. For every known character it gives
 * the name, last-played and time-played values, and whether the character is in the active list.
 */
package net.elvolin.rest.core.player;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.elvolin.rest.core.RESTHandler;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerListingHandler extends RESTHandler {
	
	public PlayerListingHandler() {}
	
	@Override
	public String getName() {
		return "Players List";
	}
	
	@Override
	public String getDescription() {
		return "Returns the player listing.";
	}
	
	@Override
	public String getContext() {
		return "net/elvolin/players";
	}

	@Override
	public boolean handles(String context) {
		return context.equals(getContext());
	}
	
	@Override
	protected JSONObject handleGet(String context, HttpServletRequest httpRequest) {
		// Both lists are fetched once before the loop. Each online flag is then a contains check
		// against the active list, which matches by PlayerCharacter equality.
		List<PlayerCharacter> years = State.instance().listCharacters();
		List<PlayerCharacter> active = State.instance().listActiveCharacters();
		
		JSONObject ret = new JSONObject();
		
		JSONArray  arr = new JSONArray();
		
		// The array is attached before it is filled, so an empty character list gives
		// {"players":[]}.
		ret.put("players",arr);
		
		
		JSONObject tmp;
		for(PlayerCharacter pc : years) {
			tmp = new JSONObject();
			
			tmp.put("name", pc.getName());
			tmp.put("lastPlayed", pc.getLastPlayed());
			tmp.put("timePlayed", pc.getTimePlayed());
			tmp.put("currentlyOnline", active.contains(pc));
			
			arr.put(tmp);
		}
		
		return ret;
	}
}
