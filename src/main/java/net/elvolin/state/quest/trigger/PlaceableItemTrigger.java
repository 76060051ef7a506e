package net.elvolin.state.quest.trigger;

/**
 * A specification of a <i>Trigger</i> representing a <i>PlaceableItem</i> that can issue a quest.
 * 
 *
 */
public class PlaceableItemTrigger extends BaseTrigger {
}
