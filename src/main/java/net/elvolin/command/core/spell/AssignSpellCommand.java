/*
 * Teaches a character a spell, starting from an item in that character's inventory. The request
 * handler reads a slot, fetches the item there and wraps it in an AssignSpellAction. The action
 * runs at once when the item has no tool charge; otherwise it is handed to the character's stats
 * to charge. The properties handler learns the named spell if it is unknown and, for a player's
 * active character, tells the client whether it was newly learned.
 */
package net.elvolin.command.core.spell;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.Account;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;

public class AssignSpellCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.ASSIGN.SPELL";
	}

	@Override
	public String getName() {
		return "Assign (Learn) Spell";
	}

	@Override
	public String getDescription() {
		return "Assigns (learns) a spell.";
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
	public void handle(CommandRequest request) {
		// Any exception, such as an empty slot, ends the request with no reply.
		try {
			CommandProperties properties = new CommandProperties();
			
			int iSlot = request.getData().read();
			
			Character character = request.getOrigin().getAccount().getActiveCharacter();

			ItemInstance source = character.getInventoryItem(iSlot, 2);

			properties.setCharacter("character", character);
			
			// The slot index goes into the action's properties alongside the character, so the
			// action can refer back to the source slot.
			properties.setInt("slotIndex", iSlot);

			AssignSpellAction action = new AssignSpellAction(properties, source.getItemDef());

			// A charge of zero means no wait, so the action completes immediately; any other value
			// starts a charge through the character's stats.
			if (source.getItemDef().getToolCharge() == 0) {
				action.actionFullyCharged();
			} else {
				character.getCharacterStats().itemChargeInitiated(action);
			}
		} catch(Exception e) {
			// Intentionally Blank
		}
	}

	@Override
	@SneakyThrows
	public void handle(CommandProperties invocation) {
		Character character = invocation.getCharacter("character");

		String spell = invocation.getString("spell");

		// Stays false when the spell was already known, so the reply then carries only a false
		// flag and no spell name.
		boolean learned = false;

		if(canPerformAction(character)) {
			if(!character.knowsSpell(spell)) {
				character.learnSpell(spell);

				learned = true;
			}

			Account account;

			if (character instanceof PlayerCharacter) {
				account = ((PlayerCharacter) character).getAccount();

				// Only the account's current active character gets a reply; non-player characters
				// and inactive accounts still learn the spell, but silently.
				if(account.isActive() && character == account.getActiveCharacter()) {
					iRes = initializeInternalResponse();

					if (learned) {
						iRes.out.writeBoolean(true);
						iRes.out.writeUTF(spell);
					} else {
						iRes.out.writeBoolean(false);
					}

					Response res = initializeResponse();

					res.out.write(iRes.bytes());

					account.getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
				}
			}
		}
	}

}
