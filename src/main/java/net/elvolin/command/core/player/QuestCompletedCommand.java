/*
 * Reports a finished quest to the player's client. A client request names a quest, and the request
 * handler looks up that quest's progress on the account's active character. It passes the progress
 * on only if it exists and is complete. The properties handler then tries to mark the quest
 * completed and sends a success flag, followed by the quest id on success, wrapped in an outer
 * response on the quester's connection.
 */
package net.elvolin.command.core.player;

import java.io.IOException;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.quest.QuestProgress;

public class QuestCompletedCommand extends Command implements IServerInvokedCommand {
	/**
	 * Inner payload built by the last properties-handled call for an active quester;
	 * getCommandLength reads its length, so it depends on handle having run first.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.QUEST.COMPLETED";
	}

	@Override
	public String getName() {
		return "Quest Abandoned";
	}

	@Override
	public String getDescription() {
		return "Handles a quest's completion.";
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
			iRes = initializeInternalResponse();

			// The boolean from completeQuest shapes the payload: true writes the flag and then the
			// quest id, false writes the flag alone, so the client reads an id only after a true
			// flag.
			if(questProgress.getQuester().getQuesting().completeQuest(questProgress.getQuestId())) {
				iRes.out.writeBoolean(true);
				
				iRes.out.writeUTF(questProgress.getQuestId());
			} else {
				iRes.out.writeBoolean(false);
			}

			Response res = initializeResponse();

			res.out.write(iRes.bytes());

			questProgress.getQuester().getAccount().getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
		}
	}

	@Override
	public void handle(CommandRequest req) throws IOException {
		CommandProperties invocation = new CommandProperties();

		QuestProgress questProgress = 
			req.getOrigin().getAccount().getActiveCharacter().getQuesting().getQuestProgress(req.getData().readUTF());

		// An unknown or unfinished quest is dropped here with no reply sent.
		if (questProgress == null || !questProgress.isComplete()) {
			return;
		}

		invocation.setQuestProgress("questProgress", questProgress);

		handle(invocation);
	}

}
