package net.elvolin.state.quest.trigger;

/**
 * A specification of a <i>Trigger</i> representing an <i>NPC</i> that can issue a quest.
 * 
 *
 */
public class NPCTrigger extends BaseTrigger {
}
