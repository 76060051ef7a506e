/*
 * Replaces each case-insensitive "%gt" token with "her" or "him" for the player's target. The
 * gender is inferred from whether the target's sprite definition name ends with "Female".
 */
package net.elvolin.command.core.console.parameters;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.Character;

public class TargetGenderParameterFilter extends RegexBasedParameterFilter implements
        IParameterFilter {

    @Override
    public String getName() {
        return "Player's Target's Gender (him / her)";
    }

    @Override
    public String getDescription() {
        return "Replaces text with the player's target's gender (him / her).";
    }

    @Override
    public String getMatch() {
        return "(%gt)";
    }

    @Override
    public String getHRMatch() {
        return "%gt";
    }

    @Override
    public boolean hasClientSide() {
        return false;
    }

    @Override
    public String postProcess(String text, Character player,
            CommandProperties properties) {
        // The live target takes precedence over a "target" character stored in the command
        // properties.
        if(player.getTarget()!=null) {
			// endsWith is case-sensitive, so a name ending in "female" yields "him".
			return getPattern().matcher(text).replaceAll(player.getTarget().getAppearance().getSpriteDefinition().getName().endsWith("Female")?"her":"him");
		}

		if(properties.contains("target")) {
			return getPattern().matcher(text).replaceAll(properties.getCharacter("target").getAppearance().getSpriteDefinition().getName().endsWith("Female")?"her":"him");
		}

		// With no target from either source the filter returns null, the same result process gives
		// when nothing matches.
		return null;
    }

}
