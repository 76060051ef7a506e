/*
 * Looks up one server or world configuration property for a console command and sends the result
 * to the requesting account's connection. The request-based handle records the primary alias as
 * "opCodeAlias" and reads the message text from the request data. The message handler then picks
 * the property source and id from that alias and the message words, and writes a typed reply.
 */
package net.elvolin.command.core.console;

import lombok.SneakyThrows;
import net.elvolin.Server;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPropertyCommand extends ConsoleFiredCommand{
	
	/**
	 * Holds the inner reply payload; it is reassigned on every call, so concurrent calls on one
	 * instance share it.
	 */
	protected Response  iRes;
	
	@Override
	public String getConsoleOpCodeAlias(){
		return "prop";
	}

	@Override
	public String[] getConsoleOpCodeAliases(){
		return new String[]{"sprop","wprop"};
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters(){
		return new ConsoleCommandParameter[]{
				new ConsoleCommandParameter(
					"/prop {serverOrWorld} {propertyId}",
					"Returns the server or world (denoted by 's' or 'w' supplied in {serverOrWorld}) property value for {propertyId}."
				),
				new ConsoleCommandParameter(
					"/sprop {propertyId}",
					"Returns the server property value for {propertyId}."
				),
				new ConsoleCommandParameter(
					"/wprop {propertyId}",
					"Returns the world property value for {propertyId}."
				)
			};
	}

	@Override
	public String getCommandId(){
		return "CORE.COMMAND.GET.PROPERTY";
	}

	@Override
	public String getName(){
		return "Get Server / World Property";
	}

	@Override
	public String getDescription(){
		return "Returns a server or world property value.";
	}

	@Override
	public int getCommandLength(){
		return 2;
	}
	
	@Override
	@SneakyThrows
	public void handle(CommandRequest request){
		// Always stores "prop", the primary alias, which the message handler uses to decide how to
		// parse the message.
		request.getProperties().setString("opCodeAlias", getConsoleOpCodeAlias());
		
		handle(request,request.getData().readUTF());
	}
	
	@Override
	@SneakyThrows
	public void handle(CommandRequest request,String message){
		String command             = request.getProperties().getString("opCodeAlias");
		
		String   propertyId        = null;
		
		boolean  serverProperty    = true;
		
		Object   val               = null;
		
		// Splits on single whitespace characters: " s motd " gives ["s","motd"], so the value is a
		// server property with id "motd", while "s  motd" gives ["s","","motd"] and an empty id.
		String[] messageValues     = message.trim().split("\\s");
		
		iRes = initializeInternalResponse();
		
		if("prop".equals(command)){
			serverProperty = messageValues[0].equalsIgnoreCase("s");
			
			propertyId     = messageValues[1];
		}else if("sprop".equals(command)){
			serverProperty = true;
			
			propertyId     = messageValues[0];
		}else if("wprop".equals(command)){
			serverProperty = false;
			
			propertyId     = messageValues[0];
		}
		
		if(serverProperty){
			val = Server.getServerProperty(propertyId);
		}else{
			val = State.instance().getWorld().getWorldConfigProperty(propertyId);
		}
		
		// Reply layout: server flag, property id, one type byte, then the value as large UTF text.
		iRes.out.writeBoolean(serverProperty);
		
		iRes.out.writeUTF(propertyId);
		
		// Type byte 1 marks a JSON object and 2 a JSON array; 0 covers everything else, and a
		// missing (null) value is sent as the text "null".
		if(val instanceof JSONObject){
			iRes.out.write(1);
			
			iRes.out.writeLargeUTF(val.toString());
		}else if(val instanceof JSONArray){
			iRes.out.write(2);
			
			iRes.out.writeLargeUTF(val.toString());
		}else{
			iRes.out.write(0);
		
			iRes.out.writeLargeUTF(String.valueOf(val));
		}
		
		// The inner payload is copied into the outer response, and only the outer bytes go out on
		// the connection.
		Response res;
		
		(res = initializeResponse()).out.write(iRes.bytes());
		
		request.getOrigin().getAccount().getConnection().sendMessage(res.bytes(),0,res.length());
	}
	
	@Override
	public boolean hasClientSide(){
		return true;
	}
}
