/*
 * Completes a tool charge that sets the player's home. If the active character of the stored
 * account meets the stamina check, it records a spell-cast metric and submits an action-performed
 * request with recharge enabled. It then sets home to the character's current instance and
 * position by calling SetHomeCommand directly.
 */
package net.elvolin.command.core.play;

import java.io.IOException;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.ConsoleFiredCommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.action.BaseChargedAction;

final class SetHomeChargedAction extends BaseChargedAction
{
	private CommandProperties properties;	
	
	public SetHomeChargedAction(CommandProperties properties,Item item)
	{
		super(item,"TOOL");
		this.properties=properties;
	}

	@Override
	public final void actionInterrupted()
	{
	}

	@Override
	public final void actionFullyCharged()
	{
		// The character is looked up through the account when the charge finishes, not when it
		// began, so the home is taken from where the character stands now.
		PlayerCharacter character = properties.getAccount("account").getActiveCharacter();

		if(character.getCharacterStats().satisfiesStaminaRequirement(getItem(),0,true))
		{
			properties.getAccount("account").getActiveCharacter().getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.CAST",getItem().getItemId());
			
			try
			{
				CommandProperties chargeActionProperties=new CommandProperties();
				
				chargeActionProperties.setCharacter("character",properties.getAccount("account").getActiveCharacter());
				chargeActionProperties.setItem     ("item"     ,getItem());
				chargeActionProperties.setString   ("actionType","TOOL");
				chargeActionProperties.setBoolean  ("triggerRecharge",true);
				
				// With actionType TOOL and triggerRecharge true, the action-performed handler
				// starts the item's tool recharge.
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED",chargeActionProperties);
			}
			catch(CommandNotSupportedException | IsNotServerInvokedCommand ex)
			{
			}

			try
			{
				CommandProperties setHomeProperties=new CommandProperties();
				
				setHomeProperties.setPlayerCharacter("character",properties.getAccount("account").getActiveCharacter());
				// The home pairs the instance id with the position, so it names the place within
				// that instance.
				setHomeProperties.setLocation("home",new Location(properties.getAccount("account").getActiveCharacter().getInstanceId(),properties.getAccount("account").getActiveCharacter().getLocation()));
				
				SetHomeCommand.setHome(setHomeProperties);
			}
			catch(IOException ex)
			{
			}
			catch(ConsoleFiredCommandNotSupportedException ex)
			{
			}
		}
	}
}
