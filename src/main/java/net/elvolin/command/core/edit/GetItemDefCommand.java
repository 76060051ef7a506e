/*
 * Answers a GM's request for an item definition by id, echoing the caller's request id at the
 * start of the reply. When no stored definition exists and the template byte is not -1, a
 * definition is built from that template. Otherwise the reply carries true with the definition as
 * large JSON, or false with the requested id.
 */
package net.elvolin.command.core.edit;

import java.io.IOException;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.state.State;
import net.elvolin.state.item.Item;

public class GetItemDefCommand extends GmOnlyCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.GET.ITEM.DEF";
	}

	@Override
	public String getName() {
		return "Get Item Definition";
	}

	@Override
	public String getDescription() {
		return "Returns the raw data that defines an item.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handleAsGm(CommandRequest request) throws IOException {
		iRes = initializeInternalResponse();
		
		try {
			String requestId = request.getData().readUTF();
			iRes.out.writeUTF(requestId);

			// Only accounts that State reports as GM by name get a definition. Others receive the
			// request id followed by false, and the remaining request fields are not read.
			if(State.instance().isGm(request.getOrigin().getAccount().getAccountName())) {
				iRes.out.writeBoolean(true);
				
				String itemDefId  = request.getData().readUTF();
				byte   itemTplId  = request.getData().readByte();

				Item   def        = State.instance().getWorld().getItemDefinitions().getItemDef(itemDefId);
				
				// Fall back to a template-based definition when none exists yet.
				if(def == null && itemTplId != -1) {
					def = Item.fromItemTemplate(itemTplId, itemDefId);
				}

				if(def != null) {
					iRes.out.writeBoolean(true);
					iRes.out.writeLargeJSONObject(def.toJSONObject());
				} else {
					iRes.out.writeBoolean(false);
					iRes.out.writeUTF(itemDefId);
				}
			} else {
				iRes.out.writeBoolean(false);
			}
		} catch(Exception e) {
			iRes.out.writeBoolean(false);
		}

		Response res = this.initializeResponse();

		res.out.write(iRes.bytes());

		request.getOrigin().sendMessage(res.bytes());
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
