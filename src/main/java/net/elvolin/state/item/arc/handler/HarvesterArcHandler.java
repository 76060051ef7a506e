package net.elvolin.state.item.arc.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.state.State;
import net.elvolin.state.character.Character.InventorySlot;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.information.IInformationProviderArcHandler;
import net.elvolin.state.item.arc.handler.matter.IMatterConsumerArcHandler;
import net.elvolin.state.item.arc.handler.matter.IMatterProviderArcHandler;
import net.elvolin.state.item.arc.handler.matter.MatterRequest;
import net.elvolin.state.item.arc.handler.matter.MatterResponse;
import net.elvolin.state.item.harvester.action.IHarvesterActionHandler.ACTION;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONException;

/**
 * Works the area between this harvester and its action location, using the
 * actionable items in its inventory.
 *
 */
public class HarvesterArcHandler extends PowerConfiguredStateArcHandler implements IInformationProviderArcHandler,IMatterConsumerArcHandler,IMatterProviderArcHandler
{
    /** A default pulser multiplier */
    public static final double DEFAULT_PULSE_MULTIPLIER=3d;

    /** conduit index associated with 'current location' */
    public static final int CONDUIT_CURRENT_LOCATION=0;
    /** conduit index associated with 'current action location' */
    public static final int CONDUIT_CURRENT_ACTION_LOCATION=1;
    /** conduit item index associated with 'current action item index live value' */
    public static final int CONDUIT_CURRENT_ACTION_ITEM=2;
    /** conduit index associated with 'arcs consumed' */
    public static final int CONDUIT_CURRENT_ARCS_CONSUMED=3;
    /** conduit index associated with the code representing the error state of the harvester */
    public static final int CONDUIT_CURRENT_ERROR_STATE=4;

    /** Harvester is functioning normally */
    public static final String ERROR_STATE_NONE="None, functioning normally.";
    /** Harvester is at maximum capacity, no free inventory slots */
    public static final String ERROR_STATE_FULL="Harvester is at maximum capacity and can no longer accept items.";
    /** Harvester has no actionable items to activate */
    public static final String ERROR_STATE_NO_ACTIONS="Harvester has no actionable items.";

    /** harvesting area of this harvester */
    private Rect harvestArea;
    /** home location */
    private Location homeLocation;
    /** action location */
    private Location actionLocation;
    /** current point under action */
    private Point currentPoint;
    /** current index of action */
    private int currentActionIndex;
    /** current error state of this harvester */
    private String errorState;
    /** multiplier of this harvester for number of arcs to consume while updating */
    private double pulseMultiplier;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(PlaceableItemInstance pii)
    {
        super.init(pii);

        // World setting, defaulting to 3; arcs consumed = harvest area × this.
        this.pulseMultiplier=State.instance().getWorld().getWorldConfigProperty("harvester.pulse.multiplier",DEFAULT_PULSE_MULTIPLIER);
        // Grounded location is the anchor for the harvest rectangle and for the instance check.
        homeLocation=new Location(pii.getInstanceId(),pii.getGroundedLocation());
    }

