/*
 * Records a client's new screen size and sends back terrain chunks for the active character's
 * instance. handle stores the dimensions on the account first, builds the chunks into iRes, wraps
 * them in an outer response, sends it, then logs the new size.
 */
package net.elvolin.command.core;

import lombok.SneakyThrows;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenResizeCommand extends Command {

	private Logger logger = LoggerFactory.getLogger(ScreenResizeCommand.class);
	
	protected Response iRes;
	
	/* (non-Javadoc)
	 * @see net.elvolin.command.Command#getCommandId()
	 */
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SCREEN.RESIZE";
	}

	@Override
	public String getName() {
		return "Screen Resize";
	}

	@Override
	public String getDescription() {
		return "Handles a player's in game resizing of the screen.";
	} 
	
    @Override
    public int getCommandLength() {
        return iRes.length();
    }
	
	/* (non-Javadoc)
	 * @see net.elvolin.command.Command#handle(net.elvolin.command.CommandRequest)
	 */
	@Override
	@SneakyThrows
	public void handle(final CommandRequest request) {
		Account         account = request.getOrigin().getAccount();
		// Requires an active character on the account, which LoadCharacterCommand sets when a
		// named character is found.
		PlayerCharacter pc      = account.getActiveCharacter();
		
		//Account for the dimensions of the screen for this account.
		account.setScreenDimensions(
				request.getData().readByte(),
				request.getData().readByte()
		);
		
		//Main Response
		this.iRes = this.initializeInternalResponse();
		
		//Load new terrain.
		this.iRes.out.write(
				State.instance().getWorld().getInstance(
						pc.getInstanceId()
				).getTerrain().getTerrainChunks(account)
		);
		
		// The chunks were built from the account after its dimensions were updated; the outer
		// response carries them unchanged.
		Response res = this.initializeResponse();
		
		res.out.write(this.iRes.bytes());
		
		request.getOrigin().sendMessage(res.bytes());
		
		// Width and height are read as signed bytes, so the logged values fall between -128 and
		// 127.
		logger.info("Account {} has set screen dimensions to: {},{}",new String[]{account.getAccountName(),String.valueOf(account.getScreenW()),String.valueOf(account.getScreenH())});
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
