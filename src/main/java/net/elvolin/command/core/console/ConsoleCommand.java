/*
 * Turns one line of console input into a queued request for the console-fired command it names.
 * Along the way, every registered console parameter filter gets a chance to rewrite the argument
 * text. One entry point takes the alias and text ready-made from properties. The other reads a raw
 * line from the client's request data and splits it into alias and text itself. Both run the same
 * filter chain, then record "filtered", "opCodeAlias" and sometimes "originalMessage" in the
 * properties. Finally they hand a new CommandRequest to the game queue, using the command that the
 * interpreter maps to the alias.
 */
package net.elvolin.command.core.console;

import java.io.IOException;
import java.util.Collection;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.core.console.parameters.IParameterFilter;
import net.elvolin.state.State;

public class ConsoleCommand extends Command implements IServerInvokedCommand{
	
	@Override
	public String getCommandId(){
		return "CORE.COMMAND.CONSOLE";
	}
	
	@Override
	public String getName(){
		return "Console";
	}
	
	@Override
	public String getDescription(){
		return "Console Gateway Command.";
	}

	@Override
	public int getCommandLength(){
		return 0;
	}
	
	@Override
	public void handle(CommandProperties properties){
		// Becomes true as soon as any filter returns non-null, even if the returned text equals
		// its input.
		boolean         filtered = false;
		IParameterFilter consoleParameterFilter;
		String           message = properties.getString("message");
		String           command = properties.getString("command");
		String   originalMessage = message;
		
		//give each console filter a chance to modify the message, chaining any modifications.
		for(String filterId : (Collection<String>) State.instance().getInterpreter().listConsoleParameterFilters()){
			// Ids whose filter lookup returns null are skipped. Each filter gets the actor and the
			// properties along with the current text.
			if((consoleParameterFilter=State.instance().getInterpreter().getConsoleParameterFilter(filterId))!=null){
				String filtered_msg = consoleParameterFilter.process(message,properties.getCharacter("actor"),properties);
				
				// A null return means "no change", so the text from earlier filters is kept and
				// passed on.
				if(filtered_msg!=null){
					message=filtered_msg;
					filtered=true;
				}
			}
		}
		
		// "originalMessage" is only set when a filter answered, so downstream code should test
		// "filtered" before reading it.
		if(filtered){
			properties.setString("originalMessage", originalMessage);
		}
		
		properties.setBoolean("filtered", filtered);
		properties.setString("opCodeAlias", command);
		
		// message must be non-null here for trim(). The trim also drops the leading space that
		// alias splitting leaves behind.
		State.instance().getGame().addIncomingRequest(
			new CommandRequest(
				getInterpreter().getConsoleFiredCommand(command),
				properties,
				message.trim()
			)
		);
	}

	@Override
	public void handle(CommandRequest request) throws IOException{
		String                   message = null;
		String                   command = null;
		boolean            filtered      = false;
		IParameterFilter consoleParameterFilter;
		String  originalMessage;
		
		// The whole console line arrives as one UTF string.
		message = request.getData().readUTF();
		
		// Only a slash in the first position marks an explicit alias. For example, "/em waves hi"
		// gives command "em" and message " waves hi", while "/loc" gives command "loc" and an
		// empty message.
		if(message.indexOf('/')==0){
			if(message.indexOf(' ')>=0){
				command = message.substring(1, message.indexOf(' '));
				message = message.substring(message.indexOf(' '));
			}else{
				command = message.substring(1);
				message = "";
			}
		}else{
			// Text with no leading slash goes to the world's default console command, and its
			// configured alias may carry its own leading slash.
			command = State.instance().getWorld().getDefaultConsoleCmd();
			
			if(command.indexOf('/')==0){
				command = command.substring(1);
			}
		}
		
		originalMessage = message;
		
		//give each console filter a chance to modify the message, chaining any modifications.
		for(String filterId : (Collection<String>) State.instance().getInterpreter().listConsoleParameterFilters()){
			if((consoleParameterFilter=State.instance().getInterpreter().getConsoleParameterFilter(filterId))!=null){
				String filtered_msg = consoleParameterFilter.process(message,request.getOrigin().getAccount().getActiveCharacter(),request.getProperties());
				
				if(filtered_msg!=null){
					message=filtered_msg;
					filtered=true;
				}
			}
		}
		
		if(filtered){
			request.getProperties().setString("originalMessage", originalMessage);
		}
		
		request.getProperties().setBoolean("filtered", filtered);
		request.getProperties().setString("opCodeAlias", command);
		
		// The new request is built from the incoming request, so the target command still sees the
		// same origin.
		State.instance().getGame().addIncomingRequest(
			new CommandRequest(
				getInterpreter().getConsoleFiredCommand(command),
				request,
				message.trim()
			)
		);
	}
	
	@Override
	public boolean hasClientSide(){
		return true;
	}

}
