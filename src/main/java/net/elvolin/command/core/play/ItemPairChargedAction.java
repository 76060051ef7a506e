/*
 * Completes a tool-charged use of an item pair. It re-reads the inventory slot from the stored
 * properties and checks three things: the item there is of type ITEM.PAIR, it counts as a tool for
 * the character, and it passes the stamina check. It then submits three requests to the game in
 * order: remove the pair, then assign two single items. Both new items get the same pair id from a
 * world-wide counter and inherit the pair's quest and dungeon values.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.action.BaseChargedAction;

import org.json.JSONObject;

final class ItemPairChargedAction extends BaseChargedAction
{
	/**
	 * Holds the request that started the charge; "character" and "slotIndex" are read from it only
	 * when charging completes, so the slot is checked against the inventory as it is at that
	 * moment.
	 */
	private CommandProperties properties;	
	
	public ItemPairChargedAction(CommandProperties properties,Item item)
	{
		// Registers the charge against the item as a TOOL action.
		super(item,"TOOL");
		this.properties=properties;
	}

	/**
	 * An interrupted pairing needs no cleanup, since nothing is changed until the charge
	 * completes.
	 */
	@Override
	public final void actionInterrupted()
	{
	}

	@Override
	public final void actionFullyCharged()
	{
		// Any exception while reading the properties, the slot or the checks is swallowed, and no
		// item is given or taken.
		try
		{
			Character     character     = properties.getCharacter   ("character");
			int           slotIndex     = properties.getInt         ("slotIndex");
			// Slot type 2 here must match the slotType sent with the remove request below, so the
			// item that was checked is the one removed.
			ItemInstance  itemInstance  = character.getInventoryItem(slotIndex,2);
			
			if("ITEM.PAIR".equals(itemInstance.getItemDef().getItemType()) &&
			   character.getCharacterStats().itemUsedAsTool(itemInstance.getItemDef()) &&
			   character.getCharacterStats().satisfiesStaminaRequirement(itemInstance.getItemDef(),0,true))
			{
				// carry the dungeon/quest data of the pair over to both items
				
				boolean isQuestItem      = itemInstance.isQuestItem();
				boolean isDungeonItem    = itemInstance.isDungeonItem();
				String  questDef         = itemInstance.getQuestDef();
				long    dungeonInstanceId= itemInstance.getDungeonInstanceId();

				// first - remove ITEM.PAIR from inventory
				
				try
				{
					CommandProperties removeItemPairProperties=new CommandProperties();
					
					// The id is taken once and put into both items' data, which is what ties the
					// two items together as a pair.
					long itemPairId  =nextItemPairId();
					
					if(character instanceof PlayerCharacter)
					{
						removeItemPairProperties.setAccount("account",((PlayerCharacter)character).getAccount());
					}
					
					removeItemPairProperties.setCharacter("character",character);
					removeItemPairProperties.setInt      ("count"    ,1);
					removeItemPairProperties.setInt      ("slotIndex",slotIndex);
					removeItemPairProperties.setInt      ("slotType" ,2);

					// Removal is submitted before either assign; an exception from any submission
					// skips all the submissions after it, so a failed removal request gives no
					// items.
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM",removeItemPairProperties);
					
					
					// second - give first item in ITEM.PAIR
					
					CommandProperties assignItem0Properties=new CommandProperties();
					
					JSONObject itemPairData=new JSONObject();
					
					itemPairData.put("itemPairId",itemPairId);

					assignItem0Properties.setBoolean  ("isQuestItem"      ,isQuestItem);
					assignItem0Properties.setBoolean  ("isDungeonItem"    ,isDungeonItem);
					assignItem0Properties.setString   ("questDef"         ,questDef);
					assignItem0Properties.setLong     ("dungeonInstanceId",dungeonInstanceId);
					assignItem0Properties.setInt      ("amount"           ,1);
					// The single item's definition id is built from the pair's subtype with an
					// ITEM. prefix, and both assign requests use this same definition.
					assignItem0Properties.setItem     ("item"             ,State.instance().getWorld().getItemDefinitions().getItemDef("ITEM."+itemInstance.getItemDef().getItemSubType()));
					assignItem0Properties.setCharacter("playerCharacter"  ,character);
					assignItem0Properties.set         ("userDefinedData"  ,itemPairData);
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM",assignItem0Properties);
					
					
					// third - give second item in ITEM.PAIR
					
					CommandProperties assignItem1Properties=new CommandProperties();
					
					// A fresh JSON object is made for the second item, so the two requests do not
					// share one mutable data object.
					itemPairData=new JSONObject();
					
					itemPairData.put("itemPairId",itemPairId);
					
					assignItem1Properties.setBoolean  ("isQuestItem"      ,isQuestItem);
					assignItem1Properties.setBoolean  ("isDungeonItem"    ,isDungeonItem);
					assignItem1Properties.setString   ("questDef"         ,questDef);
					assignItem1Properties.setLong     ("dungeonInstanceId",dungeonInstanceId);
					assignItem1Properties.setInt      ("amount"           ,1);
					assignItem1Properties.setItem     ("item"             ,State.instance().getWorld().getItemDefinitions().getItemDef("ITEM."+itemInstance.getItemDef().getItemSubType()));
					assignItem1Properties.setCharacter("playerCharacter"  ,character);
					assignItem1Properties.set         ("userDefinedData"  ,itemPairData);
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM",assignItem1Properties);
					
				}
    			catch(CommandNotSupportedException ex)
    			{
				}
				catch(IsNotServerInvokedCommand ex)
				{
				}
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Returns the next pair id from a world global property and stores it back, so the counter
	 * persists between calls. Synchronized makes the read, increment and write one step for
	 * threads calling this method. If the property is absent it starts at 0, so the first id is 1;
	 * a stored 41 yields and stores 42.
	 */
	private static synchronized long nextItemPairId()
	{
		if(!State.instance().getWorld().hasGlobalProperty("net.elvolin.next.item.pair.id"))
		{
			State.instance().getWorld().setGlobalProperty("net.elvolin.next.item.pair.id",(long)0);
		}

		long nextItemPairId=State.instance().getWorld().getGlobalPropertyAsLong("net.elvolin.next.item.pair.id")+1;
		
		State.instance().getWorld().setGlobalProperty("net.elvolin.next.item.pair.id",nextItemPairId);
		
		return nextItemPairId;
	}
}
