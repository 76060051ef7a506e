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

    @Override
    public String postProcess(String text, Character player,
            CommandProperties properties) {
        // Gender 0 gives "his", 1 gives "hers", any other value gives "its"; every
        // case-insensitive "%gpm" is replaced.
        return getPattern().matcher(text).replaceAll(player.getGender()==0?"his":player.getGender()==1?"hers":"its");
    }

}
