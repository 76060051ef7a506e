/*
 * Starts an area-of-effect instance from server-side properties. The handler reads an effect id, a
 * location and a nested set of properties, asks the world's area-of-effect definitions to build a
 * matching instance, and triggers it. The client-request handler does nothing.
 */
package net.elvolin.command.core.spell;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.state.aoe.AreaOfEffectInstance;

public class AreaOfEffectCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.AREA.OF.EFFECT";
	}

	@Override
	public String getName() {
		return "Area of Effect";
	}

	@Override
	public String getDescription() {
		return "Triggers an area of effect instance.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			String areaOfEffectId = properties.getString("areaOfEffectId");
			
			Location location = properties.getLocation("location");
			
			// The nested properties are passed unchanged to the definition lookup; if the stored
			// value is not a CommandProperties, the cast throws and the catch below ends the call.
			CommandProperties props = (CommandProperties)properties.get("props");
			
			AreaOfEffectInstance areaOfEffectInstance = 
					State.instance().getWorld().getAreaOfEffectDefinitions().getAreaOfEffectInstance(areaOfEffectId, location, props);
			
			// When the lookup returns null, nothing is triggered and no error is raised.
			if(areaOfEffectInstance != null) {
				areaOfEffectInstance.trigger();
			}
		} catch(Exception e) {
			// Intentionally Blank
		}
	}

	@Override
	public void handle(CommandRequest request) {
	}

}
