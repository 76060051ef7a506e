package net.elvolin.command.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.elvolin.command.CommandRequest;
import net.elvolin.command.ThreadedCommand;
import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.math.Location;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.world.biome.Biome;

/**
 * Loads a named character for the requesting account and sends the client everything it needs to
 * start play.
 */
public class LoadCharacterCommand extends ThreadedCommand {

	protected Response    iRes                   ;
	
	@Override
	public long getCommandCompletionThreshold() {
		// A negative threshold is taken here to mean no completion time limit for this threaded
		// command.
		return -1;
	}
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.LOAD.CHARACTER";
	}

	@Override
	public String getName() {
		return "Load Character";
	}

	@Override
	public String getDescription() {
		return "Loads initial details for a specific character.";
	} 
	
	@Override
	public int getCommandLength() {
		return iRes.length();
	}
	
	@Override
	public synchronized void handleThreaded(final CommandRequest request) throws IOException {		
		PlayerCharacter pc       = null;
		Account         account  = request.getOrigin().getAccount();
		Iterator        iterator = account.characterIterator();
		
		//Clean up this account's record of any previously tagged active character.
		account.setActiveCharacter(null);
				
		//Get the character name from the request.
		final String NAME = request.getData().readUTF();
		
		//Iterate the account's characters and find our character.
		while(iterator.hasNext()) {
			// The loop does not stop on a match; with duplicate names the last match becomes
			// active.
			PlayerCharacter n = (PlayerCharacter)iterator.next();
			
			if(n.getName().equals(NAME)) {
				pc = n;
				
				account.setActiveCharacter(n);

				n.getAppearance().recompositeSprite();
			}
		}
		
		// Nothing is sent when no character of this account matched.
		if(pc != null) {
			//Account for the dimensions of the screen for this account.
			account.setScreenDimensions(
					request.getData().readByte(),
					request.getData().readByte()
			);
			
			//Transfer data to player connect
			EnhancedDataOutputStream edos = null;
			
			// Queues a player connect request built from account and character names; any failure
			// is ignored and loading goes on.
			try {
				ByteArrayOutputStream               baos = new ByteArrayOutputStream();
				
				(edos = new EnhancedDataOutputStream(baos)).writeUTF(account.getAccountName());
				
				edos.writeUTF(NAME);
				
				edos.close();
				
				State.instance().getGame().addIncomingRequest(
						new CommandRequest(
								request.getOrigin(),
								new EnhancedDataInputStream(
										new ByteArrayInputStream(
												baos.toByteArray()
										)
								),
								State.instance().getInterpreter().getOpCodeForCommand("CORE.COMMAND.PLAYER.CONNECT"),
								baos.size()
						)
				);
			} catch (Exception ignore) {
			} finally {
				// edos stays null if the stream constructor threw, so this close can itself throw
				// and is ignored.
				try {
					edos.close();					
				} catch(Exception ignore) {
				}
			}

			//Main Response
			this.iRes = this.initializeInternalResponse();
						
			//We need to send the character it's instance.
			this.iRes.out.write(
					State.instance().getWorld().getInstance(
							pc.getInstanceId()
					).toBytes(account)
			);
			
			//Other Characters
			List<PlayerCharacter> others = State.instance().listActiveCharactersInInstance(pc.getInstanceId());
			
			//Normalize count to the number of characters that are realized as actors on the client, don't count the requester.
			short                       otherCount = 0;
			
			// Counts only other characters in the same instance, matching what the client builds
			// as actors.
			for(PlayerCharacter other : others) {
				if(other != pc && other.getInstanceId()==pc.getInstanceId()) {
					otherCount++;
				}
			}
			 
			// The count excludes the requester, so it must mirror the filter in the loop below.
			this.iRes.out.writeShort(otherCount);
			
			for(PlayerCharacter other : others) {
				//Don't include our player.
				// This loop checks only identity, not instance; the list is already taken per
				// instance so both filters agree.
				if(other != pc) {
					this.iRes.out.write(
							CharacterSerializer.playerCharacterToBytes(
									other, 
									65905
							)
					);
				}
			}
			
			//Include the instance id.
			this.iRes.out.writeDouble((double)pc.getInstanceId());
			
			//Editing Location for editor.
			this.iRes.out.writeShort(
					account.getEditingLocation().getX()
			);
			
			// Editing coordinates are written as shorts, so values outside the short range are
			// truncated.
			this.iRes.out.writeShort(
					account.getEditingLocation().getY()
			);
			
			//Player Character.
			this.iRes.out.write(
					CharacterSerializer.playerCharacterToBytes(
							pc, 
							1679743
					)
			);
			
			//Append mail details.
			this.iRes.out.write(
					State.instance().getWorld().getMailCache().serializeInboxForPlayer(pc)
			);
			
			//Environment Implementation
			this.iRes.out.writeUTF(
					State.instance().getWorld().getSubsystems().getSubsystemImplementation(
							"ENVIRONMENT"
					)
			);
			
			//Load Time
			this.iRes.out.writeDouble(
					State.instance().getWorld().getSubsystems().getEnvironment().getCalendar().getTime()
			);
			
			//Ping Interval
			this.iRes.out.writeInt(State.instance().getWorld().getPingInterval());
			
			//Biome Update
			Biome.biomeDistanceUpdate(
					pc, 
					pc.getLocation(), 
					State.instance().getWorld().getInstance(pc.getInstanceId()), 
					this.iRes.out
			);
			
			//Weather Update
			State.instance().getWorld().getSubsystems().getEnvironment().totalWeatherUpdate(pc);
			
			//Player Moved Listeners.
			State.instance().callPlayerMovedListeners(
					pc,
					null,
					new Location(
							pc.getInstanceId(),
							pc.getLocation()
					)
			);
		
			Response res = this.initializeResponse();
			
			res.out.write(this.iRes.bytes());
			
			request.getOrigin().sendMessage(res.bytes());
		}
	}
	
	@Override
	public boolean hasClientSide() {
		return true;
	}
}
