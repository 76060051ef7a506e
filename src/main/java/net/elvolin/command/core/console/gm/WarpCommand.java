/*
 * Moves a player character, or an editor account, to a waypoint, to coordinates or to another
 * player's position. handleAsGm turns the console arguments into a destination Location and a
 * target, either an account or a character, and calls handle. handle does not move anything
 * itself. It queues a request on the game by command id: an instance transition when the
 * destination is in another instance, and a player move otherwise. hasClientSide is false, so
 * nothing is written back here.
 */
package net.elvolin.command.core.console.gm;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.core.console.ConsoleFiredCommand.ConsoleCommandParameter;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.ConsoleFiredCommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.InvalidCoordinatesException;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.waypoint.Waypoint;

public class WarpCommand extends GmOnlyConsoleFiredCommand implements IServerInvokedCommand {
	@Override
	public String getConsoleOpCodeAlias() {
		return "warp";
	}
	
	@Override
	public String[] getConsoleOpCodeAliases() {
		return null;
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters() {
		return new ConsoleCommandParameter[] {
				new ConsoleCommandParameter("{waypoint:instanceId}","Moves current player to the specified waypoint's location."),
				new ConsoleCommandParameter("{coords:instanceId}","Moves current player to the specified location."),
				new ConsoleCommandParameter("{playerName}","Moves the specified player to the current player's location."),
				new ConsoleCommandParameter("{playerName} {waypoint:instanceId}","Moves specified player to the specified waypoint's location."),
				new ConsoleCommandParameter("{playerName} {coords:instanceId}","Moves specified player to the specified location."),
				new ConsoleCommandParameter("{movingPlayerName} {destinationPlayerName}","Moves the first player to the second player's location.")
		};
	}

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.WARP";
	}

	@Override
	public String getName() {
		return "Warp";
	}

	@Override
	public String getDescription() {
		return "Warps a player (or editor) to a specific location.";
	}

	@Override
	public int getCommandLength() {
		return 1;
	}
	
	@Override
	public void handle(CommandProperties pps) {
		Account account=pps.getAccount("account",null);
		// When no character is given, the account's active character is used; a call with neither
		// leaves character null.
		Character character=pps.getCharacter("character",account!=null?account.getActiveCharacter():null);
		Location location=pps.getLocation("destination");
		
		try {
			CommandProperties fwdPps=new CommandProperties();
			
			// Accounts not in MODE_PLAY are moved as accounts (editor position); everyone
			// else is moved through the character.
			if(account!=null && account.getGameMode()!=Account.MODE_PLAY) {
				fwdPps.setAccount("account",account);
			} else {
				fwdPps.setCharacter("character",character);
			}
			
			// The point is forwarded on its own; the instance id decides which request is queued.
			fwdPps.setPoint("location",location.getLocation());
			
			// An instance id of -1, or one equal to the character's current instance, means a move
			// within the current instance. Any other id sends the target instance along with a
			// transition request.
			if(location.getInstanceId()!=-1 && location.getInstanceId()!=character.getInstanceId()) {
				fwdPps.setInstance("instance",State.instance().getWorld().getInstance(location.getInstanceId()));
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.INSTANCE.TRANSITION", fwdPps);
			} else {
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.MOVE", fwdPps);
			}
		} catch (CommandNotSupportedException e) {
			
		} catch (IsNotServerInvokedCommand e) {
		
		}
	}
	
