/*
 * Handles a request to throw an excavator item from a character's inventory. It first checks the
 * acting character, the item type, tool use, the target range and stamina, then queues follow-up
 * requests that record the action, consume one item and trigger the item's area of effect. When
 * the instance allows terrain changes after generation, it also lowers raised tiles around the
 * target and redraws matching tiles to the centre tile's layer. It may then place a terrain item
 * on a suitable three-tile strip and push the changed chunks to every active character in that
 * instance. The shared iRes field holds the per-player payload built in sendTerrainUpdates, and
 * getCommandLength reads it.
 */
package net.elvolin.command.core.play;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.command.Command;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Chunk;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONObject;

public class ThrowExcavatorCommand extends Command {
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.THROW.EXCAVATOR";
	}

	@Override
	public String getName() {
		return "Throw Excavator";
	}

	@Override
	public String getDescription() {
		return "Throws an excavator.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		// Reports the size of the internal response that sendTerrainUpdates built last, so it
		// depends on that method having run for at least one character.
		return iRes.length();
	}

	@Override
	public void handle(CommandRequest r) {
		// Any exception thrown by the steps below is swallowed, so a bad request simply has no
		// effect and nothing is sent back.
		try {
			if(!canPerformAction(r.getOrigin().getAccount().getActiveCharacter())) {
				return;
			}
			
			// The first byte of the request payload selects the inventory slot; the target point
			// is read from the same stream further down, so this read has to come first.
			int slotIndex=r.getData().read();
			
			ItemInstance bItem=r.getOrigin().getAccount().getActiveCharacter().getInventoryItem(slotIndex,2);
			
			Instance i=State.instance().getWorld().getInstance(r.getOrigin().getAccount().getActiveCharacter().getInstanceId());
			
			/**
			 * If the instance does not yet carry the runtime property, 
			 * it is taken from the instance definition, defaulting to false.
			 */
			if(!i.hasRuntimeProperty("allowPostGenTerrainModification")) {
				if(i.getInstanceDefinition().has("allowPostGenTerrainModification")) {
					i.setRuntimeProperty(
							"allowPostGenTerrainModification",
							i.getInstanceDefinition().getBoolean("allowPostGenTerrainModification"));
				} else {
					i.setRuntimeProperty("allowPostGenTerrainModification",false);
				}
			}
			
			// Only an item of type EXCAVATOR that the character's stats accept as a tool goes on;
			// anything else returns before any request is queued or the item is consumed.
			if(

					!"EXCAVATOR"
						.equals(bItem.getItemDef().getItemType()) 
						
						||
						
					!r.getOrigin().getAccount().getActiveCharacter().getCharacterStats().itemUsedAsTool(bItem.getItemDef()) 
			) {
				return;
			}
			
			JSONObject produces=bItem.getItemDef().getToolDef();
			
			// Both range and aoeId come straight from the item's tool definition, and the target
			// is checked against range with the terrain size passed along.
			int range=produces.getInt("range");
			
			Point location=new Point(r.getData());
			
			if(!inRange(range,location,r.getOrigin().getAccount().getActiveCharacter().getLocation(),i.getTerrain().getSize())) {
				return;
			}
			
			// Stamina is checked after range, so an out-of-range target returns before this call
			// is made.
			if(!r.getOrigin().getAccount().getActiveCharacter().getCharacterStats().satisfiesStaminaRequirement(bItem.getItemDef(),0 , true)) {
				return;
			}
			
			try {
				CommandProperties commandProperties=new CommandProperties();
				
				commandProperties.setCharacter("character",r.getOrigin().getAccount().getActiveCharacter());
				commandProperties.setItem("item",bItem.getItemDef());
				commandProperties.setString("actionType","TOOL");
				
				// A failure to queue the action record is ignored, so the item is still consumed
				// and its effect still applied.
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED",commandProperties);
			} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
			}
			
			try {

				CommandProperties commandProperties;

				commandProperties=new CommandProperties();
				
				commandProperties.setAccount("account",r.getOrigin().getAccount());
				commandProperties.setCharacter("character",r.getOrigin().getAccount().getActiveCharacter());
				commandProperties.setInt("count",1);
				commandProperties.setInt("slotIndex",slotIndex);
				commandProperties.setInt("slotType",2);
				
				// One item is removed from the same slot index and slot type that were used to
				// look the item up, before the area of effect is queued.
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM",commandProperties);
				
				CommandProperties props=new CommandProperties();
				
				CommandProperties aoeProps=new CommandProperties();
				
				// The area-of-effect request carries nested properties whose cause links the
				// character and the item definition, and it is placed at the target point inside
				// the character's instance.
				props.setCharacterItemUse("cause",new CharacterItemUse(r.getOrigin().getAccount().getActiveCharacter(),bItem.getItemDef()));
				
				aoeProps.set("props",props);
				aoeProps.setLocation("location",new Location(i.getInstanceId(),location));
				aoeProps.setString("areaOfEffectId",produces.getString("aoeId"));
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.AREA.OF.EFFECT",aoeProps);
				
				// The property was filled in above when missing, so it is always present here as a
				// Boolean.
				if(( boolean )i.getRuntimeProperty("allowPostGenTerrainModification")) {
					Location l=new Location(i.getInstanceId(),location);
					Set cUpdated=null;
					
					List<PlaceableItemInstance> placedItems=new ArrayList<PlaceableItemInstance>();
					
					boolean flattenedElevationsAround=false;

					// first we flatten the surrounding 3x3 tiles
					Point upperLeft=new Point(l.getLocation());
					
					Point xyPoint=new Point(0,0);
					
					Instance instance=State.instance().getWorld().getInstance(l.getInstanceId());
					
					Terrain terrain;
					
					int layer=(terrain=instance.getTerrain()).getTopmostLayerAt(l.getLocation().getX(),l.getLocation().getY());
					
					byte elevation=terrain.getElevationAt(l.getLocation().getX(),l.getLocation().getY());
					byte biome=terrain.getBiomeAt(l.getLocation().getX(),l.getLocation().getY());

					List<Point> edits=new ArrayList<Point>();
					
					// elevations keeps the column through the target, rows y-1, y and y+1, as it
					// was before flattening; it is compared later to decide where a terrain item
					// may go.
					int[] elevations=new int[3];
					
					upperLeft.setX(upperLeft.getX()-1);
					upperLeft.setY(upperLeft.getY()-1);
					
					for(int y=upperLeft.getY(); y<upperLeft.getY()+3; y++) {
						elevations[y-upperLeft.getY()]=terrain.getElevationAt(l.getLocation().getX(),y);
					}
					
					try {
						// cUpdated holds chunk ids only when at least one tile was lowered; an
						// exception here leaves flattenedElevationsAround false and skips all
						// later terrain work.
						cUpdated=flattenElevationAround(terrain,l.getLocation(),elevation);
						
						if(cUpdated.size()>0) {
							flattenedElevationsAround=true;
						}
					} catch(Exception e) {
					}
					
					if(flattenedElevationsAround) {
						for(int y=upperLeft.getY(); y<upperLeft.getY()+3; y++) {
							for(int x=upperLeft.getX(); x<upperLeft.getX()+3; x++) {
								int tileLayer=terrain.getTopmostLayerAt(x , y );
								
								byte tileElevation=terrain.getElevationAt(x,y);
								
								// Each tile in the 3x3 block that now has the target's elevation
								// but a different topmost layer is redrawn with the target's layer
								// and given the target's biome. The edit is queued as an
								// EDIT.TERRAIN request carrying the chunks that updateLayers
								// reports.
								if(tileLayer!=layer && tileElevation==elevation) {
									try {
										xyPoint.setX(x);
										xyPoint.setY(y);
										
										edits.add(new Point(x,y));
										
										CommandProperties editProps;
										
										(editProps=new CommandProperties()).setInstance("instance", instance);
										editProps.set("chunksUpdated",instance.getTerrain().updateLayers(
												null,
												layer,
												xyPoint.getX(),
												xyPoint.getY(),
												Terrain.TERRAIN_EDIT_MODE_DRAW));
										State.instance().getGame().addIncomingRequest("CORE.COMMAND.EDIT.TERRAIN",editProps);
										
										terrain.setBiomeAt(xyPoint.getX(),xyPoint.getY(),biome);
									} catch(Exception e) { 
									}
								}
							}
						}
						
						// After flattening, the target and the tiles directly above and below must
						// share one elevation, and the saved column then picks the spot. With
						// elevation 4, a saved column of 5,4,4 puts the item one row below the
						// target, 4,4,5 puts it on the target itself, and any other pattern places
						// nothing.
						if(terrain.getElevationAt(l.getLocation().getX(),l.getLocation().getY()-1)==elevation &&
								terrain.getElevationAt(l.getLocation().getX(),l.getLocation().getY())== elevation &&
								terrain.getElevationAt(l.getLocation().getX(),l.getLocation().getY()+1)== elevation) {
							// this is a 3-strip of same elevations, we can place terrain item here, if we're positioned on the right part of the strip
							
							Point pLocation=null;
							
							if(elevations[0]==elevation+1 && 
									elevations[1]==elevation && 
									elevations[2]==elevation) {
								pLocation=new Point(l.getLocation().getX(),l.getLocation().getY()+1);
							} else if(
									elevations[0]==elevation && 
									elevations[1]==elevation && 
									elevations[2]==elevation+1) {
								pLocation=new Point(l.getLocation().getX(),l.getLocation().getY());
							}
							
							
							if(pLocation!=null) {
								// The terrain's placement strategy may return null, in which case
								// nothing is added and only the chunk updates are sent.
								PlaceableItemInstance placeable=terrain.getPlacementStrategy().placeItem(
										terrain,
										instance.getPlaceableItemCache() ,
										pLocation);
								
								if(placeable!=null) {
									placedItems.add(placeable);
								}
							}
						}
						
						// send off chunk updates
						try {
							// Send failures are swallowed as well, so the terrain edits stay
							// applied even if no client is told about them.
							sendTerrainUpdates(
									instance,
									terrain,
									cUpdated,
									placedItems);
						} catch(Exception e) {
						}
					}
				}
				
			} catch (CommandNotSupportedException e) {
			} catch (IsNotServerInvokedCommand e) {
				return;
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Lowers each tile in the 3x3 block around location that sits exactly one level above
	 * elevation. This happens only when the tiles left and right of it, and the three tiles three
	 * rows above it, are at most that one level above. Returns the ids of the chunks to refresh,
	 * or an empty set when nothing changed.
	 */
	private static final Set flattenElevationAround(Terrain iTerrain, Point location, byte elevation) {
		int upperLeftX=location.getX()-1;
		int upperLeftY=location.getY()-1;
		
		boolean flattenedElevationsAround=false;
		
		Set cUpdated=new TreeSet();
		
		int byteOffset=0;
		
		for(int y=upperLeftY; y<upperLeftY+3; y++) {
			for(int x=upperLeftX; x<upperLeftX+3; x++) {
				// The elevation array is indexed with x as the major coordinate, both coordinates
				// passed through FastMath.wrap with the terrain size, and the write-back below
				// uses the same offset.
				byteOffset = FastMath.wrap(x,iTerrain.getSize())*iTerrain.getSize() + FastMath.wrap(y,iTerrain.getSize());
				
				// a tile one level above our own is lowered if the checked neighbouring tiles are no higher than that
				if(iTerrain.getElevationData()[byteOffset]==elevation+1 && 
						iTerrain.getElevationAt(x,y-3) <= elevation+1 && 
						iTerrain.getElevationAt(x+1,y) <= elevation+1 && 
						iTerrain.getElevationAt(x-1,y) <= elevation+1 && 
						iTerrain.getElevationAt(x+1,y-3) <= elevation+1 &&
						iTerrain.getElevationAt(x-1,y-3) <= elevation+1) {
					
					iTerrain.setElevationData(byteOffset,elevation);
					flattenedElevationsAround=true;
				}
			}
		}
		
		// if any tiles were flattened, recompute the impassability of the affected chunks and their adjacents
		if(flattenedElevationsAround) {
			Chunk chunk;
			
			// The refreshed window spans columns x-2 to x+2 and rows y-2 to y+4 around the target;
			// for target (10,10) that is columns 8 to 12 and rows 8 to 14. The TreeSet keeps each
			// chunk id once, in sorted order.
			for(int y=upperLeftY-1; y<upperLeftY+3+3; y++) {
				for(int x=upperLeftX-1; x<upperLeftX+3+1; x++) {
					(chunk=iTerrain.getChunkForCoord(x,y)).recomputeImpassabilityFlags();
					
					cUpdated.add(chunk.getId());
				}
			}
		}
		
		return cUpdated;
	}
	
	/**
	 * Builds a separate message for each active character in the instance, because the chunk data
	 * included depends on which chunks that character has visible on its minimap.
	 */
	private void sendTerrainUpdates(Instance iInstance, Terrain iTerrain, Set cUpdated, List placedItems) {
        List<PlayerCharacter> playerCharacters;
        
        try {
			for(PlayerCharacter pc:playerCharacters=State.instance().listActiveCharactersInInstance(iInstance.getInstanceId())) {
				iRes=initializeInternalResponse();
				
				// The message starts with the number of placed items, followed by one block per
				// item and, optionally, one block for the flattened chunks. Each block is a zero
				// short, a short count of visible chunks, then the chunk data and an update-mode
				// marker.
				iRes.out.write(placedItems.size());
				
				for(PlaceableItemInstance placed:(List<PlaceableItemInstance>)placedItems){
					Response r;
					
					r=initializeInternalResponse();
					
					int chunks=0;
					
					for(int chunk:placed.getOccupiedChunks()) {
						if(pc.isChunkVisibleOnMinimap(chunk)) {
							chunks++;
							
							// The placeable is registered as visible for this character once per
							// visible chunk it occupies; if none of its chunks is visible, its
							// block still carries the item bytes, with a chunk count of zero.
							pc.placeableVisibleOnMinimap(placed.getItemInstanceId());
							
							iInstance.getTerrain().getTerrainChunk(chunk,r.out);
						}
					}
					
					r.out.write(Terrain.CHUNK_UPDATE_MODE_ADD_PI);
					
					r.out.write(placed.toBytes());
					
					iRes.out.writeShort(0);
					
					iRes.out.writeShort(chunks);
					iRes.out.write(r.bytes());
				}
				
				if(cUpdated!=null && cUpdated.size()>0) {
					Response r;
					
					r=initializeInternalResponse();
					
					int chunks=0;
					
					for(int chunk:(Set<Integer>)cUpdated) {
						if(pc.isChunkVisibleOnMinimap(chunk)) {
							chunks++;
							iTerrain.getTerrainChunk(chunk,r.out);
						}
					}

					r.out.write(Terrain.CHUNK_UPDATE_MODE_NO_PI);
					
					iRes.out.writeShort(0);
					
					iRes.out.writeShort(chunks);
					iRes.out.write(r.bytes());
				}
				
				Response cmd;
				
				(cmd=initializeResponse()).out.write(iRes.bytes());
		        
				pc.getAccount().getConnection().sendMessage(cmd.bytes(),0,cmd.length());
			}
		} catch(Throwable e) {
			// A failure for one character ends the loop, so the characters after it receive
			// nothing; handle's caller path swallows the rethrown exception.
			throw rethrow(e);
		}
    }
	
	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable, checked or not,
		// propagates unchanged; the RuntimeException return type only lets callers write throw
		// rethrow(e).
		throw (T) thrown;
	}
}
