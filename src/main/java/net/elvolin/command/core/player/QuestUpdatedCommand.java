/*
 * Sends the player's client the state of one objective within a quest. It is driven only through
 * the properties handler, which needs a quest progress and a progress id; the client-request
 * handler does nothing. For an active quester it writes the quest id, the objective id, two
 * completion flags and the objective's text. It then wraps that payload in an outer response and
 * sends it on the quester's connection.
 */
package net.elvolin.command.core.player;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.quest.QuestProgress;

public class QuestUpdatedCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.QUEST.UPDATED";
	}

	@Override
	public String getName() {
		return "Quest Updated";
	}

	@Override
	public String getDescription() {
		return "Handles a quest's update.";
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
	@SneakyThrows
	public void handle(CommandProperties invocation) {
		QuestProgress questProgress = invocation.getQuestProgress("questProgress");

		if (State.instance().isCharacterActive(questProgress.getQuester())) {
			String progressId = invocation.getString("progressId");
			
			iRes = initializeInternalResponse();

			iRes.out.writeUTF(questProgress.getQuestId());
			
			iRes.out.writeUTF(progressId);
			
			// The first flag is whole-quest completion and is only reported once this objective is
			// complete; the second is the objective's own completion. An incomplete objective
			// writes false, false.
			if(questProgress.getProgress(progressId).isComplete(questProgress.getQuester())) {
				iRes.out.writeBoolean(questProgress.isComplete());
				iRes.out.writeBoolean(true);
			} else {
				iRes.out.writeBoolean(false);
				iRes.out.writeBoolean(false);
			}
			
			// The text comes from the objective for this quester, so it can reflect that
			// character's own progress.
			iRes.out.writeUTF(questProgress.getProgress(progressId)
				.getProgressText(questProgress.getQuester()));
			
			Response res = initializeResponse();

			res.out.write(iRes.bytes());

			questProgress.getQuester().getAccount().getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
		}
	}

	@Override
	public void handle(CommandRequest req) {
	}

}