	@Override
	public void handleAsGm(CommandRequest request, String str) {
		Account account=request.getOrigin().getAccount();
		// Default destination instance: the GM's active character's instance.
		long instanceId=account.getActiveCharacter().getInstanceId();
		String[] spl=str.split("\\s");
		PlayerCharacter pc=null;
		
		if(spl.length==1) {
			Long instanceId_=instanceId;
			String toOrigin=spl[0];
			
			// A ":id" suffix selects the instance for the waypoint lookup. For example, "town:3"
			// looks up "town" in instance 3.
			if(toOrigin.indexOf(':')>=0) {
				instanceId_=Long.parseLong(toOrigin.split(":")[1]);
				toOrigin=toOrigin.split(":")[0];
			}
			
			Waypoint wpp=(State.instance().getWorld().getInstance(instanceId_).getWaypointCache().hasWaypoint(toOrigin)?
						  State.instance().getWorld().getInstance(instanceId_).getWaypointCache().getWaypoint(toOrigin):
						  null);
			
			Point point=null;
			
			// A token with no comma that names no waypoint is taken as a player name. That player
			// is brought to the GM's position in the GM's own instance.
			if(!spl[0].contains(",") && wpp==null) {
				if((pc=State.instance().findActiveCharacter(spl[0]))!=null) {
					// MODE_EDIT uses the GM's editing location instead of the character
					// position.
					if(account.getGameMode()==Account.MODE_EDIT) {
						point=account.getEditingLocation();
					} else {
						point=account.getActiveCharacter().getLocation();
					}
					
					try {
						CommandProperties pps=new CommandProperties();
						pps.setCharacter("character",pc);
						pps.setLocation("destination",new Location(instanceId,point));
						this.handle(pps);
					} catch (ConsoleFiredCommandNotSupportedException e) {}
				}
			} else {
				// A waypoint gives both the point and its own instance id. Otherwise the token is
				// parsed as coordinates, with an optional ":id" instance, through
				// Location.getCoords.
				if(wpp!=null) {
					point=wpp.getOrigin();
					instanceId=wpp.getInstanceId();
				} else {
					if(spl[0].contains(":")) {
						instanceId=Long.parseLong(spl[0].split(":")[1]);
						spl[0]=spl[0].split(":")[0];
					}
					
					point=Location.getCoords(instanceId,spl[0]);
				}
				
				// If the coordinates cannot be resolved to a point, nothing happens.
				if(point!=null) {
					try {
						CommandProperties pps=new CommandProperties();
						// The GM's own account is the target here, so handle moves the account if
						// it is not in MODE_PLAY and the active character otherwise.
						pps.setAccount("account",account);
						pps.setLocation("destination",new Location(instanceId,point));
						this.handle(pps);
					} catch (ConsoleFiredCommandNotSupportedException e) {}
				}
			}
		} else if(spl.length==2 && (pc=State.instance().findActiveCharacter(spl[0]))!=null) {
			// Waypoints for a named player are looked up and resolved in that player's instance;
			// coordinates carry the GM's instance id.
			if(spl[1].contains(",") || State.instance().getWorld().getInstance(pc.getInstanceId()).getWaypointCache().getWaypoint(spl[1])!=null) {
				try {
					CommandProperties pps=new CommandProperties();
					pps.setCharacter("character",pc);
					// Coordinates use the GM's instance id, while a waypoint uses the named
					// player's instance. Unparsable coordinates are caught and ignored.
					pps.setLocation("destination",new Location(spl[1].contains(",")?instanceId:pc.getInstanceId(),spl[1]));
					this.handle(pps);
				} catch (ConsoleFiredCommandNotSupportedException e) {} catch (InvalidCoordinatesException e) {}
			} else {
				PlayerCharacter pc_;
				
				// Otherwise the second token must name another active player. An unknown name does
				// nothing.
				if((pc_=State.instance().findActiveCharacter(spl[1]))!=null) {
					Point point=null;
					
					// A destination player in MODE_EDIT supplies their editing location rather
					// than their character position.
					if(pc_.getAccount().getGameMode()==Account.MODE_EDIT) {
						point=pc_.getAccount().getEditingLocation();
					} else {
						point=pc_.getLocation();
					}
					
					try {
						CommandProperties pps=new CommandProperties();
						pps.setCharacter("character",pc);
						pps.setLocation("destination",new Location(pc_.getInstanceId(),point));
						this.handle(pps);
					} catch (ConsoleFiredCommandNotSupportedException e) {}
				}
			}
		}
	}

	@Override
	public boolean hasClientSide() {
		return false;
	}
}
