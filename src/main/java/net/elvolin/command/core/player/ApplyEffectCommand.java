/*
 * Applies a named effect to a character for every active player in the character's instance. If
 * the effect name loads as an ICharacterEffect class, the effect runs on the server once per
 * player with the parsed initData. Otherwise the name and raw data are sent to those players'
 * clients.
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
import net.elvolin.state.character.effect.ICharacterEffect;

import org.json.JSONObject;

public class ApplyEffectCommand extends Command implements IServerInvokedCommand
{
	protected Response iRes;

	public ApplyEffectCommand()
	{
	}

	@Override
	public String getCommandId()
	{
	    return "CORE.COMMAND.PLAYER.APPLY.EFFECT";
	}

	@Override
	public String getName()
	{
	    return "Character apply effect";
	}

	@Override
	public String getDescription()
	{
	    return "Applys a visual effect to a character.";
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
		// If the instance has no list of active characters, nothing is applied or sent.
		List<PlayerCharacter> chars      =State.instance().listActiveCharactersInInstance(target.getInstanceId());

		if(chars!=null)
		{
			String effectName=cmdProps.getString("effect");
			String effectData=cmdProps.getString("initData");
			
			ICharacterEffect effect=createEffect(effectName);

			if(effect!=null)
			{
				try
				{
					// initData must be valid JSON text; a parse error or an exception from any
					// trigger ends the loop, so players after the failing one get no effect.
					JSONObject data=new JSONObject(effectData);
					
					// Every player triggers the same effect object with the same data object.
					for(PlayerCharacter pchar:chars)
					{
						effect.trigger(State.instance().getWorld().getInstance(target.getInstanceId()),pchar,data);
					}
				}
				catch(Exception ex)
				{
					return;
				}
			}
			else
			{
				// The client-side path writes the target's data, then the effect name, then
				// initData as a large string.
				iRes=initializeInternalResponse();

				Character.characterToData(iRes.out,target);
				
				iRes.out.writeUTF (effectName);
				iRes.out.writeLargeUTF(effectData);

				Response res=initializeResponse();

		        res.out.write(iRes.bytes());

				// There is no distance filter here: every active player in the instance receives
				// the notice.
				for(PlayerCharacter targetCharacter:chars)
				{
					targetCharacter.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
				}
			}
		}
	}
	
	/**
	 * Loads the class named exactly by the effect string and creates it through its no-argument
	 * constructor. A missing class, a failed construction, or a class that is not an
	 * ICharacterEffect all yield null, which sends the effect to clients instead.
	 */
	private static ICharacterEffect createEffect(String effect)
	{
		try
		{
			return (ICharacterEffect)ApplyEffectCommand.class.getClassLoader().loadClass(effect).newInstance();
		}
		catch(Exception ex)
		{
			return null;
		}
	}
}
