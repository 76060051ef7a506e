/*
 * Builds a binary notice that an item's user-defined data has changed and sends it to the players
 * who should see it. handle(CommandProperties) reads either a placed item or an item instance from
 * the properties. It writes a tagged payload into the iRes field, copies that payload into an
 * outer response, and sends the result over each matching character's connection. getCommandLength
 * reads the length of the last payload built, so it only works after handle has run. Any failure
 * is rethrown unchecked.
 */
package net.elvolin.command.core.inventory;

import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

public class UserDefinedDataUpdatedCommand extends Command implements IServerInvokedCommand
{
    /**
     * Holds the most recently built inner payload. It stays null until handle(CommandProperties)
     * builds one, and each later call replaces it.
     */
    protected Response iRes;
    
    public String getCommandId()
    {
        return "CORE.COMMAND.USER.DEFINED.DATA.UPDATED";
    }
    
    public String getName()
    {
        return "User Defined Data Updated";
    }
    
    public String getDescription()
    {
        return "Alerts a player to changes in an item's user-defined data.";
    }
    
    public boolean hasClientSide()
    {
        return true;
    }
    
    @Override
    public int getCommandLength()
    {
        return this.iRes.length();
    }
    
    @Override
    public void handle(CommandRequest req)
    {
        
    }
    
    public void handle(CommandProperties props)
    {
        try
        {
            List<PlayerCharacter> targetCharacters;
            
            Response response;
            
            ItemInstance          ii;
            PlaceableItemInstance pii;
            
            // The placed-item key is checked first, so if both keys are present only this branch
            // runs. If neither key is present, nothing is built or sent and iRes keeps its
            // previous value.
            if(props.contains("placeableItemInstance"))
            {
                pii = props.getPlaceableItemInstance("placeableItemInstance");
                
                targetCharacters = State.instance().listActiveCharactersInInstance(pii.getInstanceId());
                
                iRes = initializeInternalResponse();
            
                // Leading byte 1 marks the placed-item layout: the item id as a double, a presence
                // flag, then the data string when the flag is true.
                iRes.out.writeByte(1);
                
                iRes.out.writeDouble(pii.getItemInstanceId());
                
                // The flag goes before the string so the reader knows whether a UTF string
                // follows.
                if(pii.getUserDefinedData() != null)
                {
                    iRes.out.writeBoolean(true);
                    
                    iRes.out.writeUTF(pii.getUserDefinedData().toString());
                }
                else
                {
                    iRes.out.writeBoolean(false);
                }
                
                response = initializeResponse();
                
                response.out.write(iRes.bytes());
                
                for(PlayerCharacter character : targetCharacters)
                {
                    // Only characters in the same instance whose minimap shows this placed item
                    // receive the message.
                    if(character.isPlaceableVisibleOnMinimap(pii.getItemInstanceId()))
                    {
                        character.getAccount().getConnection().sendMessage(response.bytes(),0,response.length());
                    }
                }
            }
            else if(props.contains("itemInstance"))
            {
                ii = props.getItemInstance("itemInstance");
                
                // A non-null placement selects both the extra id written below and the
                // instance-based recipient list further down.
                pii = ii.getPlacedLocation();
                
                iRes = initializeInternalResponse();
                
                // Leading byte 0 marks the item layout. For example, an unplaced item with no data
                // of either kind writes 0, false, its id, false, false.
                iRes.out.writeByte(0);
                
                if(pii != null)
                {
                    iRes.out.writeBoolean(true);
                    
                    iRes.out.writeDouble(pii.getItemInstanceId());
                }
                else
                {
                    iRes.out.writeBoolean(false);
                }
                
                iRes.out.writeDouble(ii.getItemInstanceId());
                
                if(ii.getUserDefinedData() != null)
                {
                    iRes.out.writeBoolean(true);
                    
                    iRes.out.writeUTF(ii.getUserDefinedData().toString());
                }
                else
                {
                    iRes.out.writeBoolean(false);
                }
                
                // This second optional string always follows the first, each with its own flag, so
                // both must be read in this order.
                if(ii.getPlaceableUserDefinedData() != null)
                {
                    iRes.out.writeBoolean(true);
                    
                    iRes.out.writeUTF(ii.getPlaceableUserDefinedData().toString());
                }
                else
                {
                    iRes.out.writeBoolean(false);
                }
                
                response = initializeResponse();
                
                response.out.write(iRes.bytes());
                
                // Placed items notify viewers in the placement's instance. Unplaced items notify
                // every active character for whom hasItem is true.
                if(pii != null)
                {
                    targetCharacters = State.instance().listActiveCharactersInInstance(pii.getInstanceId());
                    
                    for(PlayerCharacter character : targetCharacters)
                    {
                        if(character.isPlaceableVisibleOnMinimap(pii.getItemInstanceId()))
                        {
                            character.getAccount().getConnection().sendMessage(response.bytes(),0,response.length());
                        }
                    }
                }
                else
                {
                    targetCharacters = State.instance().listActiveCharacters();
                    
                    for(PlayerCharacter character : targetCharacters)
                    {
                        if(character.hasItem(ii))
                        {
                            character.getAccount().getConnection().sendMessage(response.bytes(),0,response.length());
                        }
                    }
                }
            }
        }
        catch(Throwable t)
        {
            // Rethrows any throwable, including checked I/O errors from the writes, without this
            // method having to declare it.
            throw sneakyThrow(t);
        }
    }
    
    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
