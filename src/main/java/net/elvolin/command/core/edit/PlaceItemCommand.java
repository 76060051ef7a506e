/*
 * Places item definitions into a world instance and tells every player in that instance about each
 * new placement. Placement is requested in three ways: by a player using a belt tool that names
 * what it places, by a container that has a placer using an item from its own inventory, or
 * directly by a GM or server command. All three end in placeItem, which checks placement,
 * registers the new instance, refreshes terrain passability and sends each player the affected
 * chunk data. For tool-driven placement, consumption rules are checked before placing, and
 * inventory removals are queued as separate requests only after placement succeeds.
 */
package net.elvolin.command.core.edit;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.Character.InventorySlot;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GM-only command that can also be invoked server-side through CommandProperties; both routes
 * share placeItem and the consumption checks.
 */
public class PlaceItemCommand extends GmOnlyCommand implements IServerInvokedCommand {
	public PlaceItemCommand() {
	}
	
	/**
	 * Inner payload built by placeItem for one recipient at a time and overwritten for each
	 * player, so it holds the payload of the last player sent to.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLACE.ITEM";
	}

	@Override
	public String getName() {
		return "Place Item";
	}

	@Override
	public String getDescription() {
		return "Allows the placement of items (Editor).";
	}

	@Override
	public int getCommandLength() {
		// Reports the length of whichever inner payload placeItem built last.
		return this.iRes.length();
	}

	@Override
	public void handle(CommandRequest request) throws IOException {
		// The first byte of the request selects the mode: 0 goes to the superclass handler, 1 is
		// placement with a belt tool, and any other value is ignored.
		switch ( request.getData().read() ) {
			case 0:
				super.handle( request );
				break;
				
			case 1:
				// In mode 1 the stream then holds one byte for the belt slot, followed by the
				// target point.
				if ( canPerformAction( request.getOrigin().getAccount().getActiveCharacter() ) ) {
					try {
						int inventorySlot = request.getData().read();
						
						// Slot type 2 is the belt
						ItemInstance item = request.getOrigin().getAccount().getActiveCharacter().getInventoryItem( inventorySlot , 2 );
						
						Instance instance = State.instance().getWorld().getInstance( request.getOrigin().getAccount().getActiveCharacter().getInstanceId() );
						
						JSONObject toolDef;
						
						// Placement goes ahead only when the item in the slot has a tool
						// definition with a placeable key; otherwise the request does nothing.
						if ( item != null && ( toolDef = item.getItemDef().getToolDef() ) != null && toolDef.has( "placeable" ) ) {
							Item actualItemToPlace;
							
							if ( toolDef.has( "placeables" ) ) {
								// When placeables is present, one entry is picked at random and
								// the placeable key only gates entry. The index is length times a
								// value in [0,1), truncated: with 3 entries and 0.7, 2.1 becomes
								// index 2, so it is always in bounds for a non-empty array.
								actualItemToPlace = State.instance().getWorld().getItemDefinitions().getItemDef( toolDef.getJSONArray( "placeables" ).getString( ( int )( toolDef.getJSONArray( "placeables" ).length() * WorldGenerator.getRandom().nextDouble() ) ) ); 
							}
							else {
								actualItemToPlace = State.instance().getWorld().getItemDefinitions().getItemDef( toolDef.getString( "placeable" ) );
							}
							
							// With ignoreOwnership the owner passed to placeItem is null, which
							// also marks the placed instance as unowned.
							boolean ignoreOwnership = ( toolDef.has( "ignoreOwnership" ) ) ? toolDef.getBoolean( "ignoreOwnership" ) : false;
							
							// Range defaults to 1 tile and is compared squared further down.
							int range =  ( toolDef.has( "range" ) ) ? toolDef.getInt( "range" ) : 1;
							
							Point placeAt = new Point( request.getData() );
							// placeAt is the point sent to placeItem, while adjusted is a copy
							// shifted by the grounding point and wrapped to the terrain size. It
							// is used only for the range check.
							Point adjusted = new Point( placeAt );
							
							String state = ( toolDef.has( "state" ) ) ? toolDef.getString( "state" ) : null;
							
							Point itemGroundingPoint = actualItemToPlace.getGroundingPointForState( state , ignoreOwnership );
							
							adjusted.setX( FastMath.wrap( adjusted.getX() + itemGroundingPoint.getX() , instance.getTerrain().getSize() ) );
							adjusted.setY( FastMath.wrap( adjusted.getY() + itemGroundingPoint.getY() , instance.getTerrain().getSize() ) );
							
							// The check compares the squared distance with range squared, so range
							// 3 gives 9, and an offset of 2 by 2 (squared distance 8) passes.
							if ( FastMath.distanceSquared( request.getOrigin().getAccount().getActiveCharacter().getLocation() , adjusted , instance.getTerrain().getSize() ) <= range * range ) {
								if ( request.getOrigin().getAccount().getActiveCharacter().getCharacterStats().satisfiesStaminaRequirement( item.getItemDef() , 0 , true ) ) {															
									// Consumption is checked before placeItem, so the removals
									// queued below only follow a successful check.
									if ( satisfiesConsumptionRules( toolDef , item.getItemDef() , request.getOrigin().getAccount().getActiveCharacter() ) ) {
										// Queued removal requests, crop metrics and every later
										// step depend on placeItem returning true; a refused
										// placement consumes nothing.
										if ( placeItem( actualItemToPlace , placeAt , instance , state , ( ( ignoreOwnership ) ? null : request.getOrigin().getAccount().getActiveCharacter().getName() ) , request.getOrigin().getAccount().getActiveCharacter() , item.getPlaceableUserDefinedData() , item.getUserDefinedData() , item.getCrafter() ) ) {						
											// consumes removes that count from the belt slot the
											// tool came from.
											if ( toolDef.has( "consumes" ) ) {
												try {
													CommandProperties consumeProperties = new CommandProperties();
													
													consumeProperties.setAccount( "account" , request.getOrigin().getAccount() );
													consumeProperties.setCharacter( "character" , request.getOrigin().getAccount().getActiveCharacter() );
													consumeProperties.setInt( "count" , toolDef.getInt( "consumes" ) );
													consumeProperties.setInt( "slotIndex" , inventorySlot );
													consumeProperties.setInt( "slotType" , 2 );
													
													State.instance().getGame().addIncomingRequest( "CORE.COMMAND.REMOVE.INVENTORY.ITEM" , consumeProperties  );
												}
												catch ( CommandNotSupportedException | IsNotServerInvokedCommand e ) {}
											}
											
											if ( toolDef.has( "consumesAdditional" ) ) {
												JSONArray additional = toolDef.getJSONArray( "consumesAdditional" );
												
												for ( int i = 0 ; i < additional.length() ; i++ ) {
													JSONObject additionalDef = additional.getJSONObject( i );
													
													// Each extra ingredient is drawn from its matching
													// slots in order until count is used up.
													int remaining = additionalDef.getInt( "count" );
													
													List<InventorySlot> inventorySlots = request.getOrigin().getAccount().getActiveCharacter().findAllSlotsWithItem( State.instance().getWorld().getItemDefinitions().getItemDef( additionalDef.getString( "id" ) ) );
													
													for ( InventorySlot slot : inventorySlots ) {
														ItemInstance theInstance = request.getOrigin().getAccount().getActiveCharacter().getInventoryItem( slot.getIndex() , slot.getBlock() );
														
														int count = ( theInstance.getItemDef().isStackable() ) ? theInstance.getStackSize() : 1;
														
														// Takes at most what is still needed. With 10 needed
														// and stacks of 4 and 8, the first slot gives 4 (6
														// left) and the second gives 6 (0 left). A
														// non-stackable item counts as 1.
														if ( count > remaining ) {
															count = remaining;
														}
														
														remaining -= count;
														
														try {
															CommandProperties consumeProperties = new CommandProperties();
															
															consumeProperties.setAccount( "account" , request.getOrigin().getAccount() );
															consumeProperties.setCharacter( "character" , request.getOrigin().getAccount().getActiveCharacter() );
															consumeProperties.setInt( "count" , count );
															consumeProperties.setInt( "slotIndex" , slot.getIndex() );
															consumeProperties.setInt( "slotType" , slot.getBlock() );
															
															State.instance().getGame().addIncomingRequest( "CORE.COMMAND.REMOVE.INVENTORY.ITEM" , consumeProperties  );
														}
														catch ( CommandNotSupportedException | IsNotServerInvokedCommand e ) {}
														
														// Stops early once the requirement is met, so later
														// matching slots are left alone.
														if ( remaining <= 0 ) {
															break;
														}
													}
												}
											}
											
											// Crop placements also update a separate metric, and
											// only on this player path.
											if ( "CROP".equals( actualItemToPlace.getItemType() ) ) {
												request.getOrigin().getAccount().getActiveCharacter().getMetricsManager().handleMetricUpdate( "CORE.METRIC.ACTION.CROP.PLANTED" , actualItemToPlace.getItemId() );
											}
										}
									}
								}
							}
						}
					}
					catch ( Exception e ) {
					}
				}
				break;
		}
	}
	
	@Override
	public void handle( CommandProperties properties ) {
		// A container key selects placement from a container's inventory; without it the
		// properties describe a direct placement.
		if ( properties.contains( "container" ) ) {
			PlaceableItemInstance container = properties.getPlaceableItemInstance( "container" );
			
			// A container with no placer does nothing, since the placer's name is the owner of
			// what it places.
			if ( container.hasPlacer() ) {
				try {
					int inventorySlot = properties.getInt( "slotIndex" );
					
					// Slot type 5 is the container's own inventory
					ItemInstance item = container.getInventoryItem( inventorySlot , 5 );
					
					Instance instance = State.instance().getWorld().getInstance( container.getInstanceId() );
					
					JSONObject toolDef;
					
					if ( item != null && ( toolDef = item.getItemDef().getToolDef() ) != null && toolDef.has( "placeable" ) ) {
						Item actualItemToPlace;
						
						if ( toolDef.has( "placeables" ) ) {
							actualItemToPlace = State.instance().getWorld().getItemDefinitions().getItemDef( toolDef.getJSONArray( "placeables" ).getString( ( int )( toolDef.getJSONArray( "placeables" ).length() * WorldGenerator.getRandom().nextDouble() ) ) ); 
						}
						else {
							actualItemToPlace = State.instance().getWorld().getItemDefinitions().getItemDef( toolDef.getString( "placeable" ) );
						}
						
						boolean ignoreOwnership = ( toolDef.has( "ignoreOwnership" ) ) ? toolDef.getBoolean( "ignoreOwnership" ) : false;
						
						// The supplied location is shifted back by the grounding point, the
						// opposite of the player path, so the stored position is the item's origin
						// rather than its grounding point.
						Point stripped = new Point( properties.getPoint( "location" ) );
						
						String state = ( toolDef.has( "state" ) ) ? toolDef.getString( "state" ) : null;
						
						Point itemGroundingPoint = actualItemToPlace.getGroundingPointForState( state , ignoreOwnership );
						
						stripped.setX( FastMath.wrap( stripped.getX() - itemGroundingPoint.getX() , instance.getTerrain().getSize() ) );
						stripped.setY( FastMath.wrap( stripped.getY() - itemGroundingPoint.getY() , instance.getTerrain().getSize() ) );
						
						// The container overload sends no notification on failure, and this path
						// has no range or stamina check.
						if ( satisfiesConsumptionRules( toolDef , item.getItemDef() , container ) ) {
							if ( placeItem( actualItemToPlace , stripped , instance , state , ( ( ignoreOwnership ) ? null : container.getPlacer() ) , null , item.getPlaceableUserDefinedData() , item.getUserDefinedData() , item.getCrafter() ) ) {						
								if ( toolDef.has( "consumes" ) ) {
									try {
										CommandProperties consumeProperties = new CommandProperties();
										
										// Removals here target the container through
										// placeableItemInstance instead of an account and
										// character.
										consumeProperties.setPlaceableItemInstance( "placeableItemInstance" , container );
										consumeProperties.setInt( "count" , toolDef.getInt( "consumes" ) );
										consumeProperties.setInt( "slotIndex" , inventorySlot );
										consumeProperties.setInt( "slotType" , 5 );
										
										State.instance().getGame().addIncomingRequest( "CORE.COMMAND.REMOVE.INVENTORY.ITEM" , consumeProperties  );
									}
									catch ( CommandNotSupportedException | IsNotServerInvokedCommand e ) {}
								}
								
								if ( toolDef.has( "consumesAdditional" ) ) {
									JSONArray additional = toolDef.getJSONArray( "consumesAdditional" );
									
									for ( int i = 0 ; i < additional.length() ; i++ ) {
										JSONObject additionalDef = additional.getJSONObject( i );
										
										int remaining = additionalDef.getInt( "count" );
										
										// Takes from the container's own slots, with the same
										// split-across-stacks rule as the player path.
										List<InventorySlot> inventorySlots = container.findAllSlotsWithItem( State.instance().getWorld().getItemDefinitions().getItemDef( additionalDef.getString( "id" ) ) );
										
										for ( InventorySlot slot : inventorySlots ) {
											ItemInstance theInstance = container.getInventoryItem( slot.getIndex() , slot.getBlock() );
											
											int count = ( theInstance.getItemDef().isStackable() ) ? theInstance.getStackSize() : 1;
											
											if ( count > remaining ) {
												count = remaining;
											}
											
											remaining -= count;
											
											try {
												CommandProperties consumeProperties = new CommandProperties();
												
												consumeProperties.setPlaceableItemInstance( "placeableItemInstance" , container );
												consumeProperties.setInt( "count" , count );
												consumeProperties.setInt( "slotIndex" , slot.getIndex() );
												consumeProperties.setInt( "slotType" , slot.getBlock() );
												
												State.instance().getGame().addIncomingRequest( "CORE.COMMAND.REMOVE.INVENTORY.ITEM" , consumeProperties  );
											}
											catch ( CommandNotSupportedException | IsNotServerInvokedCommand e ) {}
											
											if ( remaining <= 0 ) {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				catch ( Exception e ) {
				}
			}
		}
		else {
			try {
				// Direct placement uses the item, location, instance and optional state exactly as
				// given: unowned, no requesting character and no user data. Exceptions are
				// swallowed.
				placeItem( properties.getItem( "item" ) , properties.getPoint( "location" ) , properties.getInstance( "instance" ) , properties.getString( "state" , null ) , null , null , null , null , null );
			}
			catch ( Exception e ) { 
			}
		}
	}
	
	@Override
	public void handleAsGm( CommandRequest request ) {
		try {
			// Reads an item id string and then a point, and places the item unowned in the GM's
			// current instance with no state, recording metrics for the GM.
			placeItem( State.instance().getWorld().getItemDefinitions().getItemDef( request.getData().readUTF() ) , new Point( request.getData() ) , State.instance().getWorld().getInstance( request.getOrigin().getAccount().getActiveCharacter().getInstanceId() ) , null , null , request.getOrigin().getAccount().getActiveCharacter() , null , null , null );
		}
		catch ( Exception e ) {
		}
	}
	
	/**
	 * Returns false with no other effect than a queued sound when placement is refused. On success
	 * it creates the instance, updates terrain passability, records metrics if a character asked,
	 * broadcasts to active players and queues the place sound.
	 */
	private boolean placeItem( Item item , Point location , Instance fInstance , String initialState , String owner , PlayerCharacter requestingCharacter , JSONObject userData , JSONObject placerSpecificData , String crafter ) throws IOException {
		// A null owner is passed on as the unowned flag, both here and when the instance is
		// created.
		if ( !item.getPlacementHandler().canPlace( item , fInstance , location , initialState , ( owner == null ) ) ) {
			try {
				CommandProperties notificationProperties = new CommandProperties();
				
				// requestingCharacter may be null on server and container paths, and that null
				// goes into the sound request.
				notificationProperties.setCharacter( "character" , requestingCharacter );
				notificationProperties.setString( "sound" , "PARTY.FAVOR" );
				 
				State.instance().getGame().addIncomingRequest( "CORE.COMMAND.MISC.PLAY.SOUND" , notificationProperties  );
			}
			catch ( CommandNotSupportedException | IsNotServerInvokedCommand e ) {}
			
			return false;
		}
		
		// Recipients are listed before the new instance exists, which is why only players active
		// at this point are notified.
		List<PlayerCharacter> pcs = State.instance().listActiveCharactersInInstance( fInstance.getInstanceId() );
		
		PlaceableItemInstance pii = fInstance.getPlaceableItemCache().newPlaceableItemReference( item , location , initialState , ( owner == null ) , owner , crafter , userData , placerSpecificData );
		
		Set<Integer> chunks = pii.getOccupiedChunks();
		
		// Each chunk the new item covers has its impassability recomputed so that movement sees it
		// straight away.
		for ( int occupiedChunk : chunks ) {
			fInstance.getTerrain().getChunk( occupiedChunk ).recomputeImpassabilityFlags();
		}
		
		// Record the placement in the placing character's metrics
		if ( requestingCharacter != null ) {
			try {
				JSONObject itemPlacedData = new JSONObject();
				
				itemPlacedData.put( "itemId" , pii.getItemDef().getItemId() );
				itemPlacedData.put( "mode" , requestingCharacter.getAccount().getGameMode() );
				itemPlacedData.put( "itemInstanceId" , pii.getItemInstanceId() );
				
				requestingCharacter.getMetricsManager().handleMetricUpdate( "CORE.METRIC.ITEM.PLACED" , itemPlacedData );
			}
			catch ( JSONException e ) {}
		}
		
		// Every active player gets a message, even one who sees none of the occupied chunks, in
		// which case the chunk count is 0 and only the item bytes follow.
		for ( PlayerCharacter pc : pcs ) {
			int visibleToPlayer = 0;
			
			// Reset for each player because the chunk data depends on that player's minimap
			// visibility.
			iRes = initializeInternalResponse();
			
			for ( int occupiedChunk : chunks ) {
				if ( pc.isChunkVisibleOnMinimap( occupiedChunk ) ) {
					++visibleToPlayer;
					
					// Marks the placeable visible on this player's minimap once for each visible
					// occupied chunk it covers.
					pc.placeableVisibleOnMinimap( pii.getItemInstanceId() );

					fInstance.getTerrain().getTerrainChunk( occupiedChunk , this.iRes.out );
				}
			}
			
			// Chunk data comes first and the placeable's bytes last, after the add-placeable mode
			// marker.
			iRes.out.write( Terrain.CHUNK_UPDATE_MODE_ADD_PI );
			iRes.out.write( pii.toBytes() );
			
			Response r = initializeResponse();
			
			// The outer message starts with a short 0, then the number of chunk blocks, then the
			// inner payload.
			r.out.writeShort( 0 );
			r.out.writeShort( visibleToPlayer );
			r.out.write( iRes.bytes() );
			
			pc.getAccount().getConnection().sendMessage( r.bytes() , 0 , r.length() );
		}
		
		try {
			CommandProperties notificationProperties = new CommandProperties();
			
			notificationProperties.setCharacter( "character" , requestingCharacter );
			notificationProperties.setString( "sound" , "PLACE" );
			 
			State.instance().getGame().addIncomingRequest( "CORE.COMMAND.MISC.PLAY.SOUND" , notificationProperties  );
		}
		catch ( CommandNotSupportedException | IsNotServerInvokedCommand e ) {}
		
		return true;
	}
	
