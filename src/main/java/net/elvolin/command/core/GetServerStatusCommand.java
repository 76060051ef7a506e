/*
 * Answers a server status query selected by the first request byte. Selector 0 produces a snapshot
 * of access flags, player count, names and every mod's status items; selector 1 returns the assets
 * URL base. handle builds the payload into the internal response iRes, then copies it into an
 * outer response and sends it to the requesting origin. getCommandLength reports the size of that
 * same iRes.
 */
package net.elvolin.command.core;

import lombok.SneakyThrows;

import net.elvolin.Server;
import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.server.ServerStatusItem;
import net.elvolin.state.State;
import net.elvolin.state.mod.Mod;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetServerStatusCommand extends Command {

	private Logger logger = LoggerFactory.getLogger(GetServerStatusCommand.class);
	
	protected Response iRes;
	
	/* (non-Javadoc)
	 * @see net.elvolin.command.Command#getCommandId()
	 */
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.GET.SERVER.STATUS";
	}

	@Override
	public String getName() {
		return "Get Server Status";
	}

	@Override
	public String getDescription() {
		return "Returns server status.";
	} 
	
    /**
     * Valid only after handle has run, because iRes is created there and replaced on each call.
     */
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
		this.iRes = this.initializeInternalResponse();
		
		int n = 0;
		
		// The selector is kept in n so each branch can echo it as the first payload byte; any
		// value other than 0 or 1 leaves the payload empty but a response is still sent.
		switch(n = request.getData().readUnsignedByte()) {
		case 0x00:								
			this.iRes.out.write(n);
			
			//Free to Play
			this.iRes.out.writeBoolean(Server.isFreeToPlay());
			
			//Offline
			this.iRes.out.writeBoolean(Server.isOffline());
			
			//Allows Offline Clients
			this.iRes.out.writeBoolean(Server.getServerProperty("allow.offline.clients",false));
			
			//Server Is Black Listed
			this.iRes.out.writeBoolean(State.instance().isBlackList());
			
			//Server Is White Listed
			this.iRes.out.writeBoolean(State.instance().isWhiteList());
			
			//Server Is Password Protected
			this.iRes.out.writeBoolean(State.instance().isPasswordProtected());
			
			//Guests allowed.
			this.iRes.out.writeBoolean(State.instance().areGuestsAllowed());
			
			//Public Server.
			this.iRes.out.writeBoolean(State.instance().isPublicServer());
			
			//Player Count
			this.iRes.out.writeShort(State.instance().listActiveCharacters().size());
			
			//Server Name
			this.iRes.out.writeUTF(State.instance().getServerName());
			
			//Server Version
			this.iRes.out.writeUTF(State.instance().getVersion());
			
			//World Name
			this.iRes.out.writeUTF(State.instance().getWorld().getName());
						
			//Mod Status
			int i = 0;
			
			// This first pass only sums counts, so the total can be written before the items; for
			// two mods reporting 2 and 3 items the short written is 5.
			for(Mod mod : State.instance().getWorld().getModCache().listMods()) {
				i+=mod.serverStatusItemsCount();
			}
			
			this.iRes.out.writeShort(i);
				
			// This second pass writes each item as its JSON text, walking the mods in the same
			// order as the counting pass.
			for(Mod mod : State.instance().getWorld().getModCache().listMods()) {
								
				for(ServerStatusItem item : mod.listServerStatusItems()) {
					try {
						this.iRes.out.writeUTF(
								item.toJSONObject().toString()
						);
					} catch (JSONException ex) { }
				}
			}
			
			break;
		case 0x01:
			try {
				this.iRes.out.write(n);
				
				this.iRes.out.writeUTF(State.instance().getAssetsUrlBase());
				
				logger.info("HTTP Server Address Requested.");
			} catch (Exception ex) { }
			
			break;
		}
		
		// The outer response carries the internal bytes unchanged as its body.
		Response res = this.initializeResponse();
		
		res.out.write(this.iRes.bytes());
		
		request.getOrigin().sendMessage(res.bytes());
	}

	@Override
	public boolean hasClientSide() {
		return false;
	}
}
