/*
 * Notifies clients that a character has started or interrupted a charge, sending the mode, item
 * definition id and action type. The notice goes first to the actor and to players within 40 units
 * in its instance. It then goes to party members who did not already get it.
 */
package net.elvolin.command.core.player;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.party.Party;
import net.elvolin.util.FastMath;

public class ChargeActionCommand extends Command implements IServerInvokedCommand
{
	/**
	 * Body of the last notice; getCommandLength reads its length, so handle must have run first.
	 */
	protected Response iRes;

	public ChargeActionCommand()
	{
	}

	@Override
	public String getCommandId()
	{
		return "CORE.COMMAND.CHARGE.ACTION";
	}

	@Override
	public String getName()
	{
		return "Charge Action";
	}

	@Override
	public String getDescription()
	{
		return "Handles alerting clients that a charge action has been initiated or interrupted.";
	}

	@Override
	public boolean hasClientSide()
	{
		return true;
	}

	@Override
	public int getCommandLength()
	{
		return iRes.length();
	}

	@Override
	public void handle(CommandRequest cmdReq)
	{
	}

	@Override
	@SneakyThrows
	public void handle(CommandProperties cmdProps)
	{
		Character playerCharacter=cmdProps.getCharacter("character");
		String    itemDefId      =cmdProps.getString   ("itemDefId");
		String    actionType     =cmdProps.getString   ("actionType");
		int       mode           =cmdProps.getInt      ("mode");

		// If the character may not act, no notice is sent.
		if(!canPerformAction(playerCharacter)) return;
		
		iRes=initializeInternalResponse();

		if(playerCharacter instanceof NonPlayerCharacter)
		{
			iRes.out.write(0);
			iRes.out.writeDouble(((NonPlayerCharacter)playerCharacter).getNpcId());
		}
		else if(playerCharacter instanceof PlayerCharacter)
		{
			iRes.out.write(1);
			iRes.out.writeUTF(playerCharacter.getName());
		}
		
		iRes.out.writeByte(mode);
		iRes.out.writeUTF(itemDefId);
		iRes.out.writeUTF(actionType);

		Response res=initializeResponse();

		res.out.write(iRes.bytes());
		
		// characters that already received the message, so party members are not notified twice
		List<PlayerCharacter> playerCharacters=new ArrayList<>();

		for(PlayerCharacter targetCharacter:State.instance().listActiveCharactersInInstance(playerCharacter.getInstanceId()))
		{
			// Same radius rule as action notices: the actor always, others only when their squared
			// distance is below 1600.
			if(targetCharacter==playerCharacter || FastMath.distanceSquared(playerCharacter.getLocation(),targetCharacter.getLocation(),State.instance().getWorld().getInstance(playerCharacter.getInstanceId()).getTerrain().getSize())<(40*40))
			{
				targetCharacter.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);

				playerCharacters.add(targetCharacter);
			}
		}

		// The party pass runs only for player characters that are in a party; NPC notices stop at
		// the radius broadcast.
		if((playerCharacter instanceof PlayerCharacter) && ((PlayerCharacter)playerCharacter).isInParty())
		{
			Party party=State.instance().getWorld().getPartyManager().getParty(((PlayerCharacter)playerCharacter).getPartyId());

			for(PlayerCharacter targetCharacter:(List<PlayerCharacter>)party.listMembers())
			{
				// The actor was already sent the notice above, and members in range are found in
				// the list, so no one gets it twice. Members are not filtered by instance here.
				if(targetCharacter!=playerCharacter && !playerCharacters.contains(targetCharacter))
				{
					targetCharacter.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
				}
			}
		}
	}
}
