/*
 * Lets a GM add or replace a quest definition from a JSON string and broadcasts the result to
 * every active character, not just the sender. On success the payload is true followed by the
 * stored quest's bytes. If anything throws before true is written, the payload is just false.
 */
package net.elvolin.command.core.edit;

import java.util.List;

import lombok.SneakyThrows;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONObject;

public class EditQuestCommand extends GmOnlyCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.EDIT.QUEST";
	}

	@Override
	public String getName() {
		return "Add / Edit Quest";
	}

	@Override
	public String getDescription() {
		return "Adds or edits and existing quest.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	@SneakyThrows
	public void handleAsGm(CommandRequest request) {
		iRes = initializeInternalResponse();

		try {
			JSONObject questDef = new JSONObject(request.getData().readLargeUTF());

			State.instance().getWorld().getQuestDefinitions().setQuest(questDef);

			iRes.out.writeBoolean(true);
			// The quest is fetched again by questId, so clients receive the definition as setQuest
			// kept it rather than the raw request JSON.
			iRes.out.write(State.instance().getWorld().getQuestDefinitions().getQuest(questDef.getString("questId")).toBytes());
		} catch(Exception e) {
			iRes.out.writeBoolean(false);
		}

		Response                    res = this.initializeResponse();

		res.out.write(iRes.bytes());

		for(PlayerCharacter character : State.instance().listActiveCharacters()) {
			character.getAccount().getConnection().sendMessage(res.bytes(), 0, res.length());
		}
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
