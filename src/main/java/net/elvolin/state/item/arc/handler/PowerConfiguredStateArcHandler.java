package net.elvolin.state.item.arc.handler;

import net.elvolin.state.item.PlaceableItemInstance;

/**
 * On / Off state arc handler. After the consumer update, sets the On or Off
 * state based on whether an item exists in this item's input slot.
 * 
 */
public class PowerConfiguredStateArcHandler extends ConsumerArcHandler implements IArcHandler
{
    @Override
    public void init(PlaceableItemInstance pii)
    {
        super.init(pii);
    }

    @Override
    public void updateState()
    {
        super.updateState();
        // Runs after the consumer update so the on/off state overrides any state it set.
        setStateBasedOnPowerConfigured();
    }

    protected void setStateBasedOnPowerConfigured()
    {
        // Reflects only whether an input item is present, not whether power actually arrived.
        pii.setCurrentState(this.pii.getInventoryItem(0,8)!=null?"on":"off");
    }
}
