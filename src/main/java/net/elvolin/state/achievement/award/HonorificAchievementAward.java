/*
 * Grants an honorific to a player character as an achievement reward. The honorific is read from
 * JSON at construction. award queues a server command carrying the character and the honorific.
 * The award can be written back out either as an "impl"/"args" JSON wrapper or as two UTF strings:
 * the class name, then the honorific.
 */
package net.elvolin.state.achievement.award;

import java.io.ByteArrayOutputStream;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONObject;

public class HonorificAchievementAward extends BaseAchievementAward {
	protected String honorific;
	
	public HonorificAchievementAward(JSONObject json) {
		super(json);
	}

	@Override
	public void award(PlayerCharacter awardee) {
		try {
			CommandProperties cmdProps=new CommandProperties();
			
			cmdProps.setPlayerCharacter("character", awardee);
			cmdProps.setString("honorific",honorific);
			
			// The honorific is not applied here; it is queued as an incoming request for the game
			// to process. A CommandNotSupportedException or IsNotServerInvokedCommand is
			// swallowed, so award then has no effect.
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.ADD.HONORIFIC", cmdProps);
		} catch (CommandNotSupportedException
				| IsNotServerInvokedCommand e) {}
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		// Reads the key at the top level, which matches the inner "args" object of toJSONObject
		// rather than the wrapper. A missing key makes the constructor leave honorific null.
		honorific=json.getString("honorific");
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject toRet=new JSONObject();
		JSONObject props=new JSONObject();
		
		toRet.put("impl", getClass().getCanonicalName());
		toRet.put("args", props);
		
		props.put("honorific", honorific);
		
		return toRet;
	}

	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream edos=null;
		
		try {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			
			edos=new EnhancedDataOutputStream(baos);
			
			edos.writeUTF(this.getClass().getCanonicalName());
			edos.writeUTF(honorific);
			
			// The bytes are copied from the in-memory buffer before the finally block closes the
			// stream; any exception while writing makes the method return null.
			return baos.toByteArray();
		} catch (Exception e) {}
		finally {
			try {
				edos.close();
			} catch (Exception e2) {}
		}
		
		return null;
	}
}
