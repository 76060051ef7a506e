/*
 * Handles a client's macro edit by reading an old id and a new id. An empty new id deletes the old
 * macro; otherwise a macro is built from three more strings and stored, and a renamed macro's old
 * id is removed. The reply is a success flag followed, on success, by every macro of the account
 * as JSON.
 */
package net.elvolin.command.core.player;

import java.io.IOException;
import java.util.Collection;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.script.Macro;

public class MacroUpdateCommand extends Command
{
	public MacroUpdateCommand()
	{
	}

	@Override
	public String getCommandId()
	{
		return "CORE.COMMAND.UPDATE.MACRO";
	}

	@Override
	public String getName()
	{
		return "Update Macro";
	}

	@Override
	public String getDescription()
	{
		return "Updates a macro.";
	}

	@Override
	public boolean hasClientSide()
	{
		return true;
	}

	@Override
	public int getCommandLength()
	{
		return 1;
	}

	@Override
	public void handle(CommandRequest cmdReq) throws IOException
	{
		Response res=initializeResponse();

		boolean success=false;

		try
		{
			String oldId=cmdReq.getData().readUTF();
			String newId=cmdReq.getData().readUTF();

			// A delete request carries only the two ids; a set request carries three more strings
			// after them, read in the Macro constructor's order.
			if("".equals(newId))
			{
				cmdReq.getOrigin().getAccount().removeMacro(oldId);
			}
			else
			{
				Macro macro=new Macro(newId,cmdReq.getData().readUTF(),cmdReq.getData().readUTF(),cmdReq.getData().readUTF(),1);

				// On rename the old entry is removed, so the macro is not listed under both ids.
				if(!oldId.equals(macro.getId())) cmdReq.getOrigin().getAccount().removeMacro(oldId);

				cmdReq.getOrigin().getAccount().setMacro(macro);
			}

			success=true;
		}
		catch(Exception ex)
		{
		}

		res.out.writeBoolean(success);

		if(success)
		{
			Collection<String> macroIds=cmdReq.getOrigin().getAccount().listMacros();

			res.out.writeShort(macroIds.size());

			for(String macroId:macroIds)
			{
				try
				{
					res.out.writeUTF(cmdReq.getOrigin().getAccount().getMacro(macroId).toJSONObject().toString());
				}
				catch(Exception ex)
				{
					// The empty string keeps the entries in step with the count written above when
					// one macro cannot be serialized.
					res.out.writeUTF("");
				}
			}
		}

		cmdReq.getOrigin().sendMessage(res.bytes());
	}
}
