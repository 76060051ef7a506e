/*
 * Casts a damaging spell from one character at another. The request handler reads a slot byte,
 * decodes the target from the rest of the data within the actor's instance, and passes the actor,
 * the target and the slot item's definition to the properties handler. That handler runs a chain
 * of checks. If all pass, it builds a DirectDamageAction that fires at once for a zero weapon
 * charge or is handed to the actor's stats to charge. Any exception in either handler ends the
 * call with no reply.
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

public class DirectDamageCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SPELL.DIRECT.DAMAGE";
	}

	@Override
	public String getName() {
		return "Direct Damage Spell";
	}

	@Override
	public String getDescription() {
		return "Triggers a direct damage spell.";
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
	
			Character target = properties.getCharacter("target");
	
			Item spell = properties.getItem("spell");
	
			if(canPerformAction(actor)) {
				if (canPerformActionOn(target)) {
					// Rejects a missing target, and a player target whose account is inactive or
					// who is in the actor's party; because && binds tighter than ||, the null test
					// stands on its own.
					if (target == null || target instanceof PlayerCharacter
							&& (!((PlayerCharacter) target).getAccount().isActive()
									|| ((PlayerCharacter) target).isInPartyWith(actor))) {
						return;
					}
	
					if (!actor.knowsSpell(spell.getItemId())) {
						return;
					}
	
					// A spell still recharging from an earlier cast is refused before any range
					// work is done.
					if (actor.getCharacterStats().isRecharging(spell)) {
						return;
					}
	
					// Distance is compared squared to avoid a square root: with a weapon range of
					// 5, a squared distance over 25 rejects the cast, as does a target in another
					// instance. The terrain size of the actor's instance is passed into the
					// distance calculation.
					if (actor.getInstanceId() != target.getInstanceId()
							|| FastMath.distanceSquared(actor.getLocation(), target.getLocation(),
									State.instance().getWorld().getInstance(actor.getInstanceId()).getTerrain()
											.getSize()) > Math.pow(spell.getWeaponRange(), 2)) {
						return;
					}
	
					actionProperties.setCharacter("actor", actor);
	
					actionProperties.setCharacter("target", target);
	
					DirectDamageAction action = new DirectDamageAction(actionProperties, spell);
	
					if (spell.getWeaponCharge() == 0) {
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
			CommandProperties invocation = new CommandProperties();
	
			// The slot is read before the target, so the client must send the slot byte first and
			// the target data after it.
			int iSlot = request.getData().read();
	
			Character actor = request.getOrigin().getAccount().getActiveCharacter();
	
			Character target = Character.getCharacterFromData(request.getData(), actor.getInstanceId());
	
			ItemInstance source = actor.getInventoryItem(iSlot, 2);
	
			invocation.setCharacter("actor", actor);
			invocation.setCharacter("target", target);
			invocation.setItem("spell", source.getItemDef());
	
			handle(invocation);
		} catch(Exception e) {
			// Intentionally blank
		}
	}

}
