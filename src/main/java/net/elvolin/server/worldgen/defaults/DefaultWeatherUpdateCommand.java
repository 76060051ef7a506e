package net.elvolin.server.worldgen.defaults;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.world.environment.IEnvironment;
import net.elvolin.world.environment.weather.BaseWeather;

/**
 * Sends a player the temperature and weather at its location. DefaultEnvironment queues it from
 * totalWeatherUpdate with the player under "playerCharacter"; it has no client request.
 */
public class DefaultWeatherUpdateCommand extends Command implements IServerInvokedCommand {
	public static final String COMMAND_ID = "DEFAULT.COMMAND.WEATHER.UPDATE";
	
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return COMMAND_ID;
	}

	@Override
	public String getName() {
		return "Weather Update";
	}

	@Override
	public String getDescription() {
		return "Sends a player the temperature and weather at its location.";
	}

	@Override
	public int getCommandLength() {
		// The length of the payload built by the most recent handle(CommandProperties) call.
		return iRes.length();
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public void handle(CommandRequest request) {
	}

	/**
	 * Payload: the temperature as a double, then a flag for weather; with weather follow its id,
	 * its client-side class and its client-side arguments as large UTF JSON.
	 */
	@Override
	@SneakyThrows
	public void handle(CommandProperties properties) {
		PlayerCharacter pc       = properties.getPlayerCharacter("playerCharacter");
		
		// The request is queued, so the player may have left in the meantime.
		if(!State.instance().isCharacterActive(pc)) {
			return;
		}
		
		IEnvironment    env      = State.instance().getWorld().getSubsystems().getEnvironment();
		Location        location = new Location(pc.getInstanceId(), pc.getLocation());
		BaseWeather     weather  = env.getWeatherForLocation(location);
		
		// A fresh payload is built on every call, so nothing from an earlier player is sent again.
		iRes = initializeInternalResponse();
		
		iRes.out.writeDouble(env.getTemperatureForLocation(location));
		// The client reads this flag to know whether id, class and arguments follow; without
		// weather the payload is only the temperature and false.
		iRes.out.writeBoolean(weather != null);
		
		if(weather != null) {
			iRes.out.writeUTF(weather.getId());
			iRes.out.writeUTF(weather.getClientSideImplClass());
			iRes.out.writeLargeUTF(weather.getClientSideImplArgs().toString());
		}
		
		// The payload is finished before the outer response is started, so getCommandLength
		// already reports its full length.
		Response res = initializeResponse();
		
		res.out.write(iRes.bytes());
		
		// Only the outer response's bytes are sent, and they already contain the payload.
		pc.getAccount().getConnection().sendMessage(res.bytes(), 0, res.length());
	}
}
