/*
 * Replaces each case-insensitive "%t" token with the name of the player's target. When the player
 * has none, it uses a "target" character from the command properties instead, and it records the
 * character used in the properties.
 */
package net.elvolin.command.core.console.parameters;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.Character;

public class TargetParameterFilter extends RegexBasedParameterFilter implements
        IParameterFilter {

    @Override
    public String getName() {
        return "Player's Target";
    }

    @Override
    public String getDescription() {
        return "Replaces text with the player's target's name. Added player's target to command properties.";
    }

    @Override
    public String getMatch() {
        return "(%t)";
    }

    @Override
    public String getHRMatch() {
        return "%t";
    }

    @Override
    public boolean hasClientSide() {
        return false;
    }

    @Override
    public String postProcess(String text, Character player,
            CommandProperties properties) {
        if(player.getTarget()!=null) {
			// The character is stored under the key getMatch() returns, "(%t)", not under
			// "target".
			properties.setCharacter(getMatch(),player.getTarget());

			return getPattern().matcher(text).replaceAll(player.getTarget().getName());
		}

		if(properties.contains("target")) {
			properties.setCharacter(getMatch(),properties.getCharacter("target"));

			return getPattern().matcher(text).replaceAll(properties.getCharacter("target").getName());
		}

		// Returns null when neither source supplies a target.
		return null;
    }

}
