/*
 * Replies with details about where the sender is. In play mode the point is the active character's
 * location; in any other mode it is the account's editing location. The reply holds x and y as
 * shorts, a chunk id as an int, and biome, elevation and mapping score as bytes. Next comes the
 * temperature as a double, then a province flag with an optional name. Terrain, temperature and
 * the instance check always use the active character's instance id, even when the coordinates come
 * from the editing location. The binary route sends no text.
 */
package net.elvolin.command.core.console;

import java.io.IOException;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.world.politics.Province;

public class LocCommand extends ConsoleFiredCommand{
	
	@Override
	public String getConsoleOpCodeAlias(){
		return "location";
	}

	@Override
	public String[] getConsoleOpCodeAliases(){
		return new String[]{"loc"};
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters(){
		return new ConsoleCommandParameter[]{
			new ConsoleCommandParameter(
				"",
				"Returns some information about the current player's location."
			)
		};
	}
	
	@Override
	public String getCommandId(){
		return "CORE.COMMAND.LOC";
	}
	
	@Override
	public String getName(){
		return "Player Location";
	}
	
	@Override
	public String getDescription(){
		return "Prints location of current character.";
	}

	@Override
	public int getCommandLength(){
		return 8;
	}
	
	@Override
	public void handle(CommandRequest request) throws IOException{
		handle(request,null);
	}
	
	@Override
	public void handle(CommandRequest request,String message) throws IOException{
		Response        res  = initializeResponse();
		int             x    = 0;
		int             y    = 0;
		
		// Only MODE_PLAY reads the character's position; every other mode uses the editing
		// location.
		if(request.getOrigin().getAccount().getGameMode()==Account.MODE_PLAY){
			x = request.getOrigin().getAccount().getActiveCharacter().getLocation().getX();
			
			y = request.getOrigin().getAccount().getActiveCharacter().getLocation().getY();
		}else{
			x = request.getOrigin().getAccount().getEditingLocation().getX();
			y = request.getOrigin().getAccount().getEditingLocation().getY();
		}
		
		// writeShort keeps only the low 16 bits of each coordinate.
		res.out.writeShort(x);
		res.out.writeShort(y);
		// The chunk id is looked up in the terrain of the active character's instance for the
		// chosen (x, y).
		res.out.writeInt(
			State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId()).getTerrain().getChunkIdForCoord(
				x,
				y
			)
		);
		// writeByte keeps the low 8 bits of the biome, elevation and mapping score values.
		res.out.writeByte(
			State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId()).getTerrain().getBiomeAt(
				x,
				y
			)
		);
		res.out.writeByte(
			State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId()).getTerrain().getElevationAt(
				x,
				y
			)
		);
		res.out.writeByte(
			State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId()).getTerrain().getMappingScoreAt(
				x,
				y
			)
		);
		// Temperature is requested for a Location built from the instance id and the same x and y.
		res.out.writeDouble(
				State.instance().getWorld().getSubsystems().getEnvironment().getTemperatureForLocation(new Location(request.getOrigin().getAccount().getActiveCharacter().getInstanceId(),x,y))
			);
		
		//in instance 0, when the world has politics, also report the province at this location.
		if(State.instance().getWorld().hasPolitics() && request.getOrigin().getAccount().getActiveCharacter().getInstanceId()==0){
			Province province = State.instance().getWorld().getPolitics().getProvinceAt(new Point(x,y));
			
			// The flag tells the client whether a province name string follows.
			res.out.writeBoolean(province!=null);
			
			if(province!=null){
				res.out.writeUTF(province.getName());
			}
		} else{
			// Writing false in the else branch means every reply ends with the flag, whether the
			// world has no politics or the instance is not 0.
			res.out.writeBoolean(false);
		}
		
		// The reply goes only to the origin of the request.
		request.getOrigin().sendMessage(res.bytes());
	}
	
	@Override
	public boolean hasClientSide(){
		return true;
	}
}
