/*
 * Builds a packet holding one vendor instance's serialized bytes and sends it to every active
 * character whose vendor value matches that instance's id. The vendor comes from the
 * "vendorInstance" property; its bytes go into an inner response, which is copied into an outer
 * response before sending.
 */
package net.elvolin.command.core.vendor;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.vendor.VendorInstance;

public class UpdateVendorSlotCommand extends Command implements IServerInvokedCommand {
	
	/**
	 * Null until handle(CommandProperties) assigns it, so getCommandLength only works after that
	 * call.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.UPDATE.VENDOR.SLOT";
	}

	@Override
	public String getName() {
		return "Update Vendor Slot";
	}

	@Override
	public String getDescription() {
		return "Alerts clients to a vendor slot update.";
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
	public void handle(CommandProperties properties) {
		try {
			// Reads the vendor under the "vendorInstance" key.
			VendorInstance vendorInstance = properties.getVendorInstance("vendorInstance");
			
			iRes = initializeInternalResponse();
			
			iRes.out.write(vendorInstance.toBytes());
			
			// The outer packet wraps the finished inner body, so the inner one must be fully
			// written first.
			Response pack = initializeResponse();
			
			pack.out.write(iRes.bytes());
			
			for(PlayerCharacter playerCharacter : State.instance().listActiveCharacters()) {
				// Only characters whose vendor value equals this vendor's id receive the packet;
				// others are skipped.
				if(playerCharacter.getVendorInstance() == vendorInstance.getVendorInstanceId()) {
					playerCharacter.getAccount().getConnection().sendMessage(pack.bytes(), 0, pack.length());
				}
			}
		} catch(Throwable thrown) {
			// rethrow's type parameter is inferred as RuntimeException here, so checked exceptions
			// pass through unchanged and unwrapped.
			throw rethrow(thrown);
		}
	}

	@Override
	public void handle(CommandRequest request) {}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
