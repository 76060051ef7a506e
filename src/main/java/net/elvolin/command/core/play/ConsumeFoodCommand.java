/*
 * Lets the active character eat an item from its inventory, either themselves or on a named active
 * character within the item's tool range. Nothing happens if the target carries DEBUFF.SATED or is
 * already full on everything the food gives. With consumes 0, healing and restoration are scaled
 * through the character stats and nothing is removed. Otherwise the consumed count is queued for
 * removal and the raw heals and restores values are applied. Metrics are recorded at the end. Any
 * exception ends the command silently.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.util.FastMath;

import org.json.JSONObject;

public class ConsumeFoodCommand extends Command {

	protected Command.Response iRes;

	@Override
	public String getCommandId() { return "CORE.COMMAND.CONSUME.FOOD"; }

	@Override
	public String getName() { return "Consume Food"; }

	@Override
	public String getDescription() { return "Consumes food that is placed on the hotbar."; }

	@Override
	public boolean hasClientSide() { return true; }

	@Override
	public int getCommandLength() { return iRes.length(); }

	@Override
	public void handle(CommandRequest commandRequest) {
		try {
			Character    			user				= commandRequest.getOrigin().getAccount().getActiveCharacter();
			Character    			target				= user;

			int				inventorySection	= 0;
			int				inventoryIndex		= 0;

			ItemInstance			inventoryItem		= null;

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

				if(target!=null && !((PlayerCharacter)target).getAccount().isActive()) {
					return;
				}
			}

			 // Range is checked only when the target is someone else, using squared distance
			 // against the squared tool range.
			 if(user!=target) {
				double         distance           = FastMath.distanceSquared(
														user.getLocation(),
														target.getLocation(),
														State.instance().getWorld().getInstance(user.getInstanceId()).getTerrain().getSize());

				if(!(distance<=Math.pow(inventoryItem.getItemDef().getToolRange(),2))) {
					return;
				}
			 }

			if(inventoryItem==null) {
				return;
			}

			PlayerCharacter  pTarget    = ((PlayerCharacter)target);
			int    				  satedCheck       				  = 0;

			// A single DEBUFF.SATED modifier on the target is enough to block eating.
			for(BaseModifier bm : target.getCharacterStats().listModifiers()) {
				if(bm.getId().equals("DEBUFF.SATED")) {
					satedCheck = 1;
					break;
				}
			}

			if(satedCheck==0) {
				if("FOOD".equals(inventoryItem.getItemDef().getItemType())) {
					if(user.getCharacterStats().itemUsedAsTool(inventoryItem.getItemDef())) {
						JSONObject        toolDef                = inventoryItem.getItemDef().getToolDef();
						// Unlike the drink command, missing keys default to 0 here rather than
						// throwing.
						int               consumes               = (toolDef.has("consumes")?toolDef.getInt("consumes"):0);
						int               heals                  = (toolDef.has("heals")?toolDef.getInt("heals"):0);
						int               restores               = (toolDef.has("restores")?toolDef.getInt("restores"):0);

						// The food is refused only when every stat it touches is already full.
						// Heals 5 and restores 3 with full health and full stamina returns here.
						// Heals 5 and restores 0 with full health returns at the second test.
						// Heals 5 and restores 3 with full health but low stamina continues, and
						// only the stamina step applies below. Heals 0 and restores 0 passes all
						// three tests.
						if(heals>0 && target.getCharacterStats().getCurrentHealth()>=target.getCharacterStats().getMaximumHealth() &&
						   restores>0 && target.getCharacterStats().getCurrentStamina()>=target.getCharacterStats().getMaximumStamina()) {
							     return;
						     }
						else if(restores==0 && heals>0 && target.getCharacterStats().getCurrentHealth()>=target.getCharacterStats().getMaximumHealth()) {
								 return;
						}
						else if(heals==0 && restores>0 && target.getCharacterStats().getCurrentStamina()>=target.getCharacterStats().getMaximumStamina()) {
								 return;
						}

						/* Apply healing and restoration if healing or restoration can be applied at all */
						if(consumes==0) {
							/* Heal target if heals>0 and health is below max */
							if(heals>0 && target.getCharacterStats().getCurrentHealth()<target.getCharacterStats().getMaximumHealth()) {
								// The same second argument and a CharacterItemUse built from the
								// user and the item are passed to both getHealingAmount and
								// modifyHealth.
								int          healAdjustFood              	    = target.getCharacterStats().getHealingAmount(heals,2,new CharacterItemUse(user,inventoryItem.getItemDef()));

								target.getCharacterStats().modifyHealth(healAdjustFood,2,new CharacterItemUse(user,inventoryItem.getItemDef()));
							}
							/* Restore target if restores>0 and stamina is below max */
							if(restores>0 && target.getCharacterStats().getCurrentStamina()<target.getCharacterStats().getMaximumStamina()) {
								// Stamina follows the same pattern as health, with the adjusted
								// amount computed first and then applied.
								int          restoreAdjustFood              = target.getCharacterStats().getRestorativeAmount(restores,10,new CharacterItemUse(user,inventoryItem.getItemDef()));

								target.getCharacterStats().modifyStamina(restoreAdjustFood,10,new CharacterItemUse(user,inventoryItem.getItemDef()));
							}
						}
						else if(inventoryItem.getStackSize()>=consumes) {
								/* Consume the item, or decrement stack size if it's stackable */
								try {
									// The removal is queued before healing. This branch then
									// applies the raw heals and restores values with the item
									// definition as the source, not amounts scaled through
									// getHealingAmount. When the stack holds fewer than consumes,
									// nothing is removed or applied, yet the metrics below still
									// update.
									cmdprp = new CommandProperties();
									cmdprp.setAccount("account",commandRequest.getOrigin().getAccount());
									cmdprp.setCharacter("character",user);
									cmdprp.setInt("count", consumes);
									cmdprp.setInt("slotIndex", inventoryIndex);
									cmdprp.setInt("slotType", inventorySection);

										State.instance().getGame()
											.addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM",cmdprp);
								}
								catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}

							/* Heal target if heals>0 and health is below max */
							if(heals>0 && target.getCharacterStats().getCurrentHealth()<target.getCharacterStats().getMaximumHealth()) {
								(target).getCharacterStats().modifyHealth(heals,2,inventoryItem.getItemDef());
							}
							/* Restore target if restores>0 and stamina is below max */
							if(restores>0 && target.getCharacterStats().getCurrentStamina()<target.getCharacterStats().getMaximumStamina()) {
								(target).getCharacterStats().modifyStamina(restores,10,inventoryItem.getItemDef());
							}
						}

						/* Do things toward metrics here */

						if(user instanceof PlayerCharacter && user!=target) {
							((PlayerCharacter)user).getMetricsManager().handleMetricUpdate("CORE.METRIC.ACTION.FOOD.USED",inventoryItem.getItemDef().getItemId());
						}
						// The user gets FOOD.USED only when feeding someone else, while the target
						// always gets FOOD.CONSUMED when it is a player.
						if(target instanceof PlayerCharacter) {
							((PlayerCharacter)target).getMetricsManager().handleMetricUpdate("CORE.METRIC.ACTION.FOOD.CONSUMED",inventoryItem.getItemDef().getItemId());
						}
					}
				}
			}
		}
		catch(Exception e) { return; }
	}
}
