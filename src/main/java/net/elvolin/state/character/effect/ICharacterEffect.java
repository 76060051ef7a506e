package net.elvolin.state.character.effect;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

/**
 * A server-side effect named by class in CORE.COMMAND.PLAYER.APPLY.EFFECT. One instance is built
 * with the no-argument constructor and triggered once for each active player in the instance.
 */
public interface ICharacterEffect {
	/**
	 * The same effect object and data serve every player, so fields set in one call are seen by
	 * the next.
	 */
	public void trigger(Instance instance, PlayerCharacter pc, JSONObject data);
}
