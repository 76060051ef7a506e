/*
 * Lets the active character drink an item from its inventory, either themselves or on a named
 * active character within the item's tool range. Nothing happens if the target carries
 * DEBUFF.INTOXICATED. For a DRINK the user can use as a tool, it queues removal of the item and
 * queues an item grant from the "creates" definition. It then applies each listed modifier to the
 * target and records metrics. Any exception ends the command silently.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsumeDrinkCommand extends Command {
	
	protected Command.Response iRes;
	
	@Override
	public String getCommandId() { return "CORE.COMMAND.CONSUME.DRINK"; }
	
	@Override
	public String getName() { return "Consume Drink"; }
	
	@Override
	public String getDescription() { return "Consumes drinks that are placed on the hotbar."; }
	
	@Override
	public boolean hasClientSide() { return true; }
	
	@Override
	public int getCommandLength() { return iRes.length(); }
	
	@Override
	public void handle(CommandRequest commandRequest) {
		try {
			Character    	user				= commandRequest.getOrigin().getAccount().getActiveCharacter();
			Character    	target				= user;
			
			int				inventorySection	= 0;
			int				inventoryIndex		= 0;
			
			ItemInstance	inventoryItem		= null;
			
			CommandProperties            cmdprp                 = null;
			
			// The first byte selects the source. With 0, section 2 is used and one index byte
			// follows. With 1, a section byte and then an index byte follow. Any other value ends
			// the command.
			int				sourceType			= commandRequest.getData().read();
			
			if(!canPerformAction(user)) { return; }
			if(!canPerformActionOn(target)) { return; }
			
			switch(sourceType) {
				case 0:  inventorySection = 2;
						 inventoryIndex   = commandRequest.getData().read();
						 break;
				case 1:  inventorySection = commandRequest.getData().read();
				 		 inventoryIndex   = commandRequest.getData().read();
						 break;
				default: return;
			}
			
			inventoryItem = user.getInventoryItem(inventoryIndex,inventorySection);
			
			// A true flag is followed by a UTF name naming another target.
			if(commandRequest.getData().readBoolean()) {
				/* An unknown target leaves target null, which aborts the command below */
				target = State.instance().findActiveCharacter(commandRequest.getData().readUTF());
				
				// A target whose account is not active ends the command.
				if(target!=null && !((PlayerCharacter)target).getAccount().isActive()) {
					return;
				}
			}
			
			 // Range is checked only when the target is someone else. A tool range of 2 allows a
			 // squared distance of up to 4.
			 if(user!=target) {
				double         distance           = FastMath.distanceSquared(
														user.getLocation(),
														target.getLocation(),
														State.instance().getWorld().getInstance(user.getInstanceId()).getTerrain().getSize());

				if(!(distance<=Math.pow(inventoryItem.getItemDef().getToolRange(),2))) {
					return;
				}
			 }
			
			PlayerCharacter  pTarget    = ((PlayerCharacter)target);
			int    				  intoxicatedCheck       				  = 0;

			// A single DEBUFF.INTOXICATED modifier on the target is enough to block drinking.
			for(BaseModifier bm : target.getCharacterStats().listModifiers()) {
				if(bm.getId().equals("DEBUFF.INTOXICATED")) {
					intoxicatedCheck = 1;
					break;
				}
			}
			
			if(intoxicatedCheck==0) { 
				if(inventoryItem!=null) {
					if("DRINK".equals(inventoryItem.getItemDef().getItemType())) {
						if(user.getCharacterStats().itemUsedAsTool(inventoryItem.getItemDef())) {
							JSONObject        toolDef                = inventoryItem.getItemDef().getToolDef();
							// getInt, getJSONArray and getJSONObject throw a JSONException when
							// the key is missing. The outer catch then ends the command before
							// anything is removed or applied.
							int               consumes               = toolDef.getInt("consumes");
							JSONArray         appliesModifiers       = toolDef.getJSONArray("appliesModifiers");
							JSONObject        imCreate               = toolDef.getJSONObject("creates");

							// After this guard the removal condition below always holds.
							if(inventoryItem.getItemDef().isStackable() && inventoryItem.getStackSize()<consumes) { return; }
							
							/* Consume the item, or decrement stack size if it's stackable */
							if(!inventoryItem.getItemDef().isStackable() || inventoryItem.getStackSize()>=consumes) {
								try {
									cmdprp = new CommandProperties();
									cmdprp.setAccount("account",commandRequest.getOrigin().getAccount());
									cmdprp.setCharacter("character",user);
									// A non-stackable drink removes exactly 1 whatever consumes
									// says. A stackable one with consumes 2 and a stack of 5
									// removes 2, leaving 3.
									cmdprp.setInt("count",(inventoryItem.getItemDef().isStackable()?consumes:1));
									cmdprp.setInt("slotIndex",inventoryIndex);
									cmdprp.setInt("slotType",inventorySection);
									
										State.instance().getGame()
											.addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM",cmdprp);
								}
								catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
							}
							
							try {
								cmdprp = new CommandProperties();
								// The amount comes from FastMath.valueFromRandomDefinition on the
								// "creates" object. The created item goes to the requester's
								// active character, not to the target.
								cmdprp.setInt("amount",FastMath.valueFromRandomDefinition(imCreate));
									cmdprp.setItem("item",State.instance().getWorld().getItemDefinitions().getItemDef(imCreate.getString("itemId")));
								cmdprp.setCharacter("playerCharacter",commandRequest.getOrigin().getAccount().getActiveCharacter());
									
									State.instance().getGame()
										.addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM",cmdprp);
							}
							catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
								
							/* Apply modifiers that drink is set to apply */
							for(int i=0;i<appliesModifiers.length();i++) {
								(target).getCharacterStats()
									.applyModifier(appliesModifiers.getString(i),user);
							}
							
							/* Do things toward metrics here */
							
							if(user instanceof PlayerCharacter && user!=target) {
								((PlayerCharacter)user).getMetricsManager().handleMetricUpdate("CORE.METRIC.ACTION.DRINK.USED",inventoryItem.getItemDef().getItemId());
							}
							// The user gets DRINK.USED only when drinking on someone else, while
							// the target always gets DRINK.CONSUMED when it is a player.
							if(target instanceof PlayerCharacter) {
								((PlayerCharacter)target).getMetricsManager().handleMetricUpdate("CORE.METRIC.ACTION.DRINK.CONSUMED",inventoryItem.getItemDef().getItemId());
							}
						}
					}
				}
			}
		}
		catch(Exception e) { return; }
	}
}
