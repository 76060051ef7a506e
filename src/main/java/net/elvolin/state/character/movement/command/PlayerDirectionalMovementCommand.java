/*
 * Starts or stops a character's movement in one direction and tells every active player in that
 * character's instance. The request form reads a direction byte and a start flag for the sender's
 * active character, then hands them to the properties form. The properties form validates the
 * input, updates the directional movement state and restores the prior orientation. The payload is
 * built in an inner response, and its bytes are copied into the outer response that is sent.
 */
package net.elvolin.state.character.movement.command;

import java.io.IOException;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.movement.IDirectionalMovement;

public class PlayerDirectionalMovementCommand extends Command implements IServerInvokedCommand {
	/**
	 * This is the inner response from the most recent handled request, and getCommandLength
	 * reports its length.
	 */
	protected Response iRes;
	
	public PlayerDirectionalMovementCommand(){
		super();
	}
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.DIRECTIONAL.MOVE";
	}

	@Override
	public String getName() {
		return "Player Directional Move";
	}

	@Override
	public String getDescription() {
		return "Moves a player in a specified direction";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	@SneakyThrows
	public void handle(CommandProperties properties) {
		net.elvolin.state.character.Character character = properties.getCharacter("character");
		
		// Direction 0 (none) is accepted, while anything below 0 or above 4 is dropped silently.
		if(properties.getInt("direction")<IDirectionalMovement.DIRECTION_NONE||properties.getInt("direction")>IDirectionalMovement.DIRECTION_WEST){
			return;
		}
		
		if(!canPerformAction(character)){
			return;
		}
		
		if(character==null){
			return;
		}
		
		// Directional input is ignored while the character is following a path.
		if(character.isPathing()){
			return;
		}
		
		character.getCharacterStats().itemChargeInterrupted();
		
		// The orientation from before the change is captured here and passed to setOrientation
		// below.
		byte old=character.getDirectionalMovement().findOrientation();
		
		if(properties.getBoolean("start")){
			character.getDirectionalMovement().directionalMovementInitiated(properties.getInt("direction"));
		}
		else{
			character.getDirectionalMovement().directionalMovementCanceled(properties.getInt("direction"));
		}
		
		character.setOrientation(old,true);
		
		// Once no direction remains held, pathingCompleted is called to end the movement.
		if(!character.getDirectionalMovement().isDirectionallyMoving()){
			character.pathingCompleted();
		}
		
		iRes=initializeInternalResponse();
		
		// The identifier prefix is byte 0 followed by the name for players, or byte 1 followed by
		// the NPC id as a double for NPCs; other character types get no identifier.
		if(character instanceof PlayerCharacter){
			iRes.out.writeByte(0);
			iRes.out.writeUTF(character.getName());
		}
		else if(character instanceof NonPlayerCharacter){
			iRes.out.writeByte(1);
			iRes.out.writeDouble(((NonPlayerCharacter)character).getNpcId());
		}
		
		iRes.out.write(character.getDirectionalMovement().toBytes());
		
		Response out;
		
		(out=initializeResponse()).out.write(iRes.bytes());
		
		for(PlayerCharacter p:State.instance().listActiveCharactersInInstance(character.getInstanceId())){
			p.getAccount().getConnection().sendMessage(out.bytes(),0,out.bytes().length);
		}
	}

	@Override
	public void handle(CommandRequest request) throws IOException {
		CommandProperties properties;
		
		(properties=new CommandProperties()).setCharacter("character",request.getOrigin().getAccount().getActiveCharacter());
		// The direction is read as a signed byte, so wire values 128 to 255 arrive negative and
		// fail the range check.
		properties.setInt("direction",(int)request.getData().readByte());
		properties.setBoolean("start",request.getData().readBoolean());
		
		handle(properties);
	}

}
