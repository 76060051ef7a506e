/*
 * Turns a path request into a path for a character and tells the players in that character's
 * instance about it. The request handler decodes either a targeted NPC or a screen-relative tile
 * into CommandProperties and passes them to the properties handler. That handler checks movement,
 * biome and input rules, then builds a PlayerPathDeferred. The deferred object either runs at once
 * or is parked on the character through setDeferredPath while a path is still set. When it runs,
 * it computes or reuses the path, stores it on the character, broadcasts it to the other players
 * and sends a moving player its own copy.
 */
package net.elvolin.command.core.player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

public class PlayerPathCommand extends Command implements IServerInvokedCommand {

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.PATH";
	}

	@Override
	public String getName() {
		return "Player Path";
	}

	@Override
	public String getDescription() {
		return "Plots a path for a player";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return 0;
	}

	@Override
	public void handle(CommandProperties props) {
		Character character=props.getCharacter("character");
		
		// A character that is moving directionally gets no path, and the request is dropped
		// without a reply.
		if(character.getDirectionalMovement().isDirectionallyMoving()) {
			return;
		}
		
		boolean overrideBiomeRestriction=props.getBoolean("overrideBiomeRestriction", false);
		
		Point   destination            =props.getPoint("destination");
		
		Point[] path                   =props.getPath("path");
		
		// NPCs bound to a biome may not path to a destination outside of it
		if(destination!=null && !overrideBiomeRestriction && character instanceof NonPlayerCharacter &&
			((NonPlayerCharacter)character).getAssignedBiome()!=0 &&
			State.instance().getWorld().getInstance(((NonPlayerCharacter)character).getInstanceId()).
					getTerrain().getBiomeAt(
							props.getPoint("destination").getX(), 
							props.getPoint("destination").getY())!=
			((NonPlayerCharacter)character).getAssignedBiome()) {
			// An assigned biome of 0 exempts the NPC from this check. Otherwise the biome is read
			// at the destination tile in the NPC's own instance, and a mismatch drops the request.
			return;
		} else if(destination==null && path==null) {
			// Without a destination there is nothing to compute, so the caller must supply an
			// explicit, non-empty path.
			return;
		} else if(destination==null && path!=null && path.length==0) {
			return;
		}
				
		// Any item charge is interrupted as soon as a path is accepted, even when the path ends up
		// deferred rather than applied.
		character.getCharacterStats().itemChargeInterrupted();
		
		PlayerPathDeferred pathDeferred = new PlayerPathDeferred();
		
		pathDeferred.setCharacter(character);
		pathDeferred.setIgnoreCharacter(props.getCharacter("ignoreCharacter"));
		pathDeferred.setDestination(destination);
		// A truncateBy of 0, the default, keeps the computed path whole.
		pathDeferred.setTruncateBy(props.getInt("truncateBy", 0));
		pathDeferred.setPath(path);
		
		// pathCompletion is copied only when present; otherwise the deferred object keeps 0f.
		if(props.contains("pathCompletion")) {
			pathDeferred.setPathCompletion(props.getFloat("pathCompletion"));
		}
		
		// While the character still holds a path, the new one is stored as its deferred path
		// instead of replacing the current one. With no path set, it is applied immediately.
		if(props.getCharacter("character").getPath()!=null) {
			props.getCharacter("character").setDeferredPath(pathDeferred);
		} else {
			pathDeferred.handle();
		}
	}
	
	@Override
	public void handle(CommandRequest req) throws IOException {
		CommandProperties props=new CommandProperties();
		
		Account account=req.getOrigin().getAccount();
		
		PlayerCharacter character=account.getActiveCharacter();
		Instance        instance =State.instance().getWorld().getInstance(account.getActiveCharacter().getInstanceId());
		
		props.setCharacter("character", character);
		
		// A leading true means an NPC was targeted. Its id arrives as a double and is cast to long
		// for the NPC cache lookup in the player's instance.
		if(req.getData().readBoolean()) {
			props.setCharacter("ignoreCharacter", 
					State.instance().getWorld().getInstance(account.getActiveCharacter().getInstanceId()).getNpcCache().
						getNpc(
							(long)req.getData().readDouble()));
			
			// The NPC becomes the destination and is passed to the pathfinder as the character to
			// ignore. truncateBy 1 later removes the final step of the computed path.
			props.setInt("truncateBy", 1);
			
			props.setPoint("destination", 
					new Point(props.getCharacter("ignoreCharacter").getLocation()));
		} else {
			// The client sends a tile offset relative to its screen. Adding the screen centre tile
			// and subtracting half the screen size gives a world tile, which FastMath.wrap bounds
			// by the terrain size. For example, offset 3 with centre 100 and width 20 gives
			// 3+100-10 = 93.
			props.setPoint("destination",  
					new Point(
							FastMath.wrap(req.getData().readShort()+account.getScreenTileX()-account.getScreenW()/2,    instance.getTerrain().getSize()),
							FastMath.wrap(req.getData().readShort()+account.getScreenTileY()-account.getScreenH()/2,    instance.getTerrain().getSize())));
		}
		
		// Client input goes through the same properties handler and checks as server-raised
		// requests.
		handle(props);
	}

	/**
	 * Applies a path to a character and broadcasts it. Held back while the
	 * character is still following a previous path.
	 */
	public static class PlayerPathDeferred {
		/**
		 * This holds the body shared by both outgoing messages. The broadcast copy is taken before
		 * the minimap flag is appended.
		 */
		protected Command.Response iRes;

		protected Character   character;
		protected Character   ignoreCharacter;
		
		protected Point       destination;
		
		protected int         truncateBy        = 0;
		protected float       pathCompletion    = 0f;
		
		/**
		 * This is the explicit path set through setPath. It is used only when no destination is
		 * set.
		 */
		protected List        path;
		
		public void setCharacter(Character c) {
			character=c;
		}

		public void setIgnoreCharacter(Character c) {
			ignoreCharacter=c;
		}
		
		public void setDestination(Point d) {
			destination=d;
		}
		
		public void setTruncateBy(int t) {
			truncateBy=t;
		}
		
		public void setPathCompletion(float p) {
			pathCompletion=p;
		}
		
		public void setPath(Point[] p) {
			// A null array leaves any earlier list in place. Otherwise the array's points are
			// added to a fresh list.
			if(p!=null) {
				path=new ArrayList();
				
				for(Point point:p) {
					path.add(point);
				}
			}
		}
		
		@SneakyThrows
		public void handle() {

			// This local path shadows the field. A destination takes priority over an explicit
			// path, and with neither set the character's path becomes null.
			List path=null;
			
			if(destination!=null) {
				path=State.instance().getWorld().getInstance(character.getInstanceId()).getTerrain().
						getPath(character, destination, ignoreCharacter);
				
				// One element is removed, at index size-truncateBy. With truncateBy 1 and 5
				// points, index 4 (the last point) goes. Paths no longer than truncateBy are kept
				// whole.
				if(truncateBy>0 && path!=null && path.size()>truncateBy) {
					path.remove(path.size()-truncateBy);
				}
			} else if(this.path!=null){
				path=this.path;
			}

			character.setPath(path);
			character.setPathCompletion(pathCompletion);
			

			// The body is a type byte (0 followed by the player's name, or 1 followed by the NPC
			// id as a double), then a short point count, then an x and a y short for each point.
			iRes = PlayerPathCommand.initializeInternalResponse();
			
			if(character instanceof PlayerCharacter) {
				iRes.out.writeByte(0);
				
				iRes.out.writeUTF(character.getName());
			} else if(character instanceof NonPlayerCharacter) {
				iRes.out.writeByte(1);
				
				iRes.out.writeDouble(((NonPlayerCharacter)character).getNpcId());
			}
			
			if(path==null) {
			    iRes.out.writeShort((short)0);
			} else {
			    iRes.out.writeShort((short)path.size());
				
				for(Point point:(List<Point>)path)  {			
					iRes.out.writeShort(point.getX());
					iRes.out.writeShort(point.getY());
				}
			}
		    
			// The broadcast wraps the body with the path command's opcode and its length.
			Command.Response response = PlayerPathCommand.initializeResponse((short)State.instance().
												  getInterpreter().
												  getOpCodeForCommand("CORE.COMMAND.PLAYER.PATH"), 
		                                        (short)iRes.bytes().length);
		    
		    response.out.write(iRes.bytes());
		    
			// The message goes to each active player in the character's instance except the
			// character itself.
			for(PlayerCharacter c:State.instance().listActiveCharactersInInstance(character.getInstanceId())) {
				if(c!=character) {
					c.getAccount().getConnection().sendMessage(response.bytes(), 
											  0, 
											  response.bytes().length);
				}
			}
			
			if(character instanceof PlayerCharacter) {
				boolean refreshMM=false;
				
				Account account                    =((PlayerCharacter)character).getAccount();
				int     minimapRefreshThreshold    =account.getScreenResolutionPreference().getMinimapRegionRefreshThreshold();
				
				// A threshold of 0 turns off the minimap refresh check.
				if(minimapRefreshThreshold!=0) {		
					// Screen edges are computed in tiles from the centre tile and half the screen
					// size.
					int left   =account.getScreenTileX()-account.getScreenW()/2;
					int right  =account.getScreenTileX()+account.getScreenW()/2;
					int top    =account.getScreenTileY()-account.getScreenH()/2;
					int bottom =account.getScreenTileY()+account.getScreenH()/2;
					
					Point miniMapViewTopLeft    =account.getActiveCharacter().getTopLeftVisibleCoordForCurrentMiniMapView();
					Point miniMapViewBottomRight=account.getActiveCharacter().getBottomRightVisibleCoordForCurrentMiniMapView();
					
					// A refresh is needed when any screen edge comes within the threshold of the
					// minimap view's edge. For example, with left 40, view left 35 and threshold
					// 10, 40 < 45, so the minimap refreshes.
					refreshMM=( 
								left  < miniMapViewTopLeft.getX()    +minimapRefreshThreshold || 
								top   < miniMapViewTopLeft.getY()    +minimapRefreshThreshold ||
								right > miniMapViewBottomRight.getX()-minimapRefreshThreshold || 
								bottom> miniMapViewBottomRight.getY()-minimapRefreshThreshold
							  );
				}
				
				if(refreshMM) {			
					iRes.out.writeBoolean(true);
					
					iRes.out.write(
						State.instance().getWorld().getInstance(this.character.getInstanceId()).getTerrain().
							getTerrainChunks(((PlayerCharacter)character).getAccount()));
				} else {
					iRes.out.writeBoolean(false);
				}
			
				// The mover's message reuses iRes, so it carries the broadcast body followed by
				// the refresh flag and, when that flag is true, the terrain chunks.
				Command.Response characterResponse = 
						PlayerPathCommand.initializeResponse((short)State.instance().
								  getInterpreter().
								  getOpCodeForCommand("CORE.COMMAND.PLAYER.PATH"), 
				                  (short)iRes.bytes().length);
			
				characterResponse.out.write(iRes.bytes());
			
				((PlayerCharacter)character).getAccount().getConnection().sendMessage(characterResponse.bytes(), 
								                      0, 
								                      characterResponse.bytes().length);
			}
		}
	}
}
