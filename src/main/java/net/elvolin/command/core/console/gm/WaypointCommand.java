/*
 * Lists, adds or removes named waypoints in the GM's current instance and replies to the client in
 * a binary format. An empty argument string sends the full list. "add name [coords]" creates a
 * waypoint owned by the caller at the given or current location. "rem name" deletes a waypoint
 * only when the caller created it. The first reply byte is 0 for a list and 1 for a change.
 * internalResponse is rebuilt on each call and read back by getCommandLength.
 */
package net.elvolin.command.core.console.gm;

import java.io.IOException;
import java.util.Iterator;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.console.ConsoleFiredCommand.ConsoleCommandParameter;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.waypoint.Waypoint;
import net.elvolin.world.instance.Instance;

public class WaypointCommand extends GmOnlyConsoleFiredCommand {
	/**
	 * Payload of the latest reply; it is replaced on every GM invocation.
	 */
	private Command.Response internalResponse;
	
	@Override
	public String getConsoleOpCodeAlias() {
		return "waypoint";
	}
	
	@Override
	public String[] getConsoleOpCodeAliases() {
		return new String[] {"wp"};
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters() {
		return new ConsoleCommandParameter[] {
				new ConsoleCommandParameter("","Lists defined waypoints for the current instance."),
				new ConsoleCommandParameter("add {waypointName}","Adds a new waypoint using the player's current location."),
				new ConsoleCommandParameter("add {waypointName} {coords}","Adds a new waypoint using the specified coords."),
				new ConsoleCommandParameter("rem {waypointName}","Removes the specified waypoint.")
		};
	}
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.WAYPOINT";
	}

	@Override
	public String getName() {
		return "Waypoint";
	}

	@Override
	public String getDescription() {
		return "Adds / Removes / Lists waypoints.";
	}

	@Override
	public int getCommandLength() {
		return this.internalResponse.length();
	}
	
	@Override
	public void handleAsGm(CommandRequest request, String str) throws IOException {
		if(State.instance().isGm(request.getOrigin().getAccount().getAccountName())) {
			Instance instance=State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId());
			
			this.internalResponse=this.initializeInternalResponse();
			
			// Only an exact empty string lists waypoints. Whitespace-only input goes to the branch
			// below, which has fewer than two tokens, so nothing is sent.
			if("".equals(str)) {
				this.internalResponse.out.write(0);
				// The short count comes before the entries so the client knows how many UTF
				// strings follow, one per waypoint's toString.
				this.internalResponse.out.writeShort(instance.getWaypointCache().getCount());
				
				Iterator<String> it=instance.getWaypointCache().waypointIterator();
				
				while(it.hasNext()) {
					Waypoint waypoint=instance.getWaypointCache().getWaypoint(it.next());
					
					this.internalResponse.out.writeUTF(waypoint.toString());
				}
				
				Command.Response response=this.initializeResponse();
				
				response.out.write(this.internalResponse.bytes());
				
				request.getOrigin().sendMessage(response.bytes());
			} else {
				String[] spl=str.split("\\s");
				
				// Fewer than two tokens or an unknown verb produces no reply.
				if(spl.length>=2) {
					if(spl[0].equalsIgnoreCase("add")) {
						// The existing-waypoint lookup happens first, but invalid coordinates are
						// reported before a duplicate name.
						Waypoint waypoint=instance.getWaypointCache().getWaypoint(spl[1]);
						Point point=null;
						
						// With explicit coords an out-of-range or malformed value yields a null
						// point, and the waypoint is not added.
						if(spl.length==3) {
							point=WaypointCommand.parseCoords(spl[2], instance);
							
							if(point==null) {
								this.logToClient("Invalid coordinates "+spl[2]+".","#F00",null,request.getOrigin().getAccount().getActiveCharacter());
								return;
							}
						} else {
							// Without coordinates the waypoint takes a copy of the GM account's
							// current location.
							point=new Point(request.getOrigin().getAccount().getLocation());
						}
						
						if(waypoint!=null) {
							this.logToClient("Waypoint "+spl[1]+" already exists.","#F00",null,request.getOrigin().getAccount().getActiveCharacter());
							return;
						}
						
						// The creator is the caller's account name; the "rem" branch compares
						// against it later.
						instance.getWaypointCache().addWaypoint(new Waypoint(request.getOrigin().getAccount().getAccountName(),spl[1],point,instance.getInstanceId()));
						
						// Reply bytes 1, 1 mean a change that is an addition, followed by the
						// name.
						this.internalResponse.out.write(1);
						this.internalResponse.out.write(1);
						this.internalResponse.out.writeUTF(spl[1]);
						
						Command.Response response=this.initializeResponse();
						
						response.out.write(this.internalResponse.bytes());
						
						request.getOrigin().sendMessage(response.bytes());
					} else if(spl[0].equalsIgnoreCase("rem")) {
						Waypoint waypoint=null;
						
						if((waypoint=instance.getWaypointCache().getWaypoint(spl[1]))!=null) {
							// Case-sensitive match against the stored creator, so only the account
							// that added a waypoint can remove it.
							if(!waypoint.getCreator().equals(request.getOrigin().getAccount().getAccountName())) {
								this.logToClient("Waypoint "+spl[1]+" is not owned by you.","#F00",null,request.getOrigin().getAccount().getActiveCharacter());
								return;
							}
							
							instance.getWaypointCache().deleteWaypoint(spl[1]);
							this.internalResponse.out.write(1);
							// Reply bytes 1, 0 mean a change that is a removal, followed by the
							// name.
							this.internalResponse.out.write(0);
							this.internalResponse.out.writeUTF(spl[1]);
							
							Command.Response response=this.initializeResponse();
							
							response.out.write(this.internalResponse.bytes());
							
							request.getOrigin().sendMessage(response.bytes());
						} else {
							this.logToClient("Waypoint "+spl[1]+" does not exist.","#F00",null,request.getOrigin().getAccount().getActiveCharacter());
							
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
	
	/**
	 * Returns null for malformed text or for points outside [0, terrain size) on either axis. For
	 * example, with a size of 256, "5,9" gives (5,9), while "5" fails on the missing second field
	 * and gives null.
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
}
