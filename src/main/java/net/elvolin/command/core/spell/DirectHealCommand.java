/*
 * Casts a healing spell from a character at a target. The request handler decodes the target, then
 * reads the slot, and passes the actor, the target and the slot item's definition on. The
 * properties handler checks the caster, the target, spell knowledge, recharge and range. It then
 * builds a DirectHealAction that runs at once for a zero tool charge or is handed to the actor's
 * stats to charge. Exceptions end either handler silently.
 */
package net.elvolin.command.core.spell;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.util.FastMath;

public class DirectHealCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SPELL.DIRECT.HEAL";
	}

	@Override
	public String getName() {
		return "Direct Heal Spell";
	}

	@Override
	public String getDescription() {
		return "Triggers a direct heal spell.";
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
			CommandProperties actionProperties = new CommandProperties();
	
			Character actor = properties.getCharacter("actor");
	
			// The actor is given as the second argument of this lookup, unlike the single-argument
			// target lookup used for damage.
			Character target = properties.getCharacter("target", actor);
	
			Item spell = properties.getItem("spell");
	
			if(canPerformAction(actor)) {
				if (canPerformActionOn(target)) {
					// Party members are not excluded, so allies can be healed; only a player
					// target with an inactive account is refused.
					if (target instanceof PlayerCharacter
							&& !((PlayerCharacter) target).getAccount().isActive()) {
						return;
					}
	
					if (!actor.knowsSpell(spell.getItemId())) {
						return;
					}
	
					if (actor.getCharacterStats().isRecharging(spell)) {
						return;
					}
	
					// Range uses the tool range rather than the weapon range: a tool range of 4
					// allows a squared distance of up to 16, and a target in another instance is
					// refused outright.
					if (actor.getInstanceId() != target.getInstanceId()
							|| FastMath.distanceSquared(actor.getLocation(), target.getLocation(),
									State.instance().getWorld().getInstance(actor.getInstanceId()).getTerrain()
											.getSize()) > Math.pow(spell.getToolRange(), 2)) {
						return;
					}
	
					actionProperties.setCharacter("actor", actor);
	
					actionProperties.setCharacter("target", target);
	
					DirectHealAction action = new DirectHealAction(actionProperties, spell);
	
					// Tool charge decides the timing: zero fires the heal immediately, and any
					// other value starts a charge through the actor's stats.
					if (spell.getToolCharge() == 0) {
						action.actionFullyCharged();
					} else {
						actor.getCharacterStats().itemChargeInitiated(action);
					}
				}
			}
		} catch(Exception e) {
			// Intentionally Blank
		}
	}

	@Override
	public void handle(CommandRequest request) {
		try {
			CommandProperties properties = new CommandProperties();
	
			Character actor = request.getOrigin().getAccount().getActiveCharacter();
	
			// The target is decoded before the slot is read, which is the reverse of the damage
			// request, so the client sends the target data first and the slot byte last.
			Character target = Character.getCharacterFromData(request.getData(), actor.getInstanceId());
			
			ItemInstance source = actor.getInventoryItem(request.getData().read(), 2);
	
			properties.setCharacter("actor", actor);
			properties.setCharacter("target", target);
			properties.setItem("spell", source.getItemDef());
	
			handle(properties);
		} catch(Exception e) {
			// Intentionally Blank
		}
	}

}
