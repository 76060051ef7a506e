/*
 * Pairs a modifier id with the character it concerns; the spell modifier metrics receive it as
 * event data and read both values through the getters.
 */
package net.elvolin.state.metric.spell;

import net.elvolin.state.character.Character;

public class ModifierWithActor {
    private Character actor;
    private String modifier;

    public ModifierWithActor(String modifier,Character actor) {
        this.actor = actor;
        this.modifier = modifier;
    }

    public Character getActor() {
        return this.actor;
    }

    public String getModifier() {
        return this.modifier;
    }
}
