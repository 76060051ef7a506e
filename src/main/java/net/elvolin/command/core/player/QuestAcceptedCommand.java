/*
 * Starts a quest for a player and reports the outcome to that player only. The request handler
 * reads the quest id and uses the active character. The properties handler skips characters that
 * can't act, aren't active, or already have the quest in progress. The reply body is a boolean:
 * true followed by the new progress bytes, or false followed by the reason.
 */
package net.elvolin.command.core.player;

import java.io.IOException;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.QuestCannotBeginException;
import net.elvolin.state.quest.QuestProgress;

public class QuestAcceptedCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.QUEST.ACCEPTED";
	}

	@Override
	public String getName() {
		return "Quest Accepted";
	}

	@Override
	public String getDescription() {
		return "Handles a quest's acceptance.";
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
		String           questId=props.getString("questId");
		
		PlayerCharacter  c      =(PlayerCharacter)props.getCharacter("character");
		
		if(!canPerformAction(c)) {
			return;
		}
		
		if(!State.instance().isCharacterActive(c)) {
			return;
		}
		
		// Accepting a quest that is already in progress sends no reply, unlike a refused start,
		// which reports a reason.
		if(c.getQuesting().isQuestInProgress(questId)) {
			return;
		}
		
		// The body is created before startQuest, so both outcomes share the same send path below.
		iRes     = initializeInternalResponse();
		
		try {
			QuestProgress qProg = c.getQuesting().startQuest(questId);
			
			iRes.out.writeBoolean(true);
			
			// The progress is written exactly as toBytes returns it, with no length prefix added
			// here.
			iRes.out.write(qProg.toBytes());
		} catch(QuestCannotBeginException e) {
			iRes.out.writeBoolean(false);
			
			// The reason comes from the QuestCannotBeginException raised by startQuest and is
			// written with writeUTF.
			iRes.out.writeUTF(e.getReason());
		}
		
		Response response=initializeResponse();
		
		response.out.write(iRes.bytes());
		
		c.getAccount().getConnection().sendMessage(response.bytes(), 
                								    0, 
                								    response.bytes().length);
	}

	@Override
	public void handle(CommandRequest req) throws IOException {
		CommandProperties properties = new CommandProperties();
		
		properties.setString("questId", req.getData().readUTF());
		
		properties.setCharacter("character", req.getOrigin().getAccount().getActiveCharacter());
		
		handle(properties);
	}	
}
