/*
 * Answers a character-creation extension request with an empty body: handle creates a new internal
 * response, writes nothing into it, wraps it in an outer response and sends that to the request's
 * origin. getCommandLength returns the internal response's length, so it relies on handle having
 * set iRes.
 */
package net.elvolin.command.core.character.creation;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;

import org.slf4j.LoggerFactory;

public class InvokeCharacterCreationExtensionCommand extends Command {

	protected Response iRes;
	
	
	public InvokeCharacterCreationExtensionCommand() {
		LoggerFactory.getLogger(InvokeCharacterCreationExtensionCommand.class);
	}

	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.INVOKE.CHARACTER.CREATION.EXTENSION";
	}

	@Override
	public String getName() {
		return "Invoke Character Creation Extension";
	}

	@Override
	public String getDescription() {
		return "Invokes server side of a character creation extension.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}
	
	@Override
	public void handle(CommandRequest request) throws IOException {
		iRes=initializeInternalResponse();
		
		Response res=initializeResponse();

		res.out.write(iRes.bytes());

		request.getOrigin().sendMessage(res.bytes());
	}
	
	@Override
	public boolean hasClientSide(){
		return true;
	}
}
