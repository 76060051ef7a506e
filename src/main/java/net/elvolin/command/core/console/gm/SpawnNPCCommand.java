/*
 * Spawns an NPC from a template into an instance, either from a GM console line or from properties
 * passed in by the server. handleAsGm splits the console arguments into CommandProperties
 * (instance, npcTemplateId, location and an optional spawnerId) and passes them to handle. handle
 * creates the NPC through the instance's NPC cache and places it. It raises the bound spawner's
 * spawn count and applies an optional biome, domesticator and custom name. It then sends the
 * serialized NPC to every active player in that instance. The iRes field is written by handle and
 * read back by getCommandLength. Anything thrown inside handle is rethrown unchecked through
 * sneakyThrow.
 */
package net.elvolin.command.core.console.gm;

import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.core.console.ConsoleFiredCommand.ConsoleCommandParameter;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.action.update.SpawnUpdateAction;
import net.elvolin.world.biome.Biome;
import net.elvolin.world.instance.Instance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpawnNPCCommand extends GmOnlyConsoleFiredCommand implements IServerInvokedCommand {
	/**
	 * Internal response from the last spawn that had at least one active player to send to;
	 * getCommandLength reports its length.
	 */
	protected Command.Response iRes;
	
	protected Logger logger=LoggerFactory.getLogger(SpawnNPCCommand.class);
	
	@Override
	public String getConsoleOpCodeAlias() {
		return "spawn";
	}
	
	@Override
	public String[] getConsoleOpCodeAliases() {
		return null;
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters() {
		return new ConsoleCommandParameter[] {
				new ConsoleCommandParameter("{npcDefinition}","Spawns an NPC at the current player's location."),
				new ConsoleCommandParameter("{npcDefinition} {coords}","Spawns an NPC at the specified location."),
				new ConsoleCommandParameter("{npcDefinition} {spawnerId}","Spawns an NPC at the current player's location and binds it to the specified spawner instance."),
				new ConsoleCommandParameter("{npcDefinition} {coords} {spawnerId}","Spawns an NPC at the specified location and binds it to the specified spawner instance.")
		};
	}
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SPAWN.NPC";
	}

	@Override
	public String getName() {
		return "Spawn";
	}

	@Override
	public String getDescription() {
		return "Spawn an NPC.";
	}

	@Override
	public int getCommandLength() {
		return this.iRes.length();
	}
	
	@Override
	public void handle(CommandProperties pps) {
		try {
			String npcTemplateId=pps.getString("npcTemplateId");
			// -1 means the NPC is not bound to a spawner, and it makes the spawn-count step below
			// skip the spawner lookup.
			long spawnerId=pps.getLong("spawnerId",-1);
			Biome biome=pps.getBiome("biome");
			Point point=pps.getPoint("location");
			Instance instance=pps.getInstance("instance");
			
			// A missing template id or location ends the call with no NPC and no message. This
			// covers coordinates that parseCoords rejected and console lines that did not have one
			// to three tokens.
			if(npcTemplateId==null || point==null) {
				return;
			}
			
			NonPlayerCharacter npc=null;
			
			// newNpc returning null is treated as an unknown template id, so the call only logs
			// it.
			if((npc=instance.getNpcCache().newNpc(npcTemplateId, spawnerId))==null) {
				this.logger.info("No NPC definition with id {} exists.",npcTemplateId);
				return;
			}
			
			npc.setLocation(point);
			
			PlaceableItemInstance placeableItemReference=null;
			
			// The spawn count rises only when a spawner id was given, a placeable item exists for
			// the NPC's spawner id, and that item has an update action. The update action is cast
			// to SpawnUpdateAction, and any exception from that cast reaches the catch at the end.
			if(spawnerId!=-1 && (placeableItemReference=instance.getPlaceableItemCache().getPlaceableItemReference(npc.getSpawnerId()))!=null &&
			   placeableItemReference.getUpdateAction()!=null) {
				((SpawnUpdateAction)placeableItemReference.getUpdateAction()).incrementSpawnCount();
			}
			
			if(biome!=null) {
				npc.setAssignedBiome(biome.getId());
			}
			
			if(pps.contains("domesticator")) {
				npc.domesticate(pps.getString("domesticator"));
			}
			
			if(pps.contains("customName")) {
				npc.rename(pps.getString("customName"));
			}
			
			this.logger.info("{} with id {} spawned.",npc.getNpcDef(),npc.getNpcId());
			
			List<PlayerCharacter> activePlayersOnInstance=null;
			
			// With no active players in the instance nothing is sent, and iRes keeps the value
			// from an earlier spawn.
			if((activePlayersOnInstance=State.instance().listActiveCharactersInInstance(instance.getInstanceId())).size()>0) {
				this.iRes=this.initializeInternalResponse();
				this.iRes.out.write(CharacterSerializer.nonPlayerCharacterToBytes(npc, 0x41F1));
				
				// The outer response wraps the internal bytes, and the same byte array goes to
				// each player's connection.
				Command.Response response=this.initializeResponse();
				
				response.out.write(this.iRes.bytes());
				
				for(PlayerCharacter pc:activePlayersOnInstance) {
					pc.getAccount().getConnection().sendMessage(response.bytes(),0,response.bytes().length);
				}
			}
		} catch (Throwable t) {
			// Rethrows the original throwable unchanged, checked or not, so callers of handle see
			// the real cause.
			throw SpawnNPCCommand.<RuntimeException>sneakyThrow(t);
		}
	}
	
	@Override
	public void handleAsGm(CommandRequest request, String str) {
		CommandProperties properties=new CommandProperties();
		
		Instance instance=State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId());
		// Splits on every single whitespace character, so two spaces in a row produce an empty
		// token and change the argument count.
		String[] spl=str.split("\\s");
		
		properties.setInstance("instance",instance);
		
		// One token: a template id spawned at the GM account's own location.
		if(spl.length==1) {
			properties.setString("npcTemplateId",spl[0]);
			properties.setPoint("location",request.getOrigin().getAccount().getLocation());
		} else if(spl.length==2) {
			properties.setString("npcTemplateId",spl[0]);
			
			// Two tokens: a comma marks coordinates, otherwise the token is a spawner id. For
			// example "wolf 12,30" places the NPC at (12,30), while "wolf 7" places it at the GM's
			// location and binds spawner 7. A non-numeric id makes Long.parseLong throw out of
			// this method.
			if(spl[1].indexOf(',')>=0) {
				properties.setPoint("location",SpawnNPCCommand.parseCoords(spl[1], instance));
			} else {
				properties.setPoint("location",request.getOrigin().getAccount().getLocation());
				properties.setLong("spawnerId",Long.parseLong(spl[1]));
			}
		} else if(spl.length==3) {
			properties.setString("npcTemplateId",spl[0]);
			properties.setPoint("location",SpawnNPCCommand.parseCoords(spl[1], instance));
			properties.setLong("spawnerId",Long.parseLong(spl[2]));
		}
		
		this.handle(properties);
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
	
	/**
	 * Parses "x,y" into a Point, or returns null when the text is malformed or either axis is
	 * outside [0, terrain size). For example, with a size of 512, "10,600" gives null.
	 */
	private static Point parseCoords(String coords,Instance instance) {
		Point out=null;
		
		try {
			String[] spl=coords.split(",");
			
			out=new Point(Integer.parseInt(spl[0]),Integer.parseInt(spl[1]));
			
			if(out.getX()<0 || out.getX()>=instance.getTerrain().getSize() || 
			   out.getY()<0 || out.getY()>=instance.getTerrain().getSize()) {
				out=null;
			}
		} catch (Exception e) {}
		
		return out;
	}
	
	// Rethrows checked exceptions from handle without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
