/*
 * Evaluates the dialogue conditions on a list of responses from one conversation, for the
 * requesting account's active character and a given NPC. handle reads a conversation id, the NPC
 * id as a double, a one-byte count and that many one-byte response ids. It then finds the NPC's
 * dialogue through the "dialogue" entry of its NPC definition and tests each response's condition
 * against the character. The reply echoes the NPC id and conversation id, then gives each response
 * id with its filtered and met flags.
 */
package net.elvolin.command.core.condition;

import java.io.IOException;
import java.util.Arrays;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.dialogue.Conversation;
import net.elvolin.state.dialogue.Dialogue;

import org.json.JSONException;

public class DialogResponseConditionCommand extends Command {
	protected Response iRes;
	
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.DIALOG.RESPONSE.CONDITION";
	}
	
	@Override
	public String getName() {
		return "Dialogue Response Conditionn";
	}
	
	@Override
	public String getDescription() {
		return "Dialogue response condition check.";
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
	public void handle(CommandRequest r) throws IOException {
		PlayerCharacter c=r.getOrigin().getAccount().getActiveCharacter();
		
		String cid=r.getData().readUTF();
		
		// The id travels as a double and is truncated to a long before the NPC lookup.
		long npcid=(long)r.getData().readDouble();
		
		NonPlayerCharacter npc=State.instance().getWorld().getInstance(c.getInstanceId()).getNpcCache().getNpc(npcid);
		
		// read() returns one unsigned byte, so at most 255 ids can be sent, and each id is
		// likewise limited to 0 to 255.
		int len=r.getData().read();
		
		int[]    ids=new int[len];
		
		boolean[] filtered=new boolean[len];;
		
		boolean[]  met=new boolean[len];;
		
		for(int i=0;i<len;i++) ids[i]=r.getData().read();;
		
		Arrays.fill(filtered,false);
		Arrays.fill(met,false);
		
		/**
		 * If conditions fail here, keep the responses locked (no filtering)
		 */
		try {
			Dialogue d=null;
			Conversation convo=null;
			
			// If the NPC, its dialogue or the conversation is missing, the chain stops and every
			// met flag stays false.
			if(npc!=null&&(d=State.instance().getWorld().getDialogueDefinitions().getDialogue(State.instance().getWorld().getNpcDefinitions().getNpcDef(npc.getNpcDef()).getString("dialogue")))!=null&&(convo=d.getConversation(cid))!=null) {
				net.elvolin.state.dialogue.Response res;
				
				for(int i=0;i<len;i++) {
					// Ids with no matching response, or a response that has no condition, keep met
					// as false.
					if((res=convo.getResponse(ids[i]))!=null&&res.getDialogueCondition()!=null) {
						met[i]=res.getDialogueCondition().conditionMet(c);
					}
				}
			}
		}catch(JSONException je) {
			
		}
		
		iRes=initializeInternalResponse();
		
		// Echoes the resolved NPC's id, or the raw requested id when no NPC was found.
		iRes.out.writeDouble(npc!=null?npc.getNpcId():npcid);
		
		iRes.out.writeUTF(cid);
		
		iRes.out.writeByte(len);
		
		for(int i=0;i<len;i++) {
			iRes.out.writeByte(ids[i]);
			iRes.out.writeBoolean(filtered[i]);
			iRes.out.writeBoolean(met[i]);
		}
		
		Response res=initializeResponse();
		
		res.out.write(iRes.bytes());
		
		r.getOrigin().sendMessage(res.bytes());
	}
}
