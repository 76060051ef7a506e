package net.elvolin.state.item.arc.handler;

import java.util.List;

import net.elvolin.state.State;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.information.IInformationProviderArcHandler;
import net.elvolin.state.item.arc.handler.matter.IMatterProviderArcHandler;
import net.elvolin.state.item.arc.handler.matter.MatterRequest;
import net.elvolin.state.item.arc.handler.matter.MatterResponse;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides eggs on request while the item is in its 'full' state.
 *
 */
public class EggProviderArcHandler extends BaseArcHandler implements IInformationProviderArcHandler,IMatterProviderArcHandler
{
    /**
     * Eggs left to hand out; a positive value only after a refill from the 'full' state's drops.
     */
    private int amount;
    private String eggId;
    /**
     * Set when the last egg is dispensed, so a refill waits until a later count update clears it.
     */
    private boolean depleted;

    public EggProviderArcHandler()
    {
        this.amount=0;
        this.eggId=null;
        this.depleted=false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(PlaceableItemInstance pii)
    {
        super.init(pii);
    }

    /**
     * Reset the amount of eggs to zero and the id of the type of egg to null.
     */
    private void reset()
    {
        this.amount=0;
        this.eggId=null;
    }

    /**
     * Updates the local egg count and type.
     * 
     * @return The current number of eggs in storage.
     */
    private long updateEggCount()
    {
        // Refills only when not depleted, empty and 'full'. Right after dispensing the last egg
        // this is skipped even if the state returns to 'full', until the depleted flag is cleared.
        if(!this.depleted && this.amount==0 && "full".equals(pii.getCurrentState()))
        {
            reset();

            // 1. Get the drops of the current state set from the item definition of this instance
            // 2. Loop through drops looking for an ITEM.EGG.* id
            // 3. Set the amount of that item from the item definition as the amount of eggs and id
            JSONArray drops;

            // Any error here, such as no "drops" array or a drop without "id", leaves the amount
            // at zero and the id null.
            try
            {
                drops=pii.getCurrentStateDefinition().getJSONArray("drops");

                for(int i=0;i<drops.length();i++)
                {
                    JSONObject drop;

                    // Every matching drop overwrites the last, so with several ITEM.EGG.* drops
                    // the final one in the array wins.
                    if((drop=drops.getJSONObject(i)).getString("id").startsWith("ITEM.EGG."))
                    {
                        this.amount=FastMath.valueFromRandomDefinition(drop);
                        this.eggId=drop.getString("id");
                    }
                }
            }
            catch(Exception ex) {}
        }
        else if(this.amount!=0 && "empty".equals(pii.getCurrentState()))
            reset();
        else if(this.amount==0 && this.depleted)
            this.depleted=false;

        // Widened from int to long to match the declared return type.
        return this.amount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object informationRequest(int conduitIndex,int ... informationTypes)
    {
        // Only information type 0 (egg count) is answered; calling it also runs the refill logic
        // as a side effect.
        for(int i:informationTypes)
            if(i==0)
                return updateEggCount();

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean conformsToInformationContract(int conduitIndex,int ... informationTypes)
    {
        for(int i:informationTypes)
            if(i==0)
                return true;

        return false;
    }

    /**
     * Does nothing.
     * 
     * {@inheritDoc}
     */
    @Override
    public void updateInformationValue(Object informationValue) {}

    @Override
    public Object getInformationValue()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public MatterResponse matterRequested(int contractId,MatterRequest matterRequest)
    {
        // no amount of eggs in storage or nothing in the item request
        if(this.amount<=0 || matterRequest.getItemsRequested().size()==0)
            return null;
        // request was for ALL items which means give whatever you have stuff
        else if(matterRequest.isRequestForAllItems())
            return dispenseEggs(matterRequest,
                matterRequest.getItemsRequested().get(0).stackSize);
        else for(ItemDefAndStackSize i:matterRequest.getItemsRequested())
            if(i.item.getItemId().equals(this.eggId))
                return dispenseEggs(matterRequest,i.stackSize);

        return null;
    }

    /**
     * Dispense the given amount of eggs or all the eggs if there aren't
     * enough. If there are zero eggs after the dispension, the state of
     * the item is set to 'empty'.
     * 
     * @param matterRequest The matter request placed that resulted in dispensing.
     * @param count The requested amount to dispense.
     * @return A response dispensing the requested, or fewer, amount of eggs,
     *         or null if no eggs were dispensed.
     */
    private MatterResponse dispenseEggs(MatterRequest matterRequest,int count)
    {
        // if the requested count is more than the count on hand, only return what's left
        if(this.amount>=count)
            this.amount-=count;
        else
        {
            // Clamp: asking for 5 with 3 on hand dispenses 3 and leaves 0.
            count=this.amount;
            this.amount=0;
        }

        // if there are zero eggs after the dispension step, update state to 'empty'
        if(this.amount==0)
        {
            // Depleted blocks an immediate refill even if something sets the state back to 'full'.
            this.depleted=true;
            pii.setCurrentState("empty");
        }

        // A zero count, e.g. a request for 0 eggs, returns null, though the item may still have
        // been set to 'empty' above.
        return count>0?
                new MatterResponse(matterRequest,pii,
                    State.
                        instance().
                        getWorld().
                        getItemDefinitions().
                        getItemDef(this.eggId),
                    count):
                null;
    }
}
