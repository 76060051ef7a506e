/*
 * Replaces each case-insensitive "%gm" token with an object pronoun chosen from the player's
 * gender. RegexBasedParameterFilter calls postProcess only after the token is found.
 */
package net.elvolin.command.core.console.parameters;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.Character;

public class PlayerGenderParameterFilter extends RegexBasedParameterFilter implements
        IParameterFilter {

    @Override
    public String getName() {
        return "Player's Gender (him / her / it)";
    }

    @Override
    public String getDescription() {
        return "Replaces text with the player's gender (him / her / it).";
    }

    @Override
    public String getMatch() {
        // "%gpm" does not contain this token, so the possessive filter's marker is left untouched.
        return "(%gm)";
    }

    @Override
    public String getHRMatch() {
        return "%gm";
    }

    @Override
    public boolean hasClientSide() {
        return false;
    }

    /**
     * The replacements contain no $ or backslash, so replaceAll inserts them literally.
     */
    @Override
    public String postProcess(String text, Character player,
            CommandProperties properties) {
        // GENDER_MALE gives "him", GENDER_FEMALE "her", any other value "it"; every case-insensitive
        // "%gm" is replaced.
        return getPattern().matcher(text).replaceAll(player.getGender()==Character.GENDER_MALE?"him":player.getGender()==Character.GENDER_FEMALE?"her":"it");
    }

}
