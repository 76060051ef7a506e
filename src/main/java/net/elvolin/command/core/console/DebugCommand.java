/*
 * Sets the sending account's debug level and replies with a single byte holding the level the
 * account then reports. The value arrives either as one unsigned byte in binary request data or as
 * decimal text typed at the console.
 */
package net.elvolin.command.core.console;

import java.io.IOException;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;

public class DebugCommand extends ConsoleFiredCommand{

	@Override
	public String getConsoleOpCodeAlias(){
		return "debug";
	}

	@Override
	public String[] getConsoleOpCodeAliases(){
		return null;
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters(){
		return new ConsoleCommandParameter[]{
			new ConsoleCommandParameter(
				"{debugLevel}",
				"Sets the debug level to the specified value."
			)
		};
	}

	@Override
	public String getCommandId(){
		return "CORE.COMMAND.DEBUG";
	}
	
	@Override
	public String getName(){
		return "Debug";
	}
	
	@Override
	public String getDescription(){
		return "Set Debugging Level.";
	}

	@Override
	public int getCommandLength(){
		return 1;
	}
	
	@Override
	public void handle(CommandRequest request) throws IOException{
		// readUnsignedByte yields 0 to 255.
		applyDebugLevel(request,request.getData().readUnsignedByte());
	}
	
	@Override
	public void handle(CommandRequest request,String message){
		try{
			// Text that does not parse, such as "abc", throws and is swallowed here, so no reply
			// is sent.
			applyDebugLevel(request,Integer.parseInt(message));
		}catch(Exception e){}
	}
	
	private void applyDebugLevel(CommandRequest request,int level) throws IOException{
		Response res = initializeResponse();
		
		// The reply reads the level back from the account instead of echoing the requested value,
		// so the client sees what the account actually stores.
		request.getOrigin().getAccount().setDebugLevel(level);
		
		res.out.writeByte(request.getOrigin().getAccount().getDebugLevel());
		
		request.getOrigin().sendMessage(res.bytes());
	}
	
	@Override
	public boolean hasClientSide(){
		return true;
	}

}
