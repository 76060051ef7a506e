package net.elvolin.state.quest.resolver;

/**
 * A specification of a <i>Resolver</i> representing an <i>NPC</i> that can resolve a quest.
 *
 */
public class NPCResolver extends BaseResolver {

}
