/*
 * Implements a charged recall spell. Once the charge completes, it checks the stamina requirement
 * of the item definition found by the "itemInstanceId" property, records a spell-cast metric, and
 * then queues two requests. The first is an action-performed request with recharge triggered. The
 * second warps the account's active character to its home location. An interruption changes
 * nothing.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.action.BaseChargedAction;

final class RecallSpellAction extends BaseChargedAction {
	
	/**
	 * Holds the "account" entry and the "itemInstanceId" entry that are read when the charge
	 * completes.
	 */
	private CommandProperties properties;
	
	public RecallSpellAction(CommandProperties properties, Item item) {
		super(item, "TOOL");
		
		this.properties = properties;
	}

	@Override
	public final void actionInterrupted() {
		// Nothing to do when interrupted.
	}
	
	@Override
	public final void actionFullyCharged() {
		
		// Failing the stamina check returns before the metric update, so no metric is recorded and
		// neither request is queued.
		if(!properties.getAccount("account").getActiveCharacter().getCharacterStats().satisfiesStaminaRequirement(State.instance().getWorld().getItemCache().getItemInstance(properties.getLong("itemInstanceId")).getItemDef(), 0, true)) {
			return;
		}
		
		properties.getAccount("account").getActiveCharacter().getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.CAST", getItem().getItemId());
		
		try {
		
			CommandProperties actionProperties = new CommandProperties();
			
			actionProperties.setCharacter("character", properties.getAccount("account").getActiveCharacter());
			actionProperties.setItem("item", State.instance().getWorld().getItemCache().getItemInstance(properties.getLong("itemInstanceId")).getItemDef());
			actionProperties.setString("actionType", "TOOL");
			// Unlike the action-performed requests built by the tool commands, this one also asks
			// for a recharge.
			actionProperties.setBoolean("triggerRecharge", true);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED", actionProperties);
		
		} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
		
		// The warp sits in its own try block, so an exception from the action-performed request
		// does not stop the warp from being queued.
		try {
			CommandProperties warpProperties = new CommandProperties();
			
			warpProperties.setAccount("account", properties.getAccount("account"));
			warpProperties.setLocation("destination", properties.getAccount("account").getActiveCharacter().getHomeLocation());
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.WARP", warpProperties);
		} catch(CommandNotSupportedException e) {
		} catch (IsNotServerInvokedCommand e) {}
		
	}

}
