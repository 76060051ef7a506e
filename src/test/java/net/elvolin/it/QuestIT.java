/*
 * Builds world data with GameData (a player, NPCs, a weapon, a spell, advancements, quests and a
 * dialogue), writes it into the server's etc directory before the start, then drives a logged-in
 * client through quest and dialogue commands. Answers are read frame by frame, and a missing
 * answer shows as null from take after its timeout. Attacks, spell casts, character identities and
 * saved characters go through the helpers shared with CombatIT and SpellIT. The quest test finally
 * reads the saved character after logout to check that the rewards and quest state were kept.
 */
package net.elvolin.it;

import static net.elvolin.it.CombatIT.saved;
import static net.elvolin.it.CombatIT.strike;
import static net.elvolin.it.CombatIT.who;
import static net.elvolin.it.GameData.condition;
import static org.junit.jupiter.api.Assertions.*;

import net.elvolin.it.GameClient.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Quests and dialogue in a started server: accepting, counting progress, completing with rewards,
 * abandoning, a quest that cannot begin, NPC dialogue triggers and response conditions.
 */
public class QuestIT {
	static Frame quest(GameClient client, String commandId, String questId) throws Exception {
		// Sends the quest id under the given command and takes the reply to that same command,
		// waiting up to 1000 ms; a null return means no reply, which the test uses to show a quest
		// is not yet completable.
		client.send(commandId, out -> out.writeUTF(questId));
		return client.take(commandId, 1000);
	}

	/** A QUEST.UPDATED frame: "quest progress questComplete progressComplete text". */
	static String update(Frame frame) throws Exception {
		// The five fields are read in wire order and joined with spaces, so one comparison checks
		// them all, as in "TEST.HUNT rats false false Rats 1/2".
		return frame.in.readUTF() + " " + frame.in.readUTF() + " " + frame.in.readBoolean() + " " + frame.in.readBoolean() + " " + frame.in.readUTF();
	}

