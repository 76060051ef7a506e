package net.elvolin.server.worldgen.defaults;

import java.io.IOException;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.math.Point;
import net.elvolin.math.SubTileLocation;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.movement.IDirectionalMovement;
import net.elvolin.util.FastMath;
import net.elvolin.world.terrain.Terrain;

/**
 * Moves a character while direction keys are held. The sub-tile offset grows by one tile per
 * Character.TILE_TRAVERSAL_TIME times the movement speed; when it reaches a whole tile the
 * character steps onto the next tile through CORE.COMMAND.PLAYER.MOVE, unless that tile is
 * impassable, in which case the offset on that axis is dropped.
 */
public class DefaultDirectionalMovement implements IDirectionalMovement {
	private Character character;
	
	/** Indexed by direction code; index DIRECTION_NONE is unused. */
	private boolean[] held      = new boolean[DIRECTION_WEST + 1];
	
	/** The most recently initiated direction still held, or DIRECTION_NONE. */
	private int       lastDirection = DIRECTION_NONE;
	
	/**
	 * The tile reached by this movement. It is kept here because the move requests are handled
	 * later on another thread, so the character's own location lags behind.
	 */
	private Point     tile;
	
	public DefaultDirectionalMovement() {
	}
	
	@Override
	public void setCharacter(Character character) {
		this.character = character;
	}

	@Override
	public Character getCharacter() {
		return this.character;
	}

	@Override
	public synchronized void handleDirectionalMovement(long elapsed) {
		// Opposite keys cancel each other out: east and west held together give dx 0. Two
		// perpendicular keys give a diagonal step.
		int dx = (held[DIRECTION_EAST] ? 1 : 0) - (held[DIRECTION_WEST] ? 1 : 0);
		int dy = (held[DIRECTION_SOUTH] ? 1 : 0) - (held[DIRECTION_NORTH] ? 1 : 0);
		
		// With nothing held, or only opposing keys, the facing and the sub-tile offset are left
		// untouched.
		if(dx == 0 && dy == 0) {
			return;
		}
		
		// Falls back to the character's current tile when no movement has set one yet.
		if(tile == null) {
			tile = new Point(character.getLocation());
		}
		
		// Clients are told the directions by the directional move command, so the facing is set
		// without a broadcast.
		character.setOrientation(findOrientation(), true);
		
		SubTileLocation sub  = character.getSubTileLocation();
		// Fraction of a tile covered this update. A larger movement speed means more time per
		// tile: if the traversal time times the speed is 250 ms, a 50 ms update adds 0.2 of a
		// tile.
		double          step = elapsed / ((double)Character.TILE_TRAVERSAL_TIME * character.getCharacterStats().getMovementSpeed());
		
		sub.setX(sub.getX() + dx * step);
		sub.setY(sub.getY() + dy * step);
		
		// The cast truncates toward zero, so an offset of -0.9 still gives 0. A westward or
		// northward step only happens once the offset reaches -1.0.
		int tx = (int)sub.getX();
		int ty = (int)sub.getY();
		
		// A whole tile has been covered on at least one axis. Each axis steps at most one tile per
		// update; any extra distance is dropped.
		if(tx != 0 || ty != 0) {
			Terrain terrain = State.instance().getWorld().getInstance(character.getInstanceId()).getTerrain();
			
			int sx = Integer.signum(tx);
			int sy = Integer.signum(ty);
			
			Point next = new Point(
				FastMath.wrap(tile.getX() + sx, terrain.getSize()),
				FastMath.wrap(tile.getY() + sy, terrain.getSize())
			);
			
			// A blocked step resets only the axes that were stepping. The tile stays the same and
			// no move command is queued.
			if(terrain.getChunkForCoord(next.getX(), next.getY()).isTileImpassable(next)) {
				if(sx != 0) sub.setX(0.0d);
				if(sy != 0) sub.setY(0.0d);
				
				return;
			}
			
			// The axis that stepped restarts at 0. The other axis keeps its partial offset, so a
			// diagonal can step one axis at a time.
			sub.setX(sx != 0 ? 0.0d : sub.getX());
			sub.setY(sy != 0 ? 0.0d : sub.getY());
			
			// Updated before the request is queued, so the next update steps from here even though
			// the character's location has not caught up yet.
			tile = next;
			
			try {
				CommandProperties props = new CommandProperties();
				
				props.setCharacter("character", character);
				props.setPoint("location", new Point(next));
				props.setSubTileLocation("subTileLocation", new SubTileLocation(sub.getX(), sub.getY()));
				props.setBoolean("cancelPath", false);
				props.setBoolean("tileTransitionOccurred", true);
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.MOVE", props);
			} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
			}
		}
	}

	@Override
	public synchronized void directionalMovementInitiated(int direction) {
		if(direction == DIRECTION_NONE) {
			return;
		}
		
		// A new movement starts from the character's current tile.
		if(!isDirectionallyMoving()) {
			tile = new Point(character.getLocation());
		}
		
		held[direction] = true;
		lastDirection   = direction;
	}

	@Override
	public synchronized void directionalMovementCanceled(int direction) {
		if(direction == DIRECTION_NONE) {
			return;
		}
		
		held[direction] = false;
		
		if(lastDirection == direction) {
			lastDirection = DIRECTION_NONE;
			
			// Falls back to the held direction with the highest code, not to the one pressed
			// before it.
			for(int d = DIRECTION_NORTH; d <= DIRECTION_WEST; d++) {
				if(held[d]) {
					lastDirection = d;
				}
			}
		}
		
		// Once nothing is held, the tile is dropped, so the next press starts again from the
		// character's actual location.
		if(!isDirectionallyMoving()) {
			tile = null;
		}
	}

	@Override
	public synchronized void cancelAllDirectionalMovement() {
		for(int d = DIRECTION_NORTH; d <= DIRECTION_WEST; d++) {
			held[d] = false;
		}
		
		lastDirection = DIRECTION_NONE;
		tile          = null;
	}

	@Override
	public synchronized boolean isDirectionallyMoving() {
		return held[DIRECTION_NORTH] || held[DIRECTION_EAST] || held[DIRECTION_SOUTH] || held[DIRECTION_WEST];
	}

	/**
	 * The orientation of the most recently initiated direction still held (direction codes are the
	 * Character.ORIENTATION_ values plus one), or the character's orientation when none is held.
	 */
	@Override
	public synchronized byte findOrientation() {
		if(lastDirection != DIRECTION_NONE) {
			return (byte)(lastDirection - 1);
		}
		
		return (byte)character.getOrientation();
	}

	/**
	 * The held flags for north, east, south and west, then the tile (shorts) and sub-tile offset
	 * (doubles) the character is at.
	 */
	@Override
	public synchronized byte[] toBytes() {
		ObjectToByteArray o2b  = new ObjectToByteArray();
		// When no movement is in progress, the tile is null and the character's own location is
		// sent instead.
		Point             at   = tile != null ? tile : character.getLocation();
		
		try {
			for(int d = DIRECTION_NORTH; d <= DIRECTION_WEST; d++) {
				o2b.writeBoolean(held[d]);
			}
			
			o2b.writeShort(at.getX());
			o2b.writeShort(at.getY());
			o2b.writeDouble(character.getSubTileLocation().getX());
			o2b.writeDouble(character.getSubTileLocation().getY());
		} catch(IOException e) {
		} finally {
			try { o2b.close(); } catch(Exception e) {}
		}
		
		return o2b.toBytes();
	}
}
