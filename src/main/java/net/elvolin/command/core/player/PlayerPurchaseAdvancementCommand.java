/*
 * Lets a player spend experience on an advancement named in the request. The handler reads the
 * name and rejects unknown advancements and any advancement costing more than the character's
 * current experience. It deducts the cost only when addAdvancement reports success, so a refused
 * add costs nothing.
 */
package net.elvolin.command.core.player;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.stats.ICharacterStats;

public class PlayerPurchaseAdvancementCommand extends Command {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.PURCHASE.ADVANCEMENT";
	}

	@Override
	public String getName() {
		return "Player Purchase Advancment";
	}

	@Override
	public String getDescription() {
		return "Allows a player to purchase an advancement.";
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
	public void handle(CommandRequest req) throws IOException {
		
		PlayerCharacter character=req.getOrigin().getAccount().getActiveCharacter();
		
		if(!canPerformAction(character)) {
			return;
		}
		
		ICharacterStats c=character.getCharacterStats();
		
		String advancement=req.getData().readUTF();
		
		if(State.instance().getWorld().getAdvancements().getAdvancement(advancement)==null) {
			return;
		}
		
		long cost=c.getAdvancementCost(advancement);
		
		// A cost equal to the current experience passes this check and leaves zero experience.
		if(cost>c.getCurrentExperience()) {
			return;
		}
		
		if(c.addAdvancement(advancement)) {
			c.deductExperience(cost);
		}
	}	
}