	@Override
	public boolean hasClientSide() {
		return true;
	}
	
	/**
	 * Checks without side effects whether a container holds enough of the base item and of each
	 * extra ingredient in the tool definition. Any exception, such as a malformed entry or unknown
	 * id, gives false.
	 */
	public static boolean satisfiesConsumptionRules( JSONObject toolDef , Item itemRequiringTool , PlaceableItemInstance actor ) {
		try {
			if ( toolDef.has( "consumes" ) && !actor.hasEnoughOfItem( itemRequiringTool , toolDef.getInt( "consumes" ) ) ) {
				// Consuming an amount of the base item
				
				return false;
			}
			
			// Extra ingredients are checked in array order, and the first shortfall returns false.
			if ( toolDef.has( "consumesAdditional" ) ) {
				JSONArray additional = toolDef.getJSONArray( "consumesAdditional" );
				
				for ( int i = 0 ; i < additional.length() ; i++ ) {
					JSONObject additionalDef = additional.getJSONObject( i );
					
					if ( !actor.hasEnoughOfItem( State.instance().getWorld().getItemDefinitions().getItemDef( additionalDef.getString( "id" ) ) , additionalDef.getInt( "count" ) ) ) {
						return false;
					}
				}
			}
		}
		catch ( Exception e ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same checks for a player, except that the first shortfall also queues a red client
	 * notification naming the missing item. Only one message is sent, because the check returns
	 * straight away.
	 */
	public static boolean satisfiesConsumptionRules( JSONObject toolDef , Item itemRequiringTool , PlayerCharacter actor ) {
		try {
			if ( toolDef.has( "consumes" ) && !actor.hasEnoughOfItem( itemRequiringTool , toolDef.getInt( "consumes" ) ) ) {
				// Consuming an amount of the base item
				
				try {
					CommandProperties notificationProperties = new CommandProperties();
					
					notificationProperties.setBoolean( "simple" , true );
					notificationProperties.setAccount( "account" , actor.getAccount() );
					notificationProperties.setString( "message" , "You do not possess enough of " + itemRequiringTool.getName() + " to perform this action." );
					notificationProperties.setString( "color" , "#F00" );
					 
					State.instance().getGame().addIncomingRequest( "CORE.COMMAND.CLIENT.NOTIFICATION" , notificationProperties  );
				}
				catch ( CommandNotSupportedException | IsNotServerInvokedCommand e ) {}
				
				return false;
			}
			
			if ( toolDef.has( "consumesAdditional" ) ) {
				JSONArray additional = toolDef.getJSONArray( "consumesAdditional" );
				
				for ( int i = 0 ; i < additional.length() ; i++ ) {
					JSONObject additionalDef = additional.getJSONObject( i );
					
					// The item definition is looked up again here to build the message, using the
					// same id as the check.
					if ( !actor.hasEnoughOfItem( State.instance().getWorld().getItemDefinitions().getItemDef( additionalDef.getString( "id" ) ) , additionalDef.getInt( "count" ) ) ) {
						try {
							CommandProperties notificationProperties = new CommandProperties();
							
							notificationProperties.setBoolean( "simple" , true );
							notificationProperties.setAccount( "account" , actor.getAccount() );
							notificationProperties.setString( "message" , "You do not possess enough of " + State.instance().getWorld().getItemDefinitions().getItemDef( additionalDef.getString( "id" ) ).getName() + " to perform this action." );
							notificationProperties.setString( "color" , "#F00" );
							 
							State.instance().getGame().addIncomingRequest( "CORE.COMMAND.CLIENT.NOTIFICATION" , notificationProperties  );
						}
						catch ( CommandNotSupportedException | IsNotServerInvokedCommand e ) {}
						
						return false;
					}
				}
			}
		}
		catch ( Exception e ) {
			// JSON or lookup failures count as unmet requirements and send no notification.
			return false;
		}
		
		return true;
	}
}
