package net.elvolin.state.character.stats;

import net.elvolin.state.character.Character;

/**
 * ICharacterResourceChangeDelegate is an interface for listening
 * to change events such as health/stamina changes, experience, advancements and modifiers.
 *
 */
public abstract interface ICharacterResourceChangeDelegate {
    /**
     * The cause argument is one of the HEALTH_ change codes in ICharacterStats, and current and
     * maximum are the values after the change.
     */
    public abstract void handleHealthChangeEvent(int cause,int amount,Object source,int current,int maximum);
    /**
     * The cause argument is one of the STAMINA_ change codes in ICharacterStats, and current and
     * maximum are the values after the change.
     */
    public abstract void handleStaminaChangeEvent(int cause,int amount,Object source,int current,int maximum);
    public abstract void handleExperienceChangeEvent(int cause);
    public abstract void handleAdvancementChangeEvent(int cause,String advancementId);
    public abstract void handleModifierApplyEvent(String modifierId,Character character);
}
