/*
 * Builds fresh game data per test and drives clients through casting. The first test learns a bolt
 * from a scroll, then checks range, damage and recharge, and a heal whose effect turns the caster
 * undead. The second test has one player charge and apply modifiers on himself while the other
 * player interrupts the charge and then dispels the modifier. Every spell command goes through
 * cast, which encodes the hotbar slot and the target in the order that command expects.
 */
package net.elvolin.it;

import static net.elvolin.it.CombatIT.resource;
import static net.elvolin.it.CombatIT.who;
import static net.elvolin.it.GameData.exact;
import static org.junit.jupiter.api.Assertions.*;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.it.GameClient.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Spells in a started server: learning one from a scroll, direct damage, heal and interrupt,
 * modifiers that charge, apply, expire and are dispelled, and the effects spells put on their
 * targets.
 */
public class SpellIT {
	/**
	 * Writes a target as a tag byte and a value: 0 and the NPC id as a double, or 1 and the player
	 * name; anything that is not an Integer is cast to String.
	 */
	static void target(EnhancedDataOutputStream out, Object target) throws java.io.IOException {
		if (target instanceof Integer) {
			out.writeByte(0);
			out.writeDouble((Integer)target);
		} else {
			out.writeByte(1);
			out.writeUTF((String)target);
		}
	}

	/** Casts the spell in the hotbar slot at the target (an NPC id or a player name). */
	static void cast(GameClient client, String commandId, int slot, Object target) throws Exception {
		client.send(commandId, out -> {
			// Heal commands put the target before the slot; every other command puts the slot
			// first.
			if (commandId.endsWith("HEAL")) {
				target(out, target);
				out.writeByte(slot);
			} else {
				out.writeByte(slot);
				target(out, target);
			}
		});
	}

