/*
 * Abandons a quest for its quester and confirms this to that player alone. The request handler
 * looks up the quest progress using the id read from the request. The properties handler stops if
 * the progress is missing, if the quester can't act, or if the quester isn't active. Otherwise it
 * abandons the quest and sends the quest id back.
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

public class QuestAbandonedCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.QUEST.ABANDONED";
	}

	@Override
	public String getName() {
		return "Quest Abandoned";
	}

	@Override
	public String getDescription() {
		return "Handles a quest's abandonment.";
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
	public void handle(CommandProperties props) {
		QuestProgress qp=props.getQuestProgress("questProgress");
		
		// An id the active character has no progress for yields null, and the request is dropped
		// with no reply.
		if(qp==null) {
			return;
		}
		
		if(!canPerformAction(qp.getQuester())) {
			return;
		}
		
		if(!State.instance().isCharacterActive(qp.getQuester())) {
			return;
		}
		
		// The quest is abandoned before the reply is built, so the confirmation is only sent after
		// the state has changed.
		qp.getQuester().getQuesting().abandonQuest(qp.getQuestId());
		
		iRes= initializeInternalResponse();
		
		// The reply body is just the quest id, written with writeUTF.
		iRes.out.writeUTF(qp.getQuestId());
		
		Response response=initializeResponse();
		
		response.out.write(iRes.bytes());
		
		qp.getQuester().getAccount().getConnection().sendMessage(response.bytes(), 
                								    0, 
                								    response.bytes().length);
	}

	@Override
	public void handle(CommandRequest req) throws IOException {
		CommandProperties properties=new CommandProperties();
		
		// The quest id is read from the request and looked up in the active character's questing
		// state.
		properties.setQuestProgress("questProgress", req.getOrigin().getAccount().getActiveCharacter().getQuesting().getQuestProgress(req.getData().readUTF()));
		
		handle(properties);
	}	
}
