/*
 * Broadcasts that a character was awarded an achievement to every active player in the world, not
 * just its instance. The notice holds the character's data and the achievement id. It also holds
 * the value stored for that award in the character's stats, sent as a double.
 */
package net.elvolin.command.core.player;

import java.util.List;

import lombok.SneakyThrows;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerAchievementCommand extends Command implements IServerInvokedCommand
{
	protected Response iRes;

	public PlayerAchievementCommand()
	{
	}

	@Override
	public String getCommandId()
	{
	    return "CORE.COMMAND.PLAYER.ACHIEVEMENT";
	}

	@Override
	public String getName()
	{
	    return "Character achievement award";
	}

	@Override
	public String getDescription()
	{
	    return "Handles a character's achievement award notification.";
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
		Character            target     =cmdProps.getCharacter("character");
		// Taken from all active characters, so the notice is limited by neither instance nor
		// distance.
		List<PlayerCharacter> chars      =State.instance().listActiveCharacters();

		iRes=initializeInternalResponse();

		Character.characterToData(iRes.out,target);

		iRes.out.writeUTF (cmdProps.getString("achievement"));
		iRes.out.writeDouble(target.getCharacterStats().getAchievementAwarded(cmdProps.getString("achievement")));

		Response res=initializeResponse();

        res.out.write(iRes.bytes());

		// The notice is built even when the list is null; it is then simply not sent.
		if(chars!=null)
		{
			for(PlayerCharacter targetCharacter:chars)
			{
				targetCharacter.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
			}
		}
	}
}
