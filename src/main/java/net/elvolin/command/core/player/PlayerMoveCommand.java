/*
 * Broadcasts a movement of a character or of an editor's view. In edit mode the account's editing
 * location is set, and only that account gets a type-1 message. Otherwise the character is moved,
 * and other players in its instance get a type-2 message. A player character also gets its own
 * type-0 message carrying minimap chunks, biome distances and a tile-transition flag, and its move
 * may trigger a weather update and a movement metric. needsMinimapRegionRefresh decides whether
 * terrain chunks are attached.
 */
package net.elvolin.command.core.player;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.math.SubTileLocation;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.world.biome.Biome;
import net.elvolin.world.instance.Instance;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerMoveCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.MOVE";
	}

	@Override
	public String getName() {
		return "Player Move";
	}

	@Override
	public String getDescription() {
		return "Moves a player along a path";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return(iRes.length());
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			Account account=properties.getAccount("account");
			Character character=properties.getCharacter("character");
			Point location=properties.getPoint("location");
			// A missing sub-tile location defaults to (0,0), and cancelPath and
			// tileTransitionOccurred both default to true.
			SubTileLocation subTileLocation=properties.getSubTileLocation("subTileLocation",new SubTileLocation(0,0));
			
			boolean cancelPath=properties.getBoolean("cancelPath",true);
			
			boolean tileTransitionOccurred=properties.getBoolean("tileTransitionOccurred",true);
			
			if (account!=null && account.getGameMode()==Account.MODE_EDIT) {				
				account.setEditingLocation(location);
				
				iRes=initializeInternalResponse();
				
				// The active character is needed here only to find the instance when terrain
				// chunks are attached.
				if (character==null) {
					character=account.getActiveCharacter();
				}
				
				iRes.out.write(1);
				
				iRes.out.writeBoolean(cancelPath);
				
				iRes.out.writeShort(location.getX());
				iRes.out.writeShort(location.getY());
				
				if (needsMinimapRegionRefresh(account)) {
					iRes.out.writeBoolean(true);
					
					iRes.out.write(State.instance().getWorld().getInstance(
						character.getInstanceId()).getTerrain().getTerrainChunks(account));
				} else {
					iRes.out.writeBoolean(false);
				}
				
				Response res=initializeResponse();
				
				res.out.write(iRes.bytes());
				
				account.getConnection().sendMessage(res.bytes(),0,res.bytes().length);
			} else if (character!=null) {
				// A character that canPerformAction rejects is neither moved nor announced.
				if (!canPerformAction(character)) {
					return;
				}
				
				Instance instance=State.instance().getWorld().getInstance(character.getInstanceId());
				
				character.getCharacterStats().itemChargeInterrupted();
				
				if (cancelPath) {
					character.cancelPath();
				}
				
				// The previous location is copied before setLocation, so the old biome and the
				// metric's prevLocation describe the tile that was left.
				Point prevLocation=new Point(character.getLocation());
				byte prevBiome=instance.getTerrain().getBiomeAt(prevLocation.getX(),prevLocation.getY());
				
				character.setLocation(location);
				
				iRes=initializeInternalResponse();
				
				iRes.out.write(2);
				
				iRes.out.writeBoolean(cancelPath);
				
				// Kind byte 0 is followed by the name, and kind 1 by the NPC id as a double; other
				// character types write neither.
				if (character instanceof PlayerCharacter) {
					iRes.out.writeByte(0);
					
					iRes.out.writeUTF(character.getName());
				} else if (character instanceof NonPlayerCharacter) {
					iRes.out.writeByte(1);
					
					iRes.out.writeDouble(NonPlayerCharacter.class.cast(character).getNpcId());
				}
				
				iRes.out.writeBoolean(character.isPathing());
				
				// Path completion is written only while pathing, so readers must check the
				// preceding flag.
				if (character.isPathing()) {
					iRes.out.writeDouble(character.getPathCompletion());
				}
				
				// writeShort keeps only the low 16 bits, so tile coordinates must fit a short to
				// arrive intact.
				iRes.out.writeShort(location.getX());
				iRes.out.writeShort(location.getY());
				
				iRes.out.writeDouble(subTileLocation.getX());
				iRes.out.writeDouble(subTileLocation.getY());
				
				Response res=initializeResponse();
				
				res.out.write(iRes.bytes());
				
				for (PlayerCharacter character2 : State.instance().listActiveCharactersInInstance(character.getInstanceId())) {
					// The mover is skipped here; a player character gets its own type-0 message
					// below instead.
					if (character2!=character) {
						character2.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
					}
				}
				
				if (character instanceof PlayerCharacter) {
					Account characterAccount=((PlayerCharacter )character).getAccount();
					
					iRes=initializeInternalResponse();
					
					iRes.out.write(0);
					
					iRes.out.writeBoolean(cancelPath);
					
					iRes.out.writeByte(0);
					
					iRes.out.writeUTF(character.getName());
					
					iRes.out.writeBoolean(character.isPathing());
					
					if (character.isPathing()) {
						iRes.out.writeDouble(character.getPathCompletion());
					}
					
					iRes.out.writeShort(location.getX());
					iRes.out.writeShort(location.getY());
					
					iRes.out.writeDouble(subTileLocation.getX());
					iRes.out.writeDouble(subTileLocation.getY());
					
					// Chunks are considered only on a tile transition, unlike the edit branch,
					// which checks on every call.
					if (tileTransitionOccurred && needsMinimapRegionRefresh(characterAccount)) {
						iRes.out.writeBoolean(true);
						
						iRes.out.write(instance.getTerrain().getTerrainChunks(
							((PlayerCharacter )character).getAccount()));
					} else {
						iRes.out.writeBoolean(false);
					}
					
					if (tileTransitionOccurred) {
						iRes.out.writeBoolean(true);
						
						Biome.biomeDistanceUpdate(
							(PlayerCharacter )character,location,instance,iRes.out);
						
						byte currentBiome=instance.getTerrain().getBiomeAt(location.getX(),location.getY());

						// Weather is resent only when the biome changes and the two biomes have
						// different hardiness zones.
						if (prevBiome!=currentBiome &&
							instance.getTerrain().getBiome(prevBiome).getHardinessZone()!=instance.getTerrain().getBiome(currentBiome).getHardinessZone()) {
							State.instance().
								getWorld().
								getSubsystems().
								getEnvironment().totalWeatherUpdate((PlayerCharacter )character);
						}
						
						// A JSONException only skips the metric; the move message is still sent.
						try {
							JSONObject data=new JSONObject();

							data.put("instance",character.getInstanceId());
							data.put("biome",currentBiome);
							data.put("prevBiome",prevBiome);
							data.put("location",location.toJSONObject());
							data.put("prevLocation",prevLocation.toJSONObject());

							((PlayerCharacter)character).getMetricsManager().
								handleMetricUpdate("CORE.METRIC.GENERAL.PLAYER.MOVEMENT",data);
					} catch (JSONException e) {
						
					}
					} else {
						iRes.out.writeBoolean(false);
					}
					
					Response characterRes=initializeResponse();
					
					characterRes.out.write(iRes.bytes());

					((PlayerCharacter )character).getAccount().getConnection().sendMessage(
						characterRes.bytes(),0,characterRes.bytes().length);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Returns false when the threshold is 0, or when every edge of the screen lies at least the
	 * threshold inside the minimap's visible area. Screen edges are the screen tile centre plus or
	 * minus half the width and height, using integer division. For example, screen tile x 50 and
	 * width 21 give l 40 and r 60. With the minimap spanning x 30 to 80 and a threshold of 5, 40
	 * >= 35 and 60 <= 75 both pass, so the horizontal test asks for no refresh.
	 */
	private static boolean needsMinimapRegionRefresh(Account account) {
		int refreshThreshold=account.getScreenResolutionPreference().getMinimapRegionRefreshThreshold();
		
		if (refreshThreshold==0) {
			return(false);
		}
		
		int l=account.getScreenTileX()-account.getScreenW()/2;
		int r=account.getScreenTileX()+account.getScreenW()/2;
		
		int u=account.getScreenTileY()-account.getScreenH()/2;
		int b=account.getScreenTileY()+account.getScreenH()/2;
		
		// The minimap bounds come from the account's active character, which is not necessarily
		// the character that moved.
		Point topLeft=account.getActiveCharacter().getTopLeftVisibleCoordForCurrentMiniMapView();
		Point bottomRight=account.getActiveCharacter().getBottomRightVisibleCoordForCurrentMiniMapView();
		
		if (l>=topLeft.getX()+refreshThreshold &&
			u>=topLeft.getY()+refreshThreshold &&
			r<=bottomRight.getX()-refreshThreshold &&
			b<=bottomRight.getY()-refreshThreshold) {
			return(false);
		}
			
		return true;
	}
	
	@Override
	public void handle(CommandRequest request) {
		
	}
	
	// Rethrows any throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T )t;
	}
}
