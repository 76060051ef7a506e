/*
 * Adds no members; all arc handling comes from BaseArcHandler.
 */
package net.elvolin.state.item.arc.handler;

public class SplitterArcHandler extends BaseArcHandler implements IArcHandler{
}
