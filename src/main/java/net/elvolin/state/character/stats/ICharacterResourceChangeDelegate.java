package net.elvolin.state.character.stats;

import net.elvolin.state.character.Character;

/**
 * ICharacterResourceChangeDelegate is an interface for listening
 * to change events such as health/stamina changes, experience, advancements and modifiers.
 *
 */
public abstract interface ICharacterResourceChangeDelegate {
    /**
     * The mode argument is one of the health change codes in ICharacterStats and causeType one of
     * the HEALTH_MODIFY_CAUSE_ values; cause is the source of the change, amount the requested
     * change and overOrUnderflow the part of it that did not apply.
     */
    public abstract void handleHealthChangeEvent(int mode,int causeType,Object cause,int amount,int overOrUnderflow);
    /**
     * The mode argument is one of the stamina change codes in ICharacterStats and causeType one of
     * the STAMINA_MODIFY_CAUSE_ values; cause is the source of the change, amount the requested
     * change and overOrUnderflow the part of it that did not apply.
     */
    public abstract void handleStaminaChangeEvent(int mode,int causeType,Object cause,int amount,int overOrUnderflow);
    public abstract void handleExperienceChangeEvent(int mode);
    public abstract void handleAdvancementChangeEvent(int mode,String advancementId);
    public abstract void handleModifierApplyEvent(String modifierId,Character character);
}
