/*
 * Grants a title to a player character as an achievement reward. The title is read from JSON at
 * construction, and award queues a server command with the character and the title. For
 * serialization the award becomes either an "impl"/"args" JSON wrapper or two UTF strings, the
 * class name followed by the title.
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

public class TitleAchievementAward extends BaseAchievementAward {
	protected String title;
	
	public TitleAchievementAward(JSONObject json) {
		super(json);
	}

	@Override
	public void award(PlayerCharacter awardee) {
		try {
			CommandProperties cmdProps=new CommandProperties();
			
			cmdProps.setPlayerCharacter("character", awardee);
			cmdProps.setString("title",title);
			
			// The title is queued as an incoming game request, not applied directly. If the
			// command is unsupported or not server-invoked, the exception is swallowed and nothing
			// is granted.
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.ADD.TITLE", cmdProps);
		} catch (CommandNotSupportedException
				| IsNotServerInvokedCommand e) {}
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		// Reads "title" at the top level, which matches the "args" object of toJSONObject. If the
		// key is missing, the constructor ignores the error and title stays null.
		title=json.getString("title");
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject toRet=new JSONObject();
		JSONObject props=new JSONObject();
		
		toRet.put("impl", getClass().getCanonicalName());
		toRet.put("args", props);
		
		props.put("title", title);
		
		return toRet;
	}

	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream edos=null;
		
		try {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			
			edos=new EnhancedDataOutputStream(baos);
			
			edos.writeUTF(this.getClass().getCanonicalName());
			edos.writeUTF(title);
			
			// Bytes are taken from the buffer before the stream is closed in finally; on any write
			// error null is returned.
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
