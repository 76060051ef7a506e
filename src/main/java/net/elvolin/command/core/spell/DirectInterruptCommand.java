/*
 * Casts an interrupting spell from one character at another. The request handler reads a slot
 * byte, decodes the target within the actor's instance and forwards the actor, the target and the
 * slot item's definition. The properties handler applies the same checks as the damage spell:
 * caster and target eligibility, no inactive or party-member player target, a known spell, no
 * recharge, the same instance and weapon range. It then builds a DirectInterruptAction, run at
 * once or charged. Exceptions in either handler end the call silently.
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

public class DirectInterruptCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SPELL.DIRECT.INTERRUPT";
	}

	@Override
	public String getName() {
		return "Direct Interrupt Spell";
	}

	@Override
	public String getDescription() {
		return "Triggers a direct interrupt spell.";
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
	
			if (canPerformAction(actor)) {
				if (canPerformActionOn(target)) {
					// A null target is refused by itself, while the account and party tests apply
					// only to player targets, since && groups before ||.
					if (target == null || target instanceof PlayerCharacter
							&& (!((PlayerCharacter) target).getAccount().isActive()
									|| ((PlayerCharacter) target).isInPartyWith(actor))) {
						return;
					}
	
					// The spell must already be learned by the actor; holding the item in the slot
					// is not enough.
					if (!actor.knowsSpell(spell.getItemId())) {
						return;
					}
	
					if (actor.getCharacterStats().isRecharging(spell)) {
						return;
					}
	
					// Squared comparison: a weapon range of 3 admits a squared distance of at most
					// 9, and a target in another instance fails before any distance is computed.
					if (actor.getInstanceId() != target.getInstanceId()
							|| FastMath.distanceSquared(actor.getLocation(), target.getLocation(),
									State.instance().getWorld().getInstance(actor.getInstanceId()).getTerrain()
											.getSize()) > Math.pow(spell.getWeaponRange(), 2)) {
						return;
					}
	
					actionProperties.setCharacter("actor", actor);
	
					actionProperties.setCharacter("target", target);
	
					DirectInterruptAction action = new DirectInterruptAction(actionProperties, spell);
	
					// A zero weapon charge triggers the interrupt immediately; otherwise the
					// actor's stats receive the action to charge.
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
	
			// The slot byte comes first and the target data follows, matching the damage request's
			// layout.
			int iSlot = request.getData().read();
	
			Character actor = request.getOrigin().getAccount().getActiveCharacter();
	
			Character target = Character.getCharacterFromData(request.getData(), actor.getInstanceId());
	
			ItemInstance source = actor.getInventoryItem(iSlot, 2);
	
			invocation.setCharacter("actor", actor);
			invocation.setCharacter("target", target);
			invocation.setItem("spell", source.getItemDef());
	
			handle(invocation);
		} catch(Exception e) {
			// Intentionally Blank
		}
	}

}
