/*
 * Holds every dialogue keyed by dialogue id, loaded from a JSON array and then overlaid with
 * dialogues from each non-null mod in the world generator's mod cache, which must be ready before
 * construction. After loading, it keeps an MD5 hash of the JSON form and can write all dialogues
 * as one binary block.
 */
package net.elvolin.state.dialogue;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogueDefinitions implements Hashable, JSONArraySerializable, ToBinary {
	private Logger      logger = LoggerFactory.getLogger(DialogueDefinitions.class);
	/**
	 * Dialogue id to Dialogue; a later put with the same id replaces the earlier entry.
	 */
	private Map         dialogues;
	private String      md5Hash;

	/**
	 * Load errors are only logged; if loading fails midway, entries read so far stay and no hash
	 * is set, so getMD5Hash returns null.
	 */
	public DialogueDefinitions(JSONArray dialoguesJSON) {
		try {
			this.fromJSONArray(dialoguesJSON);
		} catch (Exception e) {
			this.logger.error(e.getMessage(),e);
		}
	}

	public void addDialogue(Dialogue dialogue) {
		this.dialogues.put(dialogue.getDialogueId(),dialogue);
	}

	public Dialogue getDialogue(String dialogueId) {
		return (Dialogue)this.dialogues.get(dialogueId);
	}

	/************************************************************************************************************
	 Hashable
	 ************************************************************************************************************/
	@Override
	public String getMD5Hash() {
		return this.md5Hash;
	}

	/************************************************************************************************************
	 JSONArraySerializable
	 ************************************************************************************************************/
	@Override
	public void fromJSONArray(JSONArray dialogueDefinitionsJSON) {
		int modDialogueDefinitions = 0;
		this.dialogues             = new HashMap();

		for(int i = 0; i < dialogueDefinitionsJSON.length(); i++) {
			// The key is read from the JSON's "dialogueId" separately from the Dialogue
			// constructor, which swallows its own errors.
			this.dialogues.put(dialogueDefinitionsJSON.getJSONObject(i).getString("dialogueId"),new Dialogue(dialogueDefinitionsJSON.getJSONObject(i)));
		}

		for(Mod mod : WorldGenerator.getModCache().listMods()) {
			if(mod != null) {
				// A mod dialogue replaces a base one with the same id, and the mod count includes
				// such replacements: 10 base entries plus 3 mod entries, one overriding, logs 12
				// entries (3 from mods).
				for(String dialogueId : (Iterable <String>)mod.listDialogueIds()) {
					modDialogueDefinitions++;
					this.dialogues.put(dialogueId,mod.getDialogue(dialogueId));
				}
			}
		}

		// Hashed after the mod overlay; array order follows HashMap iteration.
		this.md5Hash = FileUtils.genMD5Hash(this.toJSONArray());

		this.logger.info("DialogueDefinitions initialized with {} entries ({} from mods).",this.dialogues.size(),modDialogueDefinitions);
	}

	@Override
	public JSONArray toJSONArray() {
		JSONArray dialogueDefinitionsJSON = new JSONArray();

		for(Dialogue dialogue : (Collection <Dialogue>)this.dialogues.values()) {
			dialogueDefinitionsJSON.put(dialogue.toJSONObject());
		}

		return dialogueDefinitionsJSON;
	}

	/************************************************************************************************************
	 ToBinary
	 ************************************************************************************************************/
	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(os);

		try {
			// The count is cast to short, so above 32767 entries it wraps to a negative value.
			dos.writeShort((short)this.dialogues.size());
			for(Dialogue dialogue : (Collection <Dialogue>)this.dialogues.values()) {
				dos.write(dialogue.toBytes());
			}
		} catch (Exception e) {

		} finally {
			try {
				dos.close();
			} catch (Exception e2) {}
		}

		return os.toByteArray();
	}

}
