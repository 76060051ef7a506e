/*
 * Reads a character from a stream section by section, keeping the fields the tests assert and
 * reading or skipping the rest so the stream ends after the character. The npc flag changes the
 * layout: bit 0 then carries an id, a definition and an optional second name, bits 7 and 14 are
 * read only for NPCs, and bit 10 and the tail of bit 20 only for players. The reads must follow
 * the sender's order byte for byte, because one wrong count shifts every field after it. readSlots
 * decodes the inventory-like blocks.
 */
package net.elvolin.it;

import java.io.IOException;

import net.elvolin.io.EnhancedDataInputStream;

import org.json.JSONArray;

/**
 * A character as the server sends it (CharacterSerializer's layout: an int mask, then one section
 * per set bit in bit order). Inventory blocks keep the item id of each slot, null for an empty
 * one.
 */
public class CharacterData {
	public final int mask;

	/**
	 * -1 stays when the section holding this value is absent.
	 */
	public double npcId = -1;
	public String npcDef;
	public String name;
	public String[] inventory, actionPlay, actionEdit, equipment, crafting;
	public int appearanceIndex;
	public JSONArray appearances;
	public double instanceId;
	public int x, y;
	public int gender = -1;
	public boolean dead;
	public int health, maxHealth, stamina, maxStamina;
	public String lastPlayed;

	/** A player character. */
	public CharacterData(EnhancedDataInputStream in) throws IOException {
		this(in, false);
	}

	public CharacterData(EnhancedDataInputStream in, boolean npc) throws IOException {
		mask = in.readInt();

		if (has(0) && npc) {
			npcId = in.readDouble();
			npcDef = in.readUTF();
			// When its flag is set, a second name replaces the first.
			name = in.readUTF();

			if (in.readBoolean()) {
				name = in.readUTF();
			}
		} else if (has(0)) {
			name = in.readUTF();
		}

		if (has(1)) {
			inventory = readSlots(in);
		}

		if (has(2)) {
			actionPlay = readSlots(in);
		}

		if (has(3)) {
			actionEdit = readSlots(in);
		}

		if (has(4)) {
			appearanceIndex = in.readByte();
			appearances = new JSONArray(in.readLargeUTF());
		}

		if (has(5)) {
			instanceId = in.readDouble();
			x = in.readInt();
			y = in.readInt();
			// The rest of the position section is read and dropped only to keep the stream
			// aligned.
			in.readDouble();
			in.readDouble();
			in.readByte();
		}

		if (has(6)) {
			equipment = readSlots(in);
		}

		if (has(7) && npc) {
			if (in.readBoolean()) {
				in.readUTF();
			}

			in.readBoolean();

			if (in.readBoolean()) {
				in.readUTF();
			}

			in.readBoolean();
			in.readDouble();
		}

		if (has(8)) {
			gender = in.readByte();
			dead = in.readBoolean();
			in.readBoolean();
			in.readBoolean();
			health = in.readInt();
			maxHealth = in.readInt();
			stamina = in.readInt();
			maxStamina = in.readInt();
			in.readDouble();
		}

		if (has(10) && !npc) {
			lastPlayed = in.readUTF();
			in.readDouble();
		}

		if (has(11)) {
			in.readDouble();
			in.readDouble();
		}

		if (has(13)) {
			in.readUTF();
			// This block and bit 15's are length-prefixed by an int and skipped by that length.
			in.skipBytes(in.readInt());
		}

		if (has(14) && npc) {
			in.readInt();
		}

		if (has(15)) {
			in.skipBytes(in.readInt());
		}

		// Bit 16's block follows only when its flag is true; a count of 3 skips 3 * 8 + 4 = 28
		// bytes.
		if (has(16) && in.readBoolean()) {
			in.skipBytes(in.readShort() * 8 + 4);
		}

		if (has(19)) {
			crafting = readSlots(in);
		}

		if (has(20)) {
			for (int i = in.readShort(); i > 0; i--) {
				in.readUTF();
			}

			if (!npc) {
				in.skipBytes(in.readInt());
				// A fixed 24 bytes follow the player's blob.
				in.skipBytes(8 + 4 + 4 + 8);
			}
		}
	}

	private boolean has(int bit) {
		// For example mask 0x3 has bits 0 and 1 set.
		return (mask & (1 << bit)) != 0;
	}

	private static String[] readSlots(EnhancedDataInputStream in) throws IOException {
		// The slot count is a short; an empty slot is a single false flag and stays null.
		String[] slots = new String[in.readShort()];

		for (int i = 0; i < slots.length; i++) {
			if (in.readBoolean()) {
				in.readDouble();
				// Of each filled slot only the UTF after the leading double is kept, as the item
				// id.
				slots[i] = in.readUTF();
				in.readUTF();
				in.readShort();
				in.readBoolean();
				in.readBoolean();

				for (int j = 0; j < 2; j++) {
					if (in.readBoolean()) {
						in.readLargeUTF();
					}
				}
			}
		}

		return slots;
	}
}
