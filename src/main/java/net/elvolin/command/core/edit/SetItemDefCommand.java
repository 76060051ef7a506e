/*
 * Stores a GM-edited item definition in editedItems.json under the active world gen's etc path. It
 * replaces the entry with the same itemId or appends a new one, then replies to the sender with a
 * single boolean for success or failure.
 */
package net.elvolin.command.core.edit;

import java.io.IOException;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.state.State;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetItemDefCommand extends GmOnlyCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SET.ITEM.DEF";
	}

	@Override
	public String getName() {
		return "Set Item Definition";
	}

	@Override
	public String getDescription() {
		return "Saves the raw data that defines an item.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handleAsGm(CommandRequest commandRequest) throws IOException {
		// Reset before the try, so the success and failure paths both write into a fresh buffer.
		iRes = initializeInternalResponse();
		
		try {
			JSONObject newDef = commandRequest.getData().readJSONObject();
			
			String editedItemsFilePath = State.instance().getWorld().getActiveWorldGen().getEtcPath() + "editedItems.json";

			JSONArray existingEditedItems = null;
			
			int foundIndex = -1;
			
			// A missing edit file is treated as an empty list, so the next write
			// creates it; an unreadable one fails the save and is left untouched.
			if(FileUtils.fileExists(editedItemsFilePath)) {
				existingEditedItems = FileUtils.getJSONArray(editedItemsFilePath);
				
				if(existingEditedItems==null) {
					throw new IOException("Cannot read " + editedItemsFilePath);
				}
			}
			
			if(existingEditedItems==null) {
				existingEditedItems = new JSONArray();
			}
			
			// Linear search by itemId where the first match wins. A definition or existing entry
			// without itemId throws here and yields a false reply.
			for(int i=0; i<existingEditedItems.length(); ++i) {
				if(newDef.getString("itemId").equals(existingEditedItems.getJSONObject(i).getString("itemId"))) {
					foundIndex = i;
					break;
				}
			}
			
			if(foundIndex == -1) {
				existingEditedItems.put(newDef);
			} else {
				// Replaces the matching entry in place, keeping its position in the array.
				existingEditedItems.put(foundIndex, newDef);
			}
			
			// The whole array is rewritten, not just the changed entry.
			FileUtils.writeJSON(editedItemsFilePath, existingEditedItems, true);
			
			iRes.out.writeBoolean(true);
		} catch (Exception ex) {
			iRes.out.writeBoolean(false);
		}
		
		Response res = initializeResponse();
		
		res.out.write(iRes.bytes());
		
		commandRequest.getOrigin().sendMessage(res.bytes());
	}
	
	@Override
	public boolean hasClientSide() {
		return true;
	}
}
