/*
 * Notifies every active player in a character's instance of a change to one of its advancements.
 * The notice starts with the mode byte, then the same NPC-or-player header used by the action
 * notices, then the advancement id.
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
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerAdvancementCommand extends Command implements IServerInvokedCommand
{
	protected Response iRes;

	public PlayerAdvancementCommand()
	{
	}

	@Override
	public String getCommandId()
	{
	    return "CORE.COMMAND.PLAYER.ADVANCEMENT";
	}

	@Override
	public String getName()
	{
	    return "Character advancement change";
	}

	@Override
	public String getDescription()
	{
	    return "Handles a character's advancement change notification.";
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
		int       mode       =cmdProps.getInt      ("mode");
		Character target     =cmdProps.getCharacter("character");
		String    advancement=cmdProps.getString   ("advancement");

		// Recipients are every active player in the target's instance, with no distance filter.
		List<PlayerCharacter> chars=State.instance().listActiveCharactersInInstance(target.getInstanceId());

		iRes=initializeInternalResponse();

		// The mode comes before the character header here, whereas ChargeActionCommand writes it
		// after the header, so a client reader must follow each command's own order.
		iRes.out.write(mode);

		// A character that is neither an NPC nor a player gets no header, and the advancement id
		// then follows the mode directly.
		if(target instanceof NonPlayerCharacter)
		{
			iRes.out.write(0);
			iRes.out.writeDouble(((NonPlayerCharacter)target).getNpcId());
		}
		else if(target instanceof PlayerCharacter)
		{
			iRes.out.write(1);
			iRes.out.writeUTF(target.getName());
		}
		
		iRes.out.writeUTF(advancement);

		Response res=initializeResponse();

        res.out.write(iRes.bytes());

		// When the instance has no active list, the notice is built but not sent.
		if(chars!=null)
		{
			for(PlayerCharacter targetCharacter:chars)
			{
				targetCharacter.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
			}
		}
	}
}
