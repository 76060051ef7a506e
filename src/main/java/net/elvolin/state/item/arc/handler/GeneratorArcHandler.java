package net.elvolin.state.item.arc.handler;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.ItemLocation;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.ArcPulse;

import org.json.JSONException;

/**
 * Generates arcs.
 *
 */
public class GeneratorArcHandler extends BaseArcHandler implements IArcHandler
{
    /** the arcs produced by this generator */
    double generatedArcs;
    /** component conduit locations */
    private List<ItemLocation> conduitLocations;
    /** an arc conduit */
    private ItemInstance conduitItem;

    public GeneratorArcHandler()
    {
        this.generatedArcs=0d;
    }

    @Override
    public void init(PlaceableItemInstance pii)
    {
        super.init(pii);

        // setup the amount of power this generator produces
        try
        {
            // A missing "arcsGenerated" leaves the output at 0.
            generatedArcs=pii.getItemDef().getProps().getDouble("arcsGenerated");
        }
        catch(JSONException ex) {}

        this.conduitLocations=new ArrayList<ItemLocation>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getGeneratedArcs()
    {
        return this.generatedArcs;
    }

    /**
     * Generate a new arc pulse through the arc manager.
     * 
     * {@inheritDoc}
     */
    @Override
    public ArcPulse generateArc()
    {
        // The list is reused across calls; cleared so only the conduits present now are used.
        conduitLocations.clear();

        try
        {
            // find all conduit locations for connector items in the out block
            for(int i=0;i<pii.getItemDef().getConduitEnergyOutSize();i++)
            {
                // Slots of block 9 up to the definition's out size; empty slots are skipped, so
                // the list may be empty.
                conduitItem=pii.getInventoryItem(i,9);

                if(conduitItem!=null)
                    conduitLocations.add(
                        new ItemLocation(
                            pii,
                            9,
                            i));
            }

            // generate an arc pulse using the current generated arcs and conduit locations
            return getArcManager().newArcPulse(pii,getGeneratedArcs(),conduitLocations);
        }
        catch(Exception ex)
        {
            // Any failure yields no pulse for this call instead of an exception.
            return null;
        }
    }
}
