/*
 * Handles a client's character-management request by reading a mode byte, echoing it, and writing
 * a mode-specific reply into the internal response iRes, which handle then wraps in an outer
 * response and sends back to the requesting connection. The modes list the default character
 * templates, check a name, create a character in a slot, delete one by name, validate or randomize
 * a template's appearance, and draw a random name for a template's gender. Name checks in modes 1
 * and 2 apply the configured pattern, then existing NPC names, then existing player names.
 * randomizeAppearance builds appearance JSON by picking a random option and palette presets for
 * each inherent sprite layer. getCommandLength reads iRes, so it depends on handle having run
 * first.
 */
package net.elvolin.command.core.character;

import java.util.regex.Pattern;

import lombok.SneakyThrows;
import net.elvolin.Server;
import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.sprite.Appearance;
import net.elvolin.state.sprite.layer.LayerDef;
import net.elvolin.state.sprite.layer.LayerOption;
import net.elvolin.util.FastMath;
import net.elvolin.util.logging.AuditLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerCharacterManagementCommand extends Command {
	
	
	/**
	 * Used only to record exceptions thrown while deleting a character in mode 3.
	 */
	private Logger logger=LoggerFactory.getLogger(PlayerCharacterManagementCommand.class);
	
	
	/**
	 * Replaced at the start of every handle call and read by getCommandLength, so the reported
	 * length is that of the last reply built by this instance.
	 */
	protected Response iRes;
	
	/**
	 * Values 0 to 6 have branches; any other value yields a reply that holds only the echoed mode
	 * byte.
	 */
	protected int mode;
	
	protected Pattern namePattern;
	
	protected String nameError;
	
	public PlayerCharacterManagementCommand() {
		// The default pattern only accepts three or more ASCII letters or digits, so "Ann" is
		// accepted while "Al" and "Al_1" are not.
		namePattern=Pattern.compile(Server.getServerProperty("name.filter","[0-9A-Za-z]{3,}"));
		nameError=Server.getServerProperty("name.filter.error","Name must consist of alpha numeric characters and must also be longer than 2 characters.");
	}
	
	@Override
	public String getCommandId(){
		return "CORE.COMMAND.PLAYER.CHARACTER.MANAGEMENT";
	}
	
	@Override
	public String getName(){
		return "Character Management";
	}
	
	@Override
	public String getDescription(){
		return "Character management operations.";
	}
	
	@Override
	public int getCommandLength() {
		return iRes.length();
	}
	
	@Override
	@SneakyThrows
	public void handle(CommandRequest request) {
		iRes=initializeInternalResponse();
		
		// readByte is signed, so a byte such as 200 arrives as -56, matches no case and gets the
		// bare-mode reply.
		mode=request.getData().readByte();
		
		iRes.out.writeByte(mode);
		
		switch(mode) {
			case 0: // get starting characters
				// The count goes first as a short so the client knows how many serialized
				// templates follow.
				iRes.out.writeShort(State.instance().getWorld().getDefaultCharacterTemplates().size());
				
				for(PlayerCharacter c:State.instance().getWorld().getDefaultCharacterTemplates()) iRes.out.write(CharacterSerializer.playerCharacterToBytes(c,337));
				
				break;
			
			case 1: // verify the player's desired name is valid/available
				String name=request.getData().readUTF();
				boolean verified=true;
				String  reason=null;
				
				// matches() needs the whole name to fit the pattern, so "Bob!" fails the default
				// even though its prefix "Bob" would fit.
				if(!namePattern.matcher(name).matches()) {
					verified=false;
					reason=nameError;
				}
				
				// check against npcs
				if(verified) {
					// Any NPC definition whose lookup or "name" read throws is skipped, so it can
					// never block a name.
					for(String n:State.instance().getWorld().getNpcDefinitions().list()) {
						try {
							if(State.instance().getWorld().getNpcDefinitions().getNpcDef(n).getString("name").equals(name)) {
								verified=false;
								reason="A non-player character with this name already exists on this server.";
								break;
							}
						}catch(Exception e) {
							// Use for intentionally swallowing throwable... likely JSONException
						}
					}
				}
				
				if(verified) {
					// The comparison is exact and case-sensitive, so "bob" passes while "Bob"
					// exists.
					for(PlayerCharacter pc:State.instance().listCharacters()) {
						if(pc.getName().equals(name)) {
							verified=false;
							reason="A player character with this name already exists on this server.";
							break;
						}
					}
				}
				
				// The reply is a boolean, followed by a reason string only when the name is
				// rejected.
				iRes.out.writeBoolean(verified);
				
				if(!verified) iRes.out.writeUTF(reason);
				
				break;
			
			case 2: // add a character
				PlayerCharacter character=null;
				
				short slot=request.getData().readShort();
				String n=request.getData().readUTF();
				String t=request.getData().readUTF();
				
				// The three mode 1 checks run again here, so a name is validated at creation time
				// whatever an earlier mode 1 reply said.
				boolean v=true;
				String  r=null;
				
				if(!namePattern.matcher(n).matches()) {
					v=false;
					r=nameError;
				}
				
				// check against npcs
				if(v) {
					for(String nn:State.instance().getWorld().getNpcDefinitions().list()) {
						try {
							if(State.instance().getWorld().getNpcDefinitions().getNpcDef(nn).getString("name").equals(n)) {
								v=false;
								r="A non-player character with this name already exists on this server.";
								break;
							}
						}catch(Exception e) {
							// Use for intentionally swallowing throwable... likely JSONException
						}
					}
				}
				
				if(v) {
					for(PlayerCharacter pc:State.instance().listCharacters()) {
						if(pc.getName().equals(n)) {
							v=false;
							r="A player character with this name already exists on this server.";
							break;
						}
					}
				}
				
				// addNewCharacter runs only when every check passes; if it returns null the reply
				// carries a 0 flag instead of a serialized character.
				if(v) character=request.getOrigin().getAccount().addNewCharacter(slot,n,t);
				
				// Layout: boolean v, then the reason when false, or else a byte 1 plus the
				// serialized character, or a byte 0 when no character came back.
				iRes.out.writeBoolean(v);
				
				if(!v) iRes.out.writeUTF(r);
				else {
					if(character!=null) {
						iRes.out.writeByte(1);
						
						iRes.out.write(CharacterSerializer.playerCharacterToBytes(character,3409));
					} else {
						iRes.out.writeByte(0);
					}
				}
				
				// This audit entry is written for every mode 2 request, including rejected names.
				AuditLog.log("{} added character {}.",request.getOrigin().getAccount().getAccountName(),n);
				
				break;
				
			case 3:// delete a character
				String dn=request.getData().readUTF();
				
				boolean dr=false;
				String  dm=null;
				
				// Any exception from deleteCharacter is logged and becomes a false result with a
				// generic message for the client.
				try {
					request.getOrigin().getAccount().deleteCharacter(dn);
					
					dr=true;
				}catch(Exception e) {
					logger.error("Error deleting character.",e);
					
					dm="Error deleting character. Please let the server op know about it.";
				}
				
				iRes.out.writeBoolean(dr);
				
				if(!dr) iRes.out.writeUTF(dm);
				
				// Written whether or not the deletion succeeded.
				AuditLog.log("{} removed character {}.",request.getOrigin().getAccount().getAccountName(),dn);
				
				break;
			
			case 4: // check appearance viability
				// Any exception from the template lookup, JSON parsing or recompositing is caught,
				// and the reply then holds only the mode byte.
				try {
					PlayerCharacter cp=State.instance().getWorld().getDefaultCharacterTemplates().get(request.getData().readShort());
					
					JSONObject jap=new JSONObject(request.getData().readUTF());
					
					Appearance ap=new Appearance(cp,jap);
					
					// recompositeSprite returns null on success, so here true means an error
					// message follows, the opposite sense of mode 1's boolean.
					String apErrorMessage=ap.recompositeSprite();
					
					if(apErrorMessage!=null) {
						iRes.out.writeBoolean(true);
						
						iRes.out.writeUTF(apErrorMessage);
					} else {
						iRes.out.writeBoolean(false);
					}
				}catch(Exception e) {
					
				}
				
				break;
			
			case 5: // randomize the appearance of a template
				try {
					PlayerCharacter ca=State.instance().getWorld().getDefaultCharacterTemplates().get(request.getData().readShort());
					
					// A new random appearance is built from the template's current sprite
					// definition and then checked by recompositing it.
					JSONObject jar=randomizeAppearance(ca.getAppearance());
					
					Appearance ar=new Appearance(ca,jar);
					
					String arErrorMessage=ar.recompositeSprite();
					
					// Layout: true, the generated appearance JSON, then an error flag and the
					// message when recompositing reported one.
					iRes.out.writeBoolean(true);
					iRes.out.writeJSONObject(jar);
					
					if(arErrorMessage!=null) {
						iRes.out.writeBoolean(true);
						iRes.out.writeUTF(arErrorMessage);
					} else {
						iRes.out.writeBoolean(false);
					}
				}catch(Exception e) {
					
				}
				
				break;
			
			case 6: // randomly select a name from the configured random name list
				// Unlike modes 4 and 5 there is no try block, so an exception from this lookup
				// leaves handle without sending a reply.
				PlayerCharacter rc=State.instance().getWorld().getDefaultCharacterTemplates().get(request.getData().readShort());
				
				iRes.out.writeUTF(State.instance().getWorld().getNameProvider().provideNameForGender(rc.getGender()));
				
				break;
		}
		
		// The outer response carries the whole internal reply and is sent back to the request's
		// origin connection.
		Response r=initializeResponse();
		
		r.out.write(iRes.bytes());
		
		request.getOrigin().sendMessage(r.bytes());
	}
	
	/**
	 * Returns {alpha:1, spriteDef, layers}, holding one entry per inherent layer; non-inherent
	 * layers are left out entirely.
	 */
	public JSONObject randomizeAppearance(Appearance sourceAppearance) throws JSONException {
		JSONObject atr=new JSONObject();
		JSONObject layers=new JSONObject();
		
		atr.put("alpha",1);
		atr.put("spriteDef",sourceAppearance.getSpriteDefinition().getId());
		
		atr.put("layers",layers);
		
		LayerDef     def;
		LayerOption  option;
		
		JSONObject layer;
		JSONObject  regions;
		JSONObject  presets;
		
		for(String key:sourceAppearance.getSpriteDefinition().getLayers().keySet()) {
			if((def=sourceAppearance.getSpriteDefinition().getLayers().get(key)).isInherent()) {
				option=(LayerOption)FastMath.randomItemFrom(WorldGenerator.getRandom(),def.getOptions());
				
				layer=new JSONObject();
				layers.put(def.getId(),layer);
				
				layer.put("image",option.getImage());
				
				presets=option.getProps().getJSONObject("presetPalettes");
				
				regions=option.getProps().getJSONObject("paletteRegions");
				
				JSONArray rnames=regions.names();
				
				JSONArray palette=new JSONArray();
				
				int plen=0;
				
				// The palette length is the sum of the index counts over all regions; for example,
				// regions with 4 and 3 indices give 7 slots.
				for(int i=0,regionLength;i<rnames.length();i++) {
					regionLength=regions.getJSONObject(rnames.getString(i)).getJSONArray("indices").length();
					
					plen+=regionLength;
				}
				
				// Pre-filling with nulls gives fixed positions, and slots that no preset fills
				// remain null.
				for(int i=0;i<plen;i++) palette.put((Object)null);
				
				boolean populated=false;
				
				for(int i=0;i<rnames.length();i++) {
					String nm=rnames.getString(i);
					
					JSONArray indices=regions.getJSONObject(nm).getJSONArray("indices");
					// Presets are keyed by the same region names as paletteRegions; a region
					// without a preset array makes getJSONArray throw, ending the whole call.
					JSONArray prarr=  presets.getJSONArray(nm);
					
					JSONObject preset=(JSONObject)FastMath.randomItemFrom(WorldGenerator.getRandom(),prarr);
					
					if(preset.has("palette")) {
						JSONArray sourcePalette=preset.getJSONArray("palette");
						
						for(int j=0;j<indices.length();j++) {
							// The preset's j-th colour goes to slot indices[j], so each preset
							// palette needs at least as many entries as its region has indices.
							palette.put(indices.getInt(j),sourcePalette.getJSONObject(j));
						}
						
						populated=true;
					}
				}
				
				// The palette is attached only if at least one chosen preset had a "palette"
				// entry.
				if(populated) layer.put("palette",palette);
			}
		}
		
		return atr;
	}
	
	@Override
	public boolean hasClientSide(){
		return true;
	}
}
