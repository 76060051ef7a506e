/*
 * Replaces each case-insensitive "%gpm" token with a possessive pronoun chosen from the player's
 * gender. The base class calls postProcess only when the token is present.
 */
package net.elvolin.command.core.console.parameters;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.Character;

public class PlayerPossessiveGenderParameterFilter extends RegexBasedParameterFilter implements
        IParameterFilter {

    @Override
    public String getName() {
        return "Player's Gender (his / hers / its)";
    }

    @Override
    public String getDescription() {
        return "Replaces text with the player's gender (his / hers / its).";
    }

    @Override
    public String getMatch() {
        // The extra p makes this token distinct from "%gm", so neither gender filter matches the
        // other's marker.
        return "(%gpm)";
    }

    @Override
    public String getHRMatch() {
        return "%gpm";
    }

    @Override
    public boolean hasClientSide() {
        return false;
    }

    /**
     * The replacements hold no $ or backslash, so replaceAll inserts them literally.
     */
    @Override
    public String postProcess(String text, Character player,
            CommandProperties properties) {
        // GENDER_MALE gives "his", GENDER_FEMALE "hers", any other value "its"; every
        // case-insensitive "%gpm" is replaced.
        return getPattern().matcher(text).replaceAll(player.getGender()==Character.GENDER_MALE?"his":player.getGender()==Character.GENDER_FEMALE?"hers":"its");
    }

}
