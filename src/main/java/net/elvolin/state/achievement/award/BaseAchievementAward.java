/*
 * Abstract base for achievement rewards: the constructor fills fields through the subclass's
 * fromJSONObject, and a JSONException there is ignored, so unread fields keep their defaults.
 */
package net.elvolin.state.achievement.award;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAchievementAward implements JSONObjectSerializable,ToBinary {
	public BaseAchievementAward(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {}
	}
	
	public abstract void award(PlayerCharacter awardee);
}
