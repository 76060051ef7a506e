/*
 * Replaces each case-insensitive "%gpt" token with "hers" or "his" for the player's target. The
 * gender is inferred from whether the target's sprite definition name ends with "Female".
 */
package net.elvolin.command.core.console.parameters;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.Character;

public class TargetPossessiveGenderParameterFilter extends RegexBasedParameterFilter
        implements IParameterFilter {

    @Override
    public String getName() {
        return "Player's Target's Gender (his / hers)";
    }

    @Override
    public String getDescription() {
        return "Replaces text with the player's target's gender (his / hers).";
    }

    @Override
    public String getMatch() {
        return "(%gpt)";
    }

    @Override
    public String getHRMatch() {
        return "%gpt";
    }

    @Override
    public boolean hasClientSide() {
        return false;
    }

    @Override
    public String postProcess(String text, Character player,
            CommandProperties properties) {
        // The player's live target is checked before the "target" entry in the command properties.
        if(player.getTarget()!=null) {
			// endsWith is case-sensitive: a sprite named "KnightFemale" gives "hers", while
			// "Knightfemale" gives "his".
			return getPattern().matcher(text).replaceAll(player.getTarget().getAppearance().getSpriteDefinition().getName().endsWith("Female")?"hers":"his");
		}

		if(properties.contains("target")) {
			return getPattern().matcher(text).replaceAll(properties.getCharacter("target").getAppearance().getSpriteDefinition().getName().endsWith("Female")?"hers":"his");
		}

		// Returns null when no target is found from either source.
		return null;
    }

}
