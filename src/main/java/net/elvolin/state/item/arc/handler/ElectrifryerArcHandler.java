/*
 * Runs a powered area-of-effect item. On each update, if slot 0 of block 8 holds an item, it
 * pulses power at that item and sets the "on"/"off" state and the powered flag. While powered,
 * once triggerInterval has passed, it queues a CORE.COMMAND.AREA.OF.EFFECT request that names this
 * item as the cause.
 */
package net.elvolin.state.item.arc.handler;

import net.elvolin.command.CommandProperties;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONException;

public class ElectrifryerArcHandler extends ConsumerArcHandler implements IArcHandler
{
    private Location aoeLocation;
    private String areaOfEffectId;
    private int triggerInterval;
    private long lastTriggerTime;

    public ElectrifryerArcHandler() {}

    @Override
    public void init(PlaceableItemInstance pii)
    {
        super.init(pii);

        // If aoeId is missing, the exception skips the interval read as well, and the interval
        // stays 0, so every powered update triggers.
        try
        {
            this.areaOfEffectId=pii.getItemDef().getProps().getString("aoeId");
            this.triggerInterval=pii.getItemDef().getProps().getInt("triggerInterval");
        }
        catch(JSONException ex) {}

        aoeLocation=new Location(pii.getInstanceId(),pii.getLocation());
        // Starting the timer here delays the first trigger by a full interval after init.
        lastTriggerTime=State.instance().getGame().getCurrentServerTime();
    }

    @Override
    public void updateState()
    {
        // With this slot empty, the state and the powered flag keep their last values.
        if(pii.getInventoryItem(0,8)!=null)
        {
            boolean hadPower=arcMan.pulseInItemAt(pii,0)!=null;
            pii.setCurrentState(hadPower?"on":"off");
            pii.setPowered(hadPower);

            if(hadPower)
                if(State.instance().getGame().getCurrentServerTime()-lastTriggerTime>=this.triggerInterval)
                {
                    // The timer resets to now, not to last plus interval, so late updates push
                    // later triggers back. With an interval of 500, last at 1000 and now at 1600,
                    // it fires and the next fire comes at 2100 or later.
                    lastTriggerTime=State.instance().getGame().getCurrentServerTime();

                    try
                    {
                        CommandProperties props=new CommandProperties();
                        props=new CommandProperties();
                        CommandProperties commandProperties=new CommandProperties();
                        props.setPlaceableItemInstance("cause",this.pii);
                        commandProperties.set("props",props);
                        commandProperties.setLocation("location",this.aoeLocation);
                        commandProperties.setString("areaOfEffectId",this.areaOfEffectId);
                        State.instance().getGame().addIncomingRequest("CORE.COMMAND.AREA.OF.EFFECT",commandProperties);
                    }
                    catch(Exception ex) {}
                }
        }
    }
}