    /**
     * Write the current point under action to the output stream.
     *  
     * {@inheritDoc}
     */
    @Override
    public void powerToggledClientUpdate(EnhancedDataOutputStream dataStream) throws IOException
    {
        // write boolean indicating point under action exists and it if exists, then write it
        dataStream.writeBoolean(currentPoint!=null);

        if(currentPoint!=null)
            try
            {
                dataStream.writeJSONObject(currentPoint.toJSONObject());
            }
            catch(JSONException ex) {}

        // write boolean indicating a last executed action index exists and it if does, then write it
        dataStream.writeBoolean(currentActionIndex>=0);

        if(currentActionIndex>=0)
            dataStream.writeByte(currentActionIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateState()
    {
        super.updateState();

        // find anything in the action location slot
        ItemInstance actionItem=this.pii.getInventoryItem(0,12);
        Location currentActionLocation=null;

        // there is something in the action location slot
        if(actionItem!=null)
        {
            // find the active sibling of that item. if that exists, fire a
            // request for its location (information type 5)
            PlaceableItemInstance ppii=actionItem.getActiveSiblingLocation(13);

            if(ppii!=null)
                currentActionLocation=(Location)((IInformationProviderArcHandler)ppii.getArcHandler()).
                    informationRequest(actionItem.indexOfSibling(13),5);
        }

        // the action location is not null
        if(currentActionLocation!=null)
        {
            // the action location changed and lies in the same instance as this
            // harvester: rebuild the harvest area and set the point under action
            // to the start of that area
            if(((this.actionLocation==null) || !currentActionLocation.equals(this.actionLocation)) &&
                currentActionLocation.getInstanceId()==this.homeLocation.getInstanceId())
            {
                this.actionLocation=currentActionLocation;
                this.harvestArea=new Rect(this.homeLocation.getLocation(),this.actionLocation.getLocation(),this.getHarvestTerrain().getSize());
                // Shrinks the rectangle by one cell on each side, e.g. a 10×6 span becomes 8×4
                // starting one cell in, leaving the edge rows and columns out.
                this.harvestArea.getPosition().add(1);
                this.harvestArea.getSize().sub(2);
                this.harvestArea.getPosition().wrap(this.getHarvestTerrain().getSize());
                // E.g. an 8×4 area with multiplier 3 consumes 96 arcs.
                this.arcsConsumed=this.harvestArea.getArea()*this.pulseMultiplier;
                this.currentPoint=new Point(this.harvestArea.getPosition());
            }
        }
        // the current action location is null, set harvest region to null
        else
        {
            this.actionLocation=null;
            this.harvestArea=null;
            // Zero consumption also stops harvesting in the powered block below.
            this.arcsConsumed=0.0;
            this.currentPoint=null;
        }

        // this harvester is powered and there is an action area defined
        if(pii.isPowered() && arcsConsumed>0d)
        {
            // handled flag
            boolean handled=false;

            // inventory is full flag
            boolean inventoryFull=pii.firstEmptySlot(5,true)==null;

            // list of all inventory items that contain a harvester
            // action handler, in inventory order
            List<HarvestEntry> ordered=new ArrayList<HarvestEntry>();

            // loop through the item inventory, looking for real items with
            // a harvester action handler associated to it
            for(int i=0;i<this.pii.getInventoryLength(5);i++)
            {
                ItemInstance item=null;

                // there is an item in this slot
                if((item=this.pii.getInventoryItem(i,5))!=null)
                {
                    // the item contains a harvester action handler
                    if((item.getItemDef().getHarvesterActionHandler())!=null)
                        // create a new harvest entry for that item, at an index
                        // and set in the ordered list
                        ordered.add(new HarvestEntry(item,i));
                }
            }

            // -1 means no action this tick; the client update writes no index then.
            currentActionIndex=-1;

            // determine the error state from the results above
            if(inventoryFull==false && ordered.size()!=0)
                errorState=ERROR_STATE_NONE;
            else 
                if(inventoryFull)
                    errorState=ERROR_STATE_FULL;
                else
                    errorState=ERROR_STATE_NO_ACTIONS;

            // hand the entries to their harvester action handlers in order
            for(HarvestEntry item:ordered)
            {
                // if the inventory is full AND the item generates loot
                // move on to the next inventory item
                if(inventoryFull && item.item.getItemDef().getHarvesterActionHandler().generatesLoot(pii,item.index,item.item,new Point(currentPoint)))
                    continue;

                // A copy of the point is passed so handlers cannot move the point under action.
                ACTION action=item.item.getItemDef().getHarvesterActionHandler().handleAction(pii,item.index,item.item,new Point(currentPoint));

                // action taken, break out of loop
                if(action!=ACTION.NOT_TAKEN)
                {
                    currentActionIndex=item.index;

                    // Only TAKEN_ADVANCE moves on; other taken actions retry the same point next
                    // update.
                    if(action==ACTION.TAKEN_ADVANCE)
                        advanceActionPoint();

                    handled=true;
                    break;
                }
            }

            // When no handler acts, the point still advances so the area keeps being scanned.
            if(handled==false)
                advanceActionPoint();
        }

        // Reference compare works because errorState is only assigned these constants; unpowered
        // updates keep the last error state.
        if(errorState==null || errorState==ERROR_STATE_NONE)
            setStateBasedOnPowerConfigured();
        else
            pii.setCurrentState("error");
    }

    /**
     * Get the terrain that this harvester is overlaid upon from the world.
     * 
     * @return The terrain of the instance this harvester is in.
     */
    private Terrain getHarvestTerrain()
    {
        return State.
            instance().
            getWorld().
            getInstance(this.homeLocation.getInstanceId()).
            getTerrain();
    }

    /**
     * Advance the point under action through the harvest area row by row,
     * returning to the start of the area after its last point.
     */
    private void advanceActionPoint()
    {
        short terrainInstanceSize=getHarvestTerrain().getSize();

        currentPoint.addX(1);
        currentPoint.wrap(terrainInstanceSize);

        // Wrap-aware test, so areas spanning the terrain edge still iterate correctly; after the
        // last row it returns to the area's origin.
        if(!harvestArea.containsX(currentPoint.getX(),terrainInstanceSize))
        {
            currentPoint.setX(harvestArea.getX());
            currentPoint.addY(1);
            currentPoint.wrap(terrainInstanceSize);

            // test y
            if(!harvestArea.containsY(currentPoint.getY(),terrainInstanceSize))
            {
                currentPoint.setX(harvestArea.getX());
                currentPoint.setY(harvestArea.getY());
            }
        }
    }

    /**
     * The number of arcs this harvester consumes.
     * {@link #CONDUIT_CURRENT_ARCS_CONSUMED}.
     * 
     * @return Arcs consumed by this harvester.
     */
    @Override
    protected double getArcsConsumed()
    {
        return this.arcsConsumed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object informationRequest(int conduitIndex,int ... informationTypes)
    {
        if(conduitIndex==CONDUIT_CURRENT_LOCATION)
        {
            for(int i:informationTypes)
                if(5==i)
                    return homeLocation;
        }
        else
        if(conduitIndex==CONDUIT_CURRENT_ACTION_LOCATION)
        {
            for(int i:informationTypes)
                if(5==i)
                    return new Location(pii.getInstanceId(),currentPoint);
        }
        else
        if(conduitIndex==CONDUIT_CURRENT_ACTION_ITEM)
        {
            for(int i:informationTypes)
                if(i==0)
                    return currentActionIndex;
        }
        else
        if(conduitIndex==CONDUIT_CURRENT_ARCS_CONSUMED)
        {
            for(int i:informationTypes)
                if(1==i)
                    return getArcsConsumed();
        }
        else
        if(conduitIndex==CONDUIT_CURRENT_ERROR_STATE)
        {
            for(int i:informationTypes)
                if(3==i)
                    return errorState;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean conformsToInformationContract(int conduitIndex,int ... informationTypes)
    {
        if(conduitIndex==CONDUIT_CURRENT_LOCATION || conduitIndex==CONDUIT_CURRENT_ACTION_LOCATION)
        {
            for(int i:informationTypes)
                if(5==i)
                    return true;
        }
        else
        if(conduitIndex==CONDUIT_CURRENT_ACTION_ITEM)
        {
            for(int i:informationTypes)
                if(i==0)
                    return true;
        }
        else
        if(conduitIndex==CONDUIT_CURRENT_ARCS_CONSUMED)
        {
            for(int i:informationTypes)
                if(1==i)
                    return true;
        }
        else
        if(conduitIndex==CONDUIT_CURRENT_ERROR_STATE)
        {
            for(int i:informationTypes)
                if(3==i)
                    return true;
        }

        return false;
    }

    /**
     * Does nothing.
     * 
     * {@inheritDoc}
     */
    @Override
    public void updateInformationValue(Object informationValue) {}

    /**
     * Implements {@link #CONDUIT_CURRENT_LOCATION}.
     * 
     * {@inheritDoc}
     */
    @Override
    public Object getInformationValue()
    {
        return homeLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MatterRequest requestForMatterInitiated(int contractId)
    {
        MatterRequest result=null;

        // there's an empty slot in the inventory, request anything;
        // otherwise request only what fits on the partial stacks in the slots
        if(pii.firstEmptySlot(5,true)!=null)
            result=new MatterRequest(pii);
        else
        {
            List<ItemDefAndStackSize> m=new ArrayList<ItemDefAndStackSize>();
    
            for(int i=0;i<this.pii.getInventoryLength(5);i++)
            {
                boolean alreadyListed=false;
                ItemInstance ii;
    
                if((ii=this.pii.getInventoryItem(i,5))!=null &&
                    ii.getItemDef().isStackable() &&
                    ii.getStackSize()<64)
                {
                    // Stacks are treated as holding at most 64; e.g. a stack of 50 leaves room for
                    // 14.
                    int space=64-ii.getStackSize();
    
                    for(ItemDefAndStackSize it:m)
                        if(it.item!=ii.getItemDef())
                            continue;
                        else
                        {
                            // For repeated item types the smallest room of any stack is kept, not
                            // the sum.
                            if(it.stackSize>space)
                                it.stackSize=space;
    
                            alreadyListed=true;
                            break;
                        }
    
                    if(alreadyListed==false)
                        m.add(new ItemDefAndStackSize(ii.getItemDef(),space));
                }
            }
    
            if(m.size()>0)
            {
                result=new MatterRequest(pii);
                result.restrictToItemsRequested((ArrayList<ItemDefAndStackSize>)m);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matterRequestFulfilled(int contractId,MatterResponse matterResponse)
    {
        if(matterResponse!=null)
        {
            // Source slot type -1 means the item is not in a slot, so it is created in place
            // instead of moved.
            if(matterResponse.getSourceSlotType()==-1)
            {
                try
                {
                    CommandProperties commandProperties=new CommandProperties();
                    commandProperties.setPlaceableItemInstance("destination",this.pii);
                    commandProperties.setItem("item",matterResponse.getItemResponse());
                    commandProperties.setInt("amount",matterResponse.getStackSizeResponse());

                    State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM",commandProperties);
                }
                catch(CommandNotSupportedException | IsNotServerInvokedCommand ex) {}
            }
            else
            {
                try
                {
                    InventorySlot inventorySlot=this.pii.findAvailableContainerSlotForItem(
                        matterResponse.getRespondingItem().
                            getInventoryItem(
                                matterResponse.getSourceSlotIndex(),
                                matterResponse.getSourceSlotType()).
                                    getItemDef(),matterResponse.getStackSizeResponse());

                    // A block or index of -1 means no slot can take the item; then nothing is
                    // moved, yet true is still returned.
                    if(!(inventorySlot.getBlock()==-1||inventorySlot.getIndex()==-1))
                    {
                        CommandProperties commandProperties=new CommandProperties();
                        commandProperties.setPlaceableItemInstance("sourcePlaceableItemInstance",matterResponse.getRespondingItem());
                        commandProperties.setPlaceableItemInstance("destinationPlaceableItemInstance",this.pii);
                        commandProperties.setInt("destinationSlotType",inventorySlot.getBlock());
                        commandProperties.setInt("destinationSlotIndex",inventorySlot.getIndex());
                        commandProperties.setInt("sourceSlotType",matterResponse.getSourceSlotType());
                        commandProperties.setInt("sourceSlotIndex",matterResponse.getSourceSlotIndex());
                        commandProperties.setInt("amountToMove",matterResponse.getStackSizeResponse());

                        State.instance().getGame().addIncomingRequest("CORE.COMMAND.MOVE.INVENTORY.ITEM",commandProperties);
                    }
                }
                catch(CommandNotSupportedException | IsNotServerInvokedCommand ex) {}
            }

            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public MatterResponse matterRequested(int contractId,MatterRequest matterRequest)
    {
        for(ItemDefAndStackSize it:matterRequest.getItemsRequested())
            for(int i=0;i<pii.getInventoryLength(5);i++)
            {
                ItemInstance ii;

                // Non-stackables match only a request for one; others need a stack at least as
                // large as asked for. The first match wins.
                if((ii=pii.getInventoryItem(i,5))!=null &&
                    (ii.getItemDef()==it.item||it.item==MatterRequest.ITEMS_ALL.item) &&
                    (ii.getItemDef().isStackable()==false && it.stackSize==1 || ii.getStackSize()>=it.stackSize))
                    return new MatterResponse(matterRequest,pii,5,i,it.stackSize);
            }

        return null;
    }

    /**
     * An inventory item with a harvester action handler and its slot index.
     */
    private class HarvestEntry
    {
        private ItemInstance item;
        private int index;

        private HarvestEntry(ItemInstance item,int index)
        {
            this.item=item;
            this.index=index;
        }
    }
}
