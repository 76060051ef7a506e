package net.elvolin.state.item.arc.handler;

import net.elvolin.state.item.PlaceableItemInstance;

/**
 * On / Off state arc handler. Sets On and Off states based on powered.
 *
 */
public class OnOffStateArcHandler extends ConsumerArcHandler implements IArcHandler
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void init(PlaceableItemInstance pii)
    {
        super.init(pii);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateState()
    {
        // Nothing changes while input slot 0 of block 8 is empty, so the last state and power
        // stay.
        if(pii.getInventoryItem(0,8)!=null)
        {
            boolean hadPower=arcMan.pulseInItemAt(pii,0)!=null;
            pii.setCurrentState(hadPower?"on":"off");
            pii.setPowered(hadPower);
        }
    }
}