	@Test
	public void questsAreAcceptedCountedCompletedWithRewardsOrAbandoned() throws Exception {
		try (TestServer server = TestServer.fresh("quests")) {
			GameData data = new GameData();

			data.weapon("TEST.SWORD", 50, 1, 0);
			data.item("TEST.PELT", new JSONObject());
			data.spell("TEST.SPARK", "FIRE", "DIRECT.DAMAGE", new JSONObject().put("damage", GameData.exact(1)).put("range", 3), null).put("name", "Spark");
			// The player stands at 32,32 with the sword and the spark, and the spark is in the
			// spellbook so it can be cast.
			data.player("alice", "Hero", 32, 32, 100, 10, "TEST.SWORD", "TEST.SPARK").put("spellbook", new JSONArray().put("TEST.SPARK"));
			data.npc("TEST.ELDER", 10);
			// Each rat awards 1 experience, which is why the saved experience below is 42 and not
			// 40.
			data.npc("TEST.RAT", 5).put("awardExperience", 1);
			// MASTER needs APPRENTICE, which the player never gets, so anything granting MASTER
			// must fail.
			data.advancements.put(new JSONObject().put("id", "TEST.VETERAN")).put(new JSONObject().put("id", "TEST.APPRENTICE"))
				.put(new JSONObject().put("id", "TEST.MASTER").put("prerequisite", "TEST.APPRENTICE"));

			JSONObject hunt = data.quest("TEST.HUNT", "TEST.ELDER");

			// The hunt needs two rat kills, whose text "Rats {/}" is shown as "Rats 1/2" after one
			// kill, and one cast of the spark.
			hunt.getJSONArray("requirements").put(condition("progress.NPCKilled", new JSONObject().put("npcId", "TEST.RAT").put("count", 2)
				.put("text", "Rats {/}")).put("id", "rats"))
				.put(condition("progress.SpellCast", new JSONObject().put("spellId", "TEST.SPARK")).put("id", "spark"));
			// Completing the hunt pays seven rewards; the currency, experience, advancement and
			// faction ones are checked in frames or in the saved character.
			hunt.getJSONArray("completion")
				.put(condition("condition.completion.reward.CurrencyReward", new JSONObject().put("amount", 30)))
				.put(condition("condition.completion.reward.ExperienceReward", new JSONObject().put("amount", 40)))
				.put(condition("condition.completion.reward.AdvancementReward", new JSONObject().put("advancement", "TEST.VETERAN")))
				.put(condition("condition.completion.reward.FactionReward", new JSONObject().put("factionId", 7).put("amount", 15)))
				.put(condition("condition.completion.reward.ItemReward", new JSONObject().put("itemId", "TEST.PELT").put("count", 1)))
				.put(condition("condition.completion.reward.TitleReward", new JSONObject().put("title", "Ratcatcher")))
				.put(condition("condition.completion.reward.HonorificReward", new JSONObject().put("honorific", "Sir")));
			// The errand asks for one use of the sword, so casting a spell must not advance it.
			data.quest("TEST.ERRAND", "TEST.ELDER").getJSONArray("requirements").put(condition("progress.ItemUsed", new JSONObject().put("itemId", "TEST.SWORD").put("count", 1)
				.put("text", "Swing")).put("id", "swing"));
			// The trial's trigger grants MASTER, so accepting it is refused with the prerequisite
			// message.
			data.quest("TEST.TRIAL", "TEST.ELDER").getJSONObject("trigger").getJSONObject("props").put("grantAdvancements", new JSONArray().put("TEST.MASTER"));

			// Both rats stand next to the player at 32,32; place returns the id each strike
			// targets.
			int first = data.place("TEST.RAT", 33, 32), second = data.place("TEST.RAT", 32, 33);

			// The elder at 31,32 is the spark's target, since the cast only has to happen, not to
			// kill.
			int elder = data.place("TEST.ELDER", 31, 32);
			data.write(server.etc());
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				client.enterWorld("Hero");

				Frame refused = quest(client, "CORE.COMMAND.QUEST.ACCEPTED", "TEST.TRIAL");

				assertFalse(refused.in.readBoolean());
				assertEquals("Character does not meet the prerequisite requirements for TEST.MASTER.", refused.in.readUTF());

				assertTrue(quest(client, "CORE.COMMAND.QUEST.ACCEPTED", "TEST.HUNT").in.readBoolean());

				// The first kill only counts one of two rats, so neither the requirement nor the
				// quest is complete.
				strike(client, "CORE.COMMAND.CHARACTER.INTERACTION", 0, first);
				assertEquals("TEST.HUNT rats false false Rats 1/2", update(client.take("CORE.COMMAND.QUEST.UPDATED")));
				// Asking to complete before every requirement is met gets no reply at all.
				assertNull(quest(client, "CORE.COMMAND.QUEST.COMPLETED", "TEST.HUNT"), "not complete yet");

				// The cast completes the spark requirement (fourth field true) while the quest
				// stays open because of the rats.
				SpellIT.cast(client, "CORE.COMMAND.SPELL.DIRECT.DAMAGE", 1, elder);
				assertEquals("TEST.HUNT spark false true Cast Spark", update(client.take("CORE.COMMAND.QUEST.UPDATED")));

				strike(client, "CORE.COMMAND.CHARACTER.INTERACTION", 0, second);
				// The second kill finishes the rats requirement and, with the spark already done,
				// the whole quest.
				assertEquals("TEST.HUNT rats true true Rats 2/2", update(client.take("CORE.COMMAND.QUEST.UPDATED")));

				Frame completed = quest(client, "CORE.COMMAND.QUEST.COMPLETED", "TEST.HUNT");

				assertTrue(completed.in.readBoolean());
				assertEquals("TEST.HUNT", completed.in.readUTF());

				// The currency frame starts with a 0 byte and then carries the 30 paid by the
				// reward as a double.
				Frame currency = client.take("CORE.COMMAND.ALTER.CURRENCY");

				assertEquals(0, currency.in.read());
				assertEquals(30, currency.in.readDouble());

				Frame advancement = client.take("CORE.COMMAND.PLAYER.ADVANCEMENT");

				assertEquals(0, advancement.in.read());
				assertEquals("pc Hero", who(advancement.in));
				assertEquals("TEST.VETERAN", advancement.in.readUTF());

				assertTrue(quest(client, "CORE.COMMAND.QUEST.ACCEPTED", "TEST.ERRAND").in.readBoolean());
				SpellIT.cast(client, "CORE.COMMAND.SPELL.DIRECT.DAMAGE", 1, elder);
				// Nothing arrives within 1500 ms because the errand counts only the sword.
				assertNull(client.take("CORE.COMMAND.QUEST.UPDATED", 1500), "the spark is not the sword the errand asks for");
				assertEquals("TEST.ERRAND", quest(client, "CORE.COMMAND.QUEST.ABANDONED", "TEST.ERRAND").in.readUTF());
			}

			// saved reads the character as the server stored it once the client has gone.
			JSONObject hero = saved(server, "alice"), stats = hero.getJSONObject("charStats").getJSONObject("data");

			assertEquals(new JSONArray().put("TEST.HUNT").toString(), hero.getJSONObject("questData").getJSONArray("completed").toString());
			assertEquals(0, hero.getJSONObject("questData").getJSONObject("inProgress").length(), "the errand was abandoned");
			// 40 from the experience reward plus 1 for each of the two rats gives 42.
			assertEquals(42, stats.getLong("experience"), "40 for the quest, 1 for each rat");
			assertEquals(15, stats.getJSONObject("factions").getInt("7"));
			assertEquals(30, hero.getLong("currency"));
		}
	}

	@Test
	public void dialogueResponsesTriggerActionsWhenTheirConditionsAreMet() throws Exception {
		try (TestServer server = TestServer.fresh("dialogue")) {
			GameData data = new GameData();
			String visited = "net.elvolin.world.biome.settlement.settlements.dialogue.condition.VisitedSettlementCondition";
			// The triggered action yells "Welcome back!", which is what the client waits for
			// below.
			JSONObject speak = new JSONObject().put("iClass", "net.elvolin.state.character.trigger.SpeakTriggeredAction")
				.put("props", new JSONObject().put("command", "yell").put("message", "Welcome back!"));

			// The player's metrics record TEST.TOWN as visited and nothing else, so only the town
			// condition can hold.
			data.player("alice", "Hero", 32, 32, 100, 10).put("metrics", new JSONObject().put("core", new JSONObject().put("metric", new JSONObject()
				.put("settlement", new JSONObject().put("visited", new JSONObject().put("settlements", new JSONArray().put("TEST.TOWN")))))));
			data.npc("TEST.ELDER", 10).put("dialogue", "TEST.TALK");
			// Conversation "main" has two responses sharing the same action: index 0 needs
			// TEST.TOWN visited and index 1 needs TEST.CITY.
			data.dialogue.put(new JSONObject().put("dialogueId", "TEST.TALK").put("greeting", "Hello.").put("conversations", new JSONArray()
				.put(new JSONObject().put("conversationId", "main").put("text", "What news?").put("responses", new JSONArray()
					.put(new JSONObject().put("text", "From the town.").put("triggeredAction", speak)
						.put("dialogueCondition", new JSONObject().put("iClass", visited).put("props", new JSONObject().put("settlement", "TEST.TOWN"))))
					.put(new JSONObject().put("text", "From the city.").put("triggeredAction", speak)
						.put("dialogueCondition", new JSONObject().put("iClass", visited).put("props", new JSONObject().put("settlement", "TEST.CITY"))))))));

			// The near elder stands next to the player at 32,32; the far one is two tiles away on
			// the same row.
			int near = data.place("TEST.ELDER", 33, 32), far = data.place("TEST.ELDER", 34, 32);

			data.write(server.etc());
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				client.enterWorld("Hero");

				// The request names the conversation, the NPC id as a double, a count of 2 and the
				// response indices 0 and 1.
				client.send("CORE.COMMAND.DIALOG.RESPONSE.CONDITION", out -> {
					out.writeUTF("main");
					out.writeDouble(near);
					out.writeByte(2);
					out.writeByte(0);
					out.writeByte(1);
				});

				Frame conditions = client.take("CORE.COMMAND.DIALOG.RESPONSE.CONDITION");

				assertEquals(near, conditions.in.readDouble());
				assertEquals("main", conditions.in.readUTF());
				assertEquals(2, conditions.in.read());
				// Each response is answered with three bytes, and the two responses come back with
				// different triples because only the town was visited.
				assertArrayEquals(new int[] {0, 0, 1}, new int[] {conditions.in.read(), conditions.in.read(), conditions.in.read()}, "the town was visited");
				assertArrayEquals(new int[] {1, 0, 0}, new int[] {conditions.in.read(), conditions.in.read(), conditions.in.read()}, "the city was not");

				// The far NPC with a met condition, the near NPC with an unmet condition, and the
				// near NPC with a met condition are tried in turn, so only the last should act.
				for (int[] choice : new int[][] {{far, 0}, {near, 1}, {near, 0}}) {
					client.send("CORE.COMMAND.DIALOG.TRIGGER", out -> {
						out.writeUTF("main");
						out.writeDouble(choice[0]);
						out.writeByte(choice[1]);
					});
				}

				Frame yell = client.take("CORE.COMMAND.YELL");

				// The first string of the yell frame is skipped; only the message is checked.
				yell.in.readUTF();
				assertEquals("Welcome back!", yell.in.readUTF());
				// No second yell within 500 ms shows the first two triggers did nothing.
				assertNull(client.take("CORE.COMMAND.YELL", 500), "only the met response near the NPC speaks");
			}
		}
	}
}
