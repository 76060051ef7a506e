package net.elvolin.state.aoe;

import net.elvolin.state.State;
import net.elvolin.world.instance.Instance;

/**
 * An area of effect around its location: plays the definition's sound there and hands every
 * character of that instance within the definition's radius to handleCharacterEffect.
 */
public class DefaultAreaOfEffectInstance extends AreaOfEffectInstance {
	@Override
	public void trigger() {
		Instance instance = State.instance().getWorld().getInstance(this.getLocation().getInstanceId());

		// The sound plays even when no character is in range.
		this.handleSoundEffect();

		for(Object character : instance.charactersInRange(this.getAreaOfEffectDef().getRadius(), this.getLocation().getLocation())) {
			// The cast is fully qualified because Character alone would name java.lang.Character.
			this.handleCharacterEffect((net.elvolin.state.character.Character)character, instance);
		}
	}
}