	@Test
	public void spellsAreLearnedThenCastWithinRangeAndRecharge() throws Exception {
		try (TestServer server = TestServer.fresh("spells")) {
			GameData data = new GameData();

			// The scroll's tool entry creates TEST.BOLT and consumes one scroll.
			data.item("TEST.SCROLL", new JSONObject().put("tool", new JSONObject().put("creates", "TEST.BOLT").put("consumes", 1)));
			data.spell("TEST.BOLT", "FIRE", "DIRECT.DAMAGE", new JSONObject().put("damage", exact(5)).put("range", 3).put("recharge", 60000), null)
				.put("targetEffects", new JSONArray().put(new JSONObject().put("effect", "SPARKS").put("initData", new JSONObject().put("size", 2))));
			data.spell("TEST.MEND", "LIGHT", "DIRECT.HEAL", null, new JSONObject().put("value", exact(10)).put("range", 3))
				.put("targetEffects", new JSONArray().put(new JSONObject().put("effect", "test.content.Undeath").put("initData", new JSONObject().put("undead", true))));
			// The slots used below follow this item order: 0 the scroll, 1 the bolt and 2 the
			// mend. At the start only the mend is in the spellbook.
			data.player("alice", "Hero", 32, 32, 100, 10, "TEST.SCROLL", "TEST.BOLT", "TEST.MEND").put("spellbook", new JSONArray().put("TEST.MEND"))
				.put("baseHealthRegenRate", 1);
			data.npc("TEST.RAT", 20);

			// With Hero at 32,32, the near rat is 2 tiles away, inside range 3, and the far one is
			// 8 tiles away.
			int rat = data.place("TEST.RAT", 34, 32), far = data.place("TEST.RAT", 40, 32);

			data.write(server.etc());
			GameData.contentMod(server);
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				client.enterWorld("Hero");

				// The bolt is not learned yet, so no health change follows.
				cast(client, "CORE.COMMAND.SPELL.DIRECT.DAMAGE", 1, rat);
				client.sync();
				assertNull(client.take("CORE.COMMAND.PLAYER.HEALTH", 500), "a spell not yet learned is not cast");

				// Using the scroll in slot 0 teaches TEST.BOLT.
				client.send("CORE.COMMAND.ASSIGN.SPELL", out -> out.writeByte(0));

				Frame learned = client.take("CORE.COMMAND.ASSIGN.SPELL");

				assertTrue(learned.in.readBoolean());
				assertEquals("TEST.BOLT", learned.in.readUTF());

				cast(client, "CORE.COMMAND.SPELL.DIRECT.DAMAGE", 1, far);
				client.sync();
				assertNull(client.take("CORE.COMMAND.PLAYER.HEALTH", 500), "out of range");

				cast(client, "CORE.COMMAND.SPELL.DIRECT.DAMAGE", 1, rat);

				Frame action = client.take("CORE.COMMAND.ACTION.PERFORMED");

				assertEquals("pc Hero", who(action.in));
				assertEquals("TEST.BOLT", action.in.readUTF());
				assertEquals("WEAPON", action.in.readUTF());
				assertTrue(action.in.readBoolean(), "the bolt starts its recharge");

				Frame effect = client.take("CORE.COMMAND.PLAYER.APPLY.EFFECT");

				assertEquals("npc " + rat, who(effect.in));
				assertEquals("SPARKS", effect.in.readUTF());
				assertEquals(2, new JSONObject(effect.in.readLargeUTF()).getInt("size"));
				// The rat's 20 less the bolt's 5 leaves 15.
				assertEquals("3 npc " + rat + " 15", resource(client.take("CORE.COMMAND.PLAYER.HEALTH")));

				// Still within the 60000 ms recharge, a second bolt does nothing.
				cast(client, "CORE.COMMAND.SPELL.DIRECT.DAMAGE", 1, rat);
				client.sync();
				assertNull(client.take("CORE.COMMAND.PLAYER.HEALTH", 500), "the bolt is recharging");

				cast(client, "CORE.COMMAND.SPELL.DIRECT.HEAL", 2, rat);

				Frame undead = client.take("CORE.COMMAND.PLAYER.SET.UNDEAD.FLAG");

				// 15 plus a heal of 10 would be 25, but it stops at the rat's maximum of 20.
				assertEquals("2 npc " + rat + " 20", resource(client.take("CORE.COMMAND.PLAYER.HEALTH")), "healed up to its maximum");
				assertEquals("pc Hero", who(undead.in));
				assertTrue(undead.in.readBoolean(), "the heal's effect made the players around undead");

				// Healing the now undead caster takes 10 off, leaving 90, and a regeneration rate
				// of 1 then brings it to 91.
				cast(client, "CORE.COMMAND.SPELL.DIRECT.HEAL", 2, "Hero");
				assertEquals("3 pc Hero 90", resource(client.take("CORE.COMMAND.PLAYER.HEALTH")), "light harms the undead");
				assertEquals("2 pc Hero 91", resource(client.take("CORE.COMMAND.PLAYER.HEALTH")), "and health comes back by the regeneration rate");
			}
		}
	}

	@Test
	public void modifiersChargeApplyExpireAndAreInterruptedOrDispelled() throws Exception {
		try (TestServer server = TestServer.fresh("modifiers")) {
			GameData data = new GameData();

			data.modifier("TEST.WARD", 0, 1500);
			data.modifier("TEST.SHIELD", 0, 0);
			// The ward spell charges for 1000 ms before applying; the shield spell applies at
			// once.
			data.spell("TEST.WARD.SPELL", "LIGHT", "MODIFIER.APPLY", null, new JSONObject().put("modifier", "TEST.WARD").put("range", 3).put("charge", 1000));
			data.spell("TEST.SHIELD.SPELL", "LIGHT", "MODIFIER.APPLY", null, new JSONObject().put("modifier", "TEST.SHIELD").put("range", 3));
			data.spell("TEST.HUSH", "AIR", "MODIFIER.INTERRUPT", new JSONObject().put("range", 3), null);
			data.spell("TEST.PURGE", "LIGHT", "MODIFIER.DISPEL", null, new JSONObject().put("range", 3));

			JSONArray known = new JSONArray().put("TEST.WARD.SPELL").put("TEST.SHIELD.SPELL").put("TEST.HUSH").put("TEST.PURGE");

			// Both players know all four spells, but their items give alice the hush in slot 0 and
			// the purge in slot 1, and bob the ward in slot 0 and the shield in slot 1; bob stands
			// one tile from alice.
			data.player("alice", "Hero", 32, 32, 100, 10, "TEST.HUSH", "TEST.PURGE").put("spellbook", known);
			data.player("bob", "Foe", 33, 32, 100, 10, "TEST.WARD.SPELL", "TEST.SHIELD.SPELL").put("spellbook", known);
			data.write(server.etc());
			server.up();

			try (GameClient alice = server.client(); GameClient bob = server.client()) {
				assertNull(alice.login("alice"));
				assertNull(bob.login("bob"));
				alice.enterWorld("Hero");
				bob.enterWorld("Foe");

				// Casting the ward on another player is refused, and no charge frame is sent.
				cast(bob, "CORE.COMMAND.SPELL.MODIFIER.APPLY", 0, "Hero");
				bob.sync();
				assertNull(bob.take("CORE.COMMAND.CHARGE.ACTION", 500), "a buff is only cast on oneself or the party");

				cast(bob, "CORE.COMMAND.SPELL.MODIFIER.APPLY", 0, "Foe");

				Frame charge = bob.take("CORE.COMMAND.CHARGE.ACTION");

				assertEquals("pc Foe", who(charge.in));
				assertEquals(0, charge.in.read(), "the ward starts charging");
				assertEquals("TEST.WARD.SPELL", charge.in.readUTF());
				assertEquals("TOOL", charge.in.readUTF());

				// The hush lands during the 1000 ms charge, and the charge frame's byte changes
				// from 0 to 1.
				cast(alice, "CORE.COMMAND.SPELL.DIRECT.INTERRUPT", 0, "Foe");
				charge = bob.take("CORE.COMMAND.CHARGE.ACTION");
				assertEquals("pc Foe", who(charge.in));
				assertEquals(1, charge.in.read(), "the hush interrupts the charge");
				// Waiting 1500 ms, longer than the charge, shows that the interrupted ward never
				// applies.
				assertNull(bob.take("CORE.COMMAND.SPELL.MODIFIER.APPLY", 1500), "an interrupted charge applies nothing");

				cast(bob, "CORE.COMMAND.SPELL.MODIFIER.APPLY", 0, "Foe");

				Frame applied = bob.take("CORE.COMMAND.SPELL.MODIFIER.APPLY");
				long appliedAt = System.currentTimeMillis();

				assertEquals("pc Foe", who(applied.in));
				// The fields read here without checks only move the stream on to the modifier id.
				applied.in.readUTF();
				assertTrue(applied.in.readBoolean());
				assertEquals("PC|Foe", applied.in.readUTF(), "the applier");
				assertFalse(applied.in.readBoolean());
				applied.in.readDouble();
				assertEquals("TEST.WARD", applied.in.readUTF());

				Frame expired = bob.take("CORE.COMMAND.SPELL.MODIFIER.EXPIRE");

				// Timed from the apply frame's arrival, the expiry comes at least 1000 ms later.
				assertTrue(System.currentTimeMillis() - appliedAt >= 1000, "the ward lasts its duration");
				assertEquals("pc Foe", who(expired.in));
				assertEquals("TEST.WARD", expired.in.readUTF());

				// sync and then forget empty alice's queue, so the next take sees the shield's
				// apply frame and not an earlier one.
				alice.sync();
				alice.forget();
				cast(bob, "CORE.COMMAND.SPELL.MODIFIER.APPLY", 1, "Foe");
				assertEquals("pc Foe", who(alice.take("CORE.COMMAND.SPELL.MODIFIER.APPLY").in));

				// The purge in alice's slot 1 removes the shield, which is reported as an expiry.
				cast(alice, "CORE.COMMAND.SPELL.MODIFIER.DISPEL", 1, "Foe");
				expired = alice.take("CORE.COMMAND.SPELL.MODIFIER.EXPIRE");
				assertEquals("pc Foe", who(expired.in));
				assertEquals("TEST.SHIELD", expired.in.readUTF(), "the purge dispels the foe's buff");
			}
		}
	}
}
