package net.elvolin.state.character.trigger;

import net.elvolin.command.CommandProperties;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.character.NonPlayerCharacter;

/**
 * ITriggeredAction describes an action that should be carried
 * out by an NPC.
 */
public interface ITriggeredAction extends JSONObjectSerializable {

    /**
     * Carries out the action for the given NPC.
     */
    public abstract void fire(NonPlayerCharacter character,CommandProperties properties);
}
