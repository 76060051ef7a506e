package net.elvolin.state.aoe;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.util.audio.AudioDefinition;
import net.elvolin.world.instance.Instance;

/**
 * Base for AoE behaviour. Instances are created reflectively by AreaOfEffectDefinitions, so init
 * supplies all state, and the getters return null until init runs.
 */
public abstract class AreaOfEffectInstance {
	// The AoE we're an instance of
	private AreaOfEffect areaOfEffectDef;
	// The location of the AoE (location represents area of static AoE)
	private Location location;
	// Any properties that this AoE may need.
	private CommandProperties properties;
	
	public abstract void trigger();
	
	public void init(AreaOfEffect areaOfEffectDef, Location location,CommandProperties properties) {
		this.areaOfEffectDef = areaOfEffectDef;
		this.location = location;
		this.properties = properties;
	}
	
	public AreaOfEffect getAreaOfEffectDef() {
		return(this.areaOfEffectDef);
	}
	
	public Location getLocation() {
		return(this.location);
	}
	
	public CommandProperties getProps() {
		return(this.properties);
	}
	
	/**
	 * Submits one CORE.COMMAND.PLAYER.APPLY.EFFECT request per target effect, with initData passed
	 * as a JSON string.
	 */
	public void handleCharacterEffect(net.elvolin.state.character.Character character,Instance instance) {
		// If we have target effects, request each one be applied to the character.
		if(this.getAreaOfEffectDef().hasTargetEffects()) {
			// The try wraps the whole loop, so an exception on one request also skips the
			// remaining effects.
			try {
				CommandProperties props;
				
				for(int i = 0;i < this.getAreaOfEffectDef().getTargetEffectCount();i++) {			
					// A new properties object for each effect keeps the requests from sharing
					// state.
					props = new CommandProperties();
					
					props.setCharacter("character", character);
					props.setString("effect", this.getAreaOfEffectDef().getTargetEffectClass(i));
					props.setString("initData", this.getAreaOfEffectDef().getTargetEffectInitData(i).toString());
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.APPLY.EFFECT", props);	
				}
			} catch(CommandNotSupportedException e) {} 
			catch(IsNotServerInvokedCommand e) {}
		}
	}
	
	/**
	 * Plays in the instance, and at the point, given by this AoE's location.
	 */
	public void handleSoundEffect() {
		// If we have a sound effect, play it at the location that was passed.
		if(this.getAreaOfEffectDef().hasSoundEffect()) {
			AudioDefinition audioDef = this.getAreaOfEffectDef().getSoundEffect();
			
			try {
				CommandProperties props;
				
				props = new CommandProperties();
						
				props.setInstance("instance", 
					State.instance().getWorld().getInstance(this.getLocation().getInstanceId()));
				props.setPoint("location", this.getLocation().getLocation());
				props.setAudioDefinition("audio",audioDef);
					
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND", props);	
				
			} catch(CommandNotSupportedException e) {} 
			  catch(IsNotServerInvokedCommand e)    {}
		}
	}
}
