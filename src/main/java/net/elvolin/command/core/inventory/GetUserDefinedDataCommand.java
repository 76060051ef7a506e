/*
 * Looks up the JSON user-defined data of either a placed item or an inventory item and sends it
 * back on the requester's connection as one large UTF string, or as an empty object when nothing
 * is found. The request is read in order: a placeable flag, then either an instance id and
 * placed-item reference, or a data-type byte and an item id. Each id arrives as a double and is
 * truncated to long. Any throwable is passed on unchecked through rethrow$.
 */
package net.elvolin.command.core.inventory;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

public class GetUserDefinedDataCommand extends Command {
		
	protected Response internalResponse;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.GET.USER.DEFINED.DATA";
	}

	@Override
	public String getName() {
		return "Get User Defined Data";
	}

	@Override
	public String getDescription() {
		return "Gets an item's user-defined data.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return this.internalResponse.length();
	}
	
	@Override
	public void handle(CommandRequest cr) {
		boolean isPlaceable;
		
		try {
			isPlaceable = cr.getData().readBoolean();

			PlaceableItemInstance placeableItemInstance;

			String json = null;

			if(isPlaceable) {
				// Arguments are evaluated left to right, so the first double read is the instance
				// id and the second is the placed item's reference.
				if((placeableItemInstance = State.instance().getWorld().getInstance((long)cr.getData().readDouble()).getPlaceableItemCache().getPlaceableItemReference((long)cr.getData().readDouble())) != null) {
					if(placeableItemInstance.getUserDefinedData() != null) {
						json = placeableItemInstance.getUserDefinedData().toString();
					}
				}
			} else {
				int type;

				type = cr.getData().read();

				ItemInstance itemInstance;

				itemInstance = State.instance().getWorld().getItemCache().getItemInstance((long)cr.getData().readDouble());

				// Type 0 selects the item's own data and 1 its placeable data; any other byte
				// leaves json null, so the reply is {}.
				if(type == 0) {
					if(itemInstance.getUserDefinedData() != null) {
						json = itemInstance.getUserDefinedData().toString();
					}
				} else if(type == 1) {
					if(itemInstance.getPlaceableUserDefinedData() != null) {
						json = itemInstance.getPlaceableUserDefinedData().toString();
					}
				}
			}

			this.internalResponse = this.initializeInternalResponse();
			
			if(json == null) {
				this.internalResponse.out.writeLargeUTF("{}");
			} else {
				this.internalResponse.out.writeLargeUTF(json);
			}
			
			Response response;

			(response                     = this.initializeResponse()).out
			.write(this.internalResponse.bytes());
			
			cr.getOrigin().
			getConnection().
			sendMessage(response.bytes(), 0, response.bytes().length);
		} catch (Throwable e) {
			throw rethrow$(e);
		}
	}
	
	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
