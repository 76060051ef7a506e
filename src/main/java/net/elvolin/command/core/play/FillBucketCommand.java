/*
 * Fills a bucket by queueing two requests on the game instead of changing the inventory here:
 * first removal of one item from the harvester's slot, then the assignment of a filled bucket to
 * the same harvester. If queueing the removal throws either caught exception, the assignment is
 * never queued. Requests sent by a client do nothing, because only the server-invoked route does
 * the work.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

/**
 * Fills a bucket a harvester holds, as BucketHarvesterActionHandler queues it: "container" (the
 * harvester), "slotIndex" (the bucket's container slot), "actionItem" (the bucket),
 * "actionLocation" and, for a cow, "actedUpon". One bucket leaves the slot and the harvester gets
 * ITEM.BUCKET.MILK from a cow, otherwise ITEM.BUCKET.WATER, with the bucket's quest and dungeon
 * binding.
 */
public class FillBucketCommand extends Command implements IServerInvokedCommand {

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.FILL.BUCKET";
	}

	@Override
	public String getName() {
		return "Fill Bucket";
	}

	@Override
	public String getDescription() {
		return "Fills a harvester's bucket with water or milk.";
	}

	@Override
	public boolean hasClientSide() {
		return false;
	}

	@Override
	public int getCommandLength() {
		return 0;
	}

	@Override
	public void handle(CommandProperties properties) {
		// The same harvester is both where the empty bucket is taken from and where the filled
		// bucket goes.
		PlaceableItemInstance container  = properties.getPlaceableItemInstance("container");
		ItemInstance          actionItem = properties.getItemInstance("actionItem");
		
		try {
			CommandProperties removeProperties = new CommandProperties();
			
			removeProperties.setPlaceableItemInstance("placeableItemInstance", container);
			removeProperties.setInt("count", 1);
			// The slot comes straight from the incoming properties, so the bucket is taken from
			// the slot the caller named.
			removeProperties.setInt("slotIndex", properties.getInt("slotIndex"));
			removeProperties.setInt("slotType", 5);
			
			// Only queued here; the removal and the assignment run later as their own commands, in
			// the order they were added.
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", removeProperties);
			
			CommandProperties assignItemProperties = new CommandProperties();
			
			// These four values come from the empty bucket, so the filled bucket keeps the same
			// quest and dungeon binding.
			assignItemProperties.setBoolean("isQuestItem", actionItem.isQuestItem());
			assignItemProperties.setBoolean("isDungeonItem", actionItem.isDungeonItem());
			assignItemProperties.setString("questDef", actionItem.getQuestDef());
			assignItemProperties.setLong("dungeonInstanceId", actionItem.getDungeonInstanceId());
			assignItemProperties.setInt("amount", 1);
			// Only whether "actedUpon" is present matters, not its value: for a cow it is set,
			// giving ITEM.BUCKET.MILK; without it the result is ITEM.BUCKET.WATER.
			assignItemProperties.setItem("item", State.instance().getWorld().getItemDefinitions().getItemDef(properties.contains("actedUpon") ? "ITEM.BUCKET.MILK" : "ITEM.BUCKET.WATER"));
			assignItemProperties.setPlaceableItemInstance("destination", container);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", assignItemProperties);
		} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
	}

	/**
	 * Left empty because hasClientSide returns false.
	 */
	@Override
	public void handle(CommandRequest request) {
	}
}
