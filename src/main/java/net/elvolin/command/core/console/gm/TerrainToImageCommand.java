/*
 * Renders one instance's terrain to image data and sends it to the requesting GM's client.
 * handleAsGm checks GM status, takes an instance id from the single argument and reads the layer,
 * biome, elevation and relief-map images from that instance's terrain. A politics image is added
 * only for instance 0 when the world has politics. The data is written into internalResponse,
 * which is wrapped in the outgoing response and read back by getCommandLength. Any failure ends in
 * a red message to the client instead of image data.
 */
package net.elvolin.command.core.console.gm;

import java.io.IOException;

import net.elvolin.Server;
import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.console.ConsoleFiredCommand.ConsoleCommandParameter;
import net.elvolin.state.State;
import net.elvolin.world.instance.Instance;

public class TerrainToImageCommand extends GmOnlyConsoleFiredCommand {
	/**
	 * Holds the payload of the latest call; it is replaced on each GM invocation.
	 */
	private Command.Response internalResponse;
	
	@Override
	public String getConsoleOpCodeAlias() {
		return "terrainToImage";
	}
	
	@Override
	public String[] getConsoleOpCodeAliases() {
		return new String[] {"tti"};
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters() {
		return new ConsoleCommandParameter[] {
				new ConsoleCommandParameter("{instanceId}","Renders the elevation and tile information for the specified instance to a set of images."),
		};
	}

	@Override
	public long getCommandCompletionThreshold() {
		return -1;
	}

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.TERRAIN.TO.IMAGE";
	}

	@Override
	public String getName() {
		return "Terrain To Image";
	}

	@Override
	public String getDescription() {
		return "Renders the elevation and tile information for the specified instance to a set of images.";
	}

	@Override
	public int getCommandLength() {
		return this.internalResponse.length();
	}
	
	@Override
	public void handleAsGm(CommandRequest request, String str) throws IOException {
		if(State.instance().isGm(request.getOrigin().getAccount().getAccountName())) {
			String[] parts=str.trim().split("\\s");
			// The id stays 0 when there is not exactly one token or that token is not a number, so
			// such input targets instance 0.
			long instanceId=0;
			String layerImageData=null;
			String biomeImageData=null;
			String elevationImageData=null;
			String reliefMapImageData=null;
			String politicsImageData=null;
			
			this.internalResponse=this.initializeInternalResponse();
			
			try {
				if(parts.length==1) {
					instanceId=Long.parseLong(parts[0]);
				}
			} catch (Exception e) {}
			
			// Any exception while reading images is discarded, which leaves layerImageData null
			// and leads to the generic error message below. An unknown id also shows both the
			// "does not exist" message and that error.
			try {
				if(State.instance().getWorld().hasInstance(instanceId)) {
					Instance instance=State.instance().getWorld().getInstance(instanceId);
					
					layerImageData=instance.getTerrain().getLayerImageData();
					biomeImageData=instance.getTerrain().getBiomeImageData();
					elevationImageData=instance.getTerrain().getElevationImageData();
					reliefMapImageData=instance.getTerrain().getReliefMapImageData();
					
					// Politics image data is produced only for instance 0.
					if(State.instance().getWorld().hasPolitics() && instance.getInstanceId()==0L) {
						politicsImageData=State.instance().getWorld().getPolitics().getPoliticsImageData();
					}
				} else {
					this.logToClient("Instance with id "+instanceId+" does not exist.", "#F00", null, request.getOrigin().getAccount().getActiveCharacter());
				}
			} catch (Exception e) {}
			
			// Wire order the client must read back: a standalone flag, four large UTF strings
			// (layer, biome, elevation, relief), a boolean for whether politics follows, then the
			// politics string if it is present.
			if(layerImageData!=null) {
				this.internalResponse.out.writeBoolean(Server.isStandalone());
				this.internalResponse.out.writeLargeUTF(layerImageData);
				this.internalResponse.out.writeLargeUTF(biomeImageData);
				this.internalResponse.out.writeLargeUTF(elevationImageData);
				this.internalResponse.out.writeLargeUTF(reliefMapImageData);
				
				if(politicsImageData!=null) {
					this.internalResponse.out.writeBoolean(true);
					this.internalResponse.out.writeLargeUTF(politicsImageData);
				} else {
					this.internalResponse.out.writeBoolean(false);
				}
				
				Command.Response response=this.initializeResponse();
				
				response.out.write(this.internalResponse.bytes());
				
				request.getOrigin().sendMessage(response.bytes());
			} else {
				this.logToClient("There was an error generating images for this instance. Please check the server logs for more info.", "#F00", null, request.getOrigin().getAccount().getActiveCharacter());
			}
		}
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
