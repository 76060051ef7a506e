/*
 * Server-side command that reports a character's item use. After the canPerformAction gate, it
 * records an item-used metric for players and requests the item's sound at the character's
 * position. It may also start the item's tool or weapon recharge. Finally it sends an encoded
 * notice to the actor and to nearby players in its instance. Only the properties overload does
 * work; the request overload is empty.
 */
package net.elvolin.command.core.player;

import java.util.List;

import lombok.SneakyThrows;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.util.FastMath;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionPerformedCommand extends Command implements IServerInvokedCommand
{
	/**
	 * Body of the last notice built by handle; getCommandLength reports its length, so it is only
	 * meaningful after handle has set it.
	 */
	protected Response iRes;

	public ActionPerformedCommand()
	{
	}

	@Override
	public String getCommandId()
	{
		return "CORE.COMMAND.ACTION.PERFORMED";
	}

	@Override
	public String getName()
	{
		return "Perform Action";
	}

	@Override
	public String getDescription()
	{
		return "Handles alerting clients that a character has performed an action.";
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
		Character playerCharacter = cmdProps.getCharacter("character");
		Item      item            = cmdProps.getItem     ("item");
		String    actionType      = cmdProps.getString   ("actionType");
		// Defaults to false, so callers that omit the flag send a notice without starting a
		// recharge.
		boolean   triggerRecharge = cmdProps.getBoolean  ("triggerRecharge",false);

		if(!canPerformAction(playerCharacter)) return;

		if(playerCharacter instanceof PlayerCharacter)
		{
			try
			{
				// The metric data names the item id and action type; a JSON error drops only the
				// metric, not the rest of the action.
				JSONObject metricData=new JSONObject();
				
				metricData.put("item",item.getItemId());
				metricData.put("actionType",actionType);
				
				((PlayerCharacter)playerCharacter).getMetricsManager().handleMetricUpdate("CORE.METRIC.ITEM.USED",metricData);
			}
			catch(JSONException ex)
			{
			}
		}

		if(item.hasSoundEffect())
		{
			try
			{
				CommandProperties commandProperties    =new CommandProperties();

				commandProperties.setInstance("instance",State.instance().getWorld().getInstance(playerCharacter.getInstanceId()));
				commandProperties.setPoint   ("location",playerCharacter.getLocation());
				commandProperties.setAudioDefinition("audio",item.getSoundEffect());

				State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND",commandProperties);
			}
			catch(CommandNotSupportedException | IsNotServerInvokedCommand ex)
			{
			}
		}

		// Only TOOL and WEAPON pick a recharge time; any other action type starts no recharge even
		// when the flag is set.
		if(triggerRecharge)
		{
			if(actionType.equals("TOOL"))
			{
				playerCharacter.getCharacterStats().invokeRecharge(item,item.getToolRecharge());
			}
			else if(actionType.equals("WEAPON"))
			{
				playerCharacter.getCharacterStats().invokeRecharge(item,item.getWeaponRecharge());
			}
		}
		
		iRes=initializeInternalResponse();

		// Header: a 0 byte and the NPC id as a double for NPCs, or a 1 byte and the name for
		// players, so the client can tell which kind of character follows.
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

		iRes.out.writeUTF(item.getItemId());
		iRes.out.writeUTF(actionType);
		iRes.out.writeBoolean(triggerRecharge);

		Response res=initializeResponse();

		res.out.write(iRes.bytes());

		for(PlayerCharacter targetCharacter:State.instance().listActiveCharactersInInstance(playerCharacter.getInstanceId()))
		{
			// The actor always gets the notice; other players get it only when their squared
			// distance is under 40*40 = 1600. For example, an offset of 30 and 30 gives 1800 and
			// is skipped. The terrain size is passed to the distance function along with both
			// points.
			if(targetCharacter==playerCharacter || FastMath.distanceSquared(playerCharacter.getLocation(),targetCharacter.getLocation(),State.instance().getWorld().getInstance(playerCharacter.getInstanceId()).getTerrain().getSize())<(40*40))
			{
				targetCharacter.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
			}
		}
	}
}
