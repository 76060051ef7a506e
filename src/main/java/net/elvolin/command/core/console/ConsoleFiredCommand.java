/*
 * Base for console-typed commands: a subclass supplies a primary opcode alias, optional extra
 * aliases and help entries per parameter form. Incoming opcodes are tested against those aliases,
 * and the request-based handle stores the account's active character as "actor" before passing
 * properties and message on to the properties-based handle.
 */
package net.elvolin.command.core.console;

import java.io.IOException;
import java.util.Arrays;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;

public abstract class ConsoleFiredCommand extends Command implements Comparable{
	
	public static class ConsoleCommandParameter{
		
		private String parameterMap;
		private String description;
		
		public ConsoleCommandParameter(String parameterMap,String description){
			this.parameterMap=parameterMap;
			this.description=description;
		}
		
		public String getParameterMap(){
			return parameterMap;
		}
		
		public String getDescription(){
			return description;
		}
		
	}
	
	public abstract String getConsoleOpCodeAlias();
	
	public abstract String[] getConsoleOpCodeAliases();
	
	/**
	 * The primary alias is used as a regular expression that must match the whole opcode; the
	 * extra aliases must match exactly. The array is sorted first because binary search needs
	 * sorted input, and that sort reorders whatever array the subclass returned.
	 */
	public boolean matchesConsoleOpCodeAlias(String opcode){
		boolean b = false;
		
		if(opcode.matches(getConsoleOpCodeAlias())){
			b=true;
		}else if (getConsoleOpCodeAliases()!=null){
			String[] aliases = getConsoleOpCodeAliases();
			
			Arrays.sort(aliases);
			
			if(Arrays.binarySearch(aliases, opcode)>=0){
				b=true;
			}
			
		}
		
		return b;
	}
	
	public void handle(CommandRequest request,String message) throws IOException{
		request.getProperties().setCharacter("actor", request.getOrigin().getAccount().getActiveCharacter());
		
		handle(request.getProperties(),message);
	}
	
	/**
	 * Default is a no-op, so a subclass that overrides neither handle method ignores the message.
	 */
	public void handle(CommandProperties properties,String message){}
	
	public abstract ConsoleCommandParameter[] getConsoleCommandParameters();
	
	public int compareTo(ConsoleFiredCommand c){
		return getConsoleOpCodeAlias().compareTo(c.getConsoleOpCodeAlias());
	}
	
	@Override
	public int compareTo(Object o){
		return compareTo((ConsoleFiredCommand) o);
	}
	
}
