package net.elvolin.state.character;

import java.io.IOException;
import java.util.List;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.state.item.ItemInstance;

/**
 * Binary forms of characters sent to clients. A mask chooses the sections. The form is
 * self-delimiting, so several can follow one another with nothing in between: the mask is written
 * first as an int, then one section for each set bit, in ascending bit order. Bits not listed
 * write nothing, and a section marked PC or NPC is empty for the other kind of character.
 * Strings are writeUTF, large strings writeLargeUTF, ids and times doubles.
 * <pre>
 * bit  0 (0x000001) identity     PC: UTF name.
 *                                NPC: double npcId, UTF npcDef, UTF displayed name,
 *                                boolean hasCustomName [, UTF customName].
 * bit  1 (0x000002) inventory    inventory block (45 slots), see writeInventoryBytes.
 * bit  2 (0x000004) action play  action play block (10 slots).
 * bit  3 (0x000008) action edit  action edit block (10 slots).
 * bit  4 (0x000010) appearance   byte appearanceIndex, large UTF JSON array of the appearances,
 *                                each with "imageHash" when it has one.
 * bit  5 (0x000020) position     double instanceId, int x, int y, double subTileX,
 *                                double subTileY, byte orientation.
 * bit  6 (0x000040) equipment    equipment block (12 slots).
 * bit  7 (0x000080) NPC details  NPC: boolean domesticated [, UTF domesticatedBy],
 *                                boolean canBeDomesticated, boolean hasAnimalType
 *                                [, UTF animalType], boolean repair, double spawnerId.
 * bit  8 (0x000100) vitals       byte gender, boolean dead, boolean playingDead, boolean undead,
 *                                int currentHealth, int maximumHealth, int currentStamina,
 *                                int maximumStamina, double movementSpeed.
 * bit 10 (0x000400) history      PC: UTF lastPlayed ("" if never), double timePlayed (ms).
 * bit 11 (0x000800) experience   double currentExperience, double lifetimeExperience.
 * bit 13 (0x002000) stats        UTF stats class name, int length, the stats' own bytes.
 * bit 14 (0x004000) behavior     NPC: int behaviorState.
 * bit 15 (0x008000) currency     int length, the currency's own bytes.
 * bit 16 (0x010000) path         boolean pathing [, short pointCount, int x and int y per
 *                                point, float pathCompletion].
 * bit 19 (0x080000) crafting     crafting block (25 slots).
 * bit 20 (0x100000) progress     short spellCount, UTF spell id per spell;
 *                                PC: int length, the quest data bytes, home as double instanceId,
 *                                int x, int y, then double partyId (-1 for none).
 * </pre>
 * Masks in use: 337 templates, 369 other players coming online or into the instance, 65905 other
 * players on load, 3409 the account's character list, 1679743 the player's own character on
 * load, 16881 NPCs.
 */
public final class CharacterSerializer {
	/**
	 * Bits 9, 12, 17 and 18 carry no section. A reader depends on bit order, so a new section must
	 * be written at its own bit's place in writeSections. As a worked example, mask 337 is 256 +
	 * 64 + 16 + 1: vitals, equipment, appearance and identity.
	 */
	private static final int IDENTITY    = 1 << 0;
	private static final int INVENTORY   = 1 << 1;
	private static final int ACTION_PLAY = 1 << 2;
	private static final int ACTION_EDIT = 1 << 3;
	private static final int APPEARANCE  = 1 << 4;
	private static final int POSITION    = 1 << 5;
	private static final int EQUIPMENT   = 1 << 6;
	private static final int NPC_DETAILS = 1 << 7;
	private static final int VITALS      = 1 << 8;
	private static final int HISTORY     = 1 << 10;
	private static final int EXPERIENCE  = 1 << 11;
	private static final int STATS       = 1 << 13;
	private static final int BEHAVIOR    = 1 << 14;
	private static final int CURRENCY    = 1 << 15;
	private static final int PATH        = 1 << 16;
	private static final int CRAFTING    = 1 << 19;
	private static final int PROGRESS    = 1 << 20;
	
	private CharacterSerializer() {
	}
	
	public static byte[] playerCharacterToBytes(PlayerCharacter pc, int mask) throws IOException {
		ObjectToByteArray out = new ObjectToByteArray();
		
		// The mask comes first so the reader knows which sections follow.
		out.writeInt(mask);
		
		if((mask & IDENTITY) != 0) {
			// Identity is written outside writeSections because its form differs between players
			// and NPCs.
			out.writeUTF(pc.getName());
		}
		
		writeSections(out, pc, mask);
		
		return out.toBytes();
	}
	
	public static byte[] nonPlayerCharacterToBytes(NonPlayerCharacter npc, int mask) throws IOException {
		ObjectToByteArray out = new ObjectToByteArray();
		
		out.writeInt(mask);
		
		if((mask & IDENTITY) != 0) {
			// Sent as a double, so the id is exact only up to 2^53.
			out.writeDouble(npc.getNpcId());
			out.writeUTF(npc.getNpcDef());
			out.writeUTF(npc.getName());
			// The flag comes before the optional custom name so the reader knows whether to read
			// it.
			out.writeBoolean(npc.getCustomName() != null);
			
			if(npc.getCustomName() != null) {
				out.writeUTF(npc.getCustomName());
			}
		}
		
		writeSections(out, npc, mask);
		
		return out.toBytes();
	}
	
	/**
	 * A short slot count, then for each slot a boolean telling whether an item follows, and the
	 * item's bytes when it does.
	 */
	public static void writeInventoryBytes(EnhancedDataOutputStream out, ItemInstance[] slots) throws IOException {
		// The count is written so a reader does not need to know each block's size.
		out.writeShort(slots.length);
		
		for(ItemInstance item : slots) {
			writeInventoryBytes(out, item);
		}
	}
	
	/**
	 * A boolean telling whether an item follows, then the item's bytes when it does.
	 */
	public static void writeInventoryBytes(EnhancedDataOutputStream out, ItemInstance item) throws IOException {
		out.writeBoolean(item != null);
		
		if(item != null) {
			// Item bytes carry no length of their own, so the reader must parse the item format to
			// find where the next slot starts.
			out.write(item.toBytes());
		}
	}
	
	/**
	 * Every section after identity, in bit order.
	 */
	private static void writeSections(EnhancedDataOutputStream out, Character c, int mask) throws IOException {
		// Both are null for characters that are neither kind. PC-only and NPC-only sections then
		// write nothing, even though their bit stays set in the mask.
		PlayerCharacter    pc  = c instanceof PlayerCharacter ? (PlayerCharacter)c : null;
		NonPlayerCharacter npc = c instanceof NonPlayerCharacter ? (NonPlayerCharacter)c : null;
		
		if((mask & INVENTORY) != 0) {
			writeInventoryBytes(out, c.getInventoryBlock(Character.INVENTORY_BLOCK));
		}
		
		if((mask & ACTION_PLAY) != 0) {
			writeInventoryBytes(out, c.getInventoryBlock(Character.ACTION_PLAY_BLOCK));
		}
		
		if((mask & ACTION_EDIT) != 0) {
			writeInventoryBytes(out, c.getInventoryBlock(Character.ACTION_EDIT_BLOCK));
		}
		
		if((mask & APPEARANCE) != 0) {
			out.writeByte(c.getAppearanceIndex());
			out.writeLargeUTF(c.getSerializedAppearances(true).toString());
		}
		
		if((mask & POSITION) != 0) {
			out.writeDouble(c.getInstanceId());
			out.writeInt(c.getLocation().getX());
			out.writeInt(c.getLocation().getY());
			out.writeDouble(c.getSubTileLocation().getX());
			out.writeDouble(c.getSubTileLocation().getY());
			out.writeByte(c.getOrientation());
		}
		
		if((mask & EQUIPMENT) != 0) {
			writeInventoryBytes(out, c.getInventoryBlock(Character.EQUIPMENT_BLOCK));
		}
		
		// With this bit set, a player writes nothing here, so a reader must know the character's
		// kind as well as the mask.
		if((mask & NPC_DETAILS) != 0 && npc != null) {
			out.writeBoolean(npc.isDomesticated());
			
			if(npc.isDomesticated()) {
				out.writeUTF(npc.getDomesticatedBy());
			}
			
			out.writeBoolean(npc.canBeDomesticated());
			out.writeBoolean(npc.getAnimalType() != null);
			
			if(npc.getAnimalType() != null) {
				out.writeUTF(npc.getAnimalType());
			}
			
			out.writeBoolean(npc.isRepair());
			out.writeDouble(npc.getSpawnerId());
		}
		
		if((mask & VITALS) != 0) {
			out.writeByte(c.getGender());
			out.writeBoolean(c.isDead());
			out.writeBoolean(c.isPlayingDead());
			out.writeBoolean(c.isUndead());
			out.writeInt(c.getCharacterStats().getCurrentHealth());
			out.writeInt(c.getCharacterStats().getMaximumHealth());
			out.writeInt(c.getCharacterStats().getCurrentStamina());
			out.writeInt(c.getCharacterStats().getMaximumStamina());
			out.writeDouble(c.getCharacterStats().getMovementSpeed());
		}
		
		if((mask & HISTORY) != 0 && pc != null) {
			// A character that has never played is sent as an empty string.
			out.writeUTF(pc.getLastPlayed() == null ? "" : pc.getLastPlayed());
			out.writeDouble(pc.getTimePlayed());
		}
		
		if((mask & EXPERIENCE) != 0) {
			out.writeDouble(c.getCharacterStats().getCurrentExperience());
			out.writeDouble(c.getCharacterStats().getLifetimeExperience());
		}
		
		if((mask & STATS) != 0) {
			// The class name lets the client choose the matching stats class before reading the
			// bytes that follow.
			out.writeUTF(c.getCharacterStats().getClass().getCanonicalName());
			writeLengthPrefixed(out, c.getCharacterStats().toBytes());
		}
		
		if((mask & BEHAVIOR) != 0 && npc != null) {
			out.writeInt(npc.getBehaviorState());
		}
		
		if((mask & CURRENCY) != 0) {
			writeLengthPrefixed(out, c.getCurrency().toBytes());
		}
		
		if((mask & PATH) != 0) {
			// Read once, since the update thread may end the path meanwhile.
			List path = c.getPath();
			
			out.writeBoolean(path != null);
			
			if(path != null) {
				// A short count holds at most 32767 points.
				out.writeShort(path.size());
				
				for(Object point : path) {
					out.writeInt(((Point)point).getX());
					out.writeInt(((Point)point).getY());
				}
				
				// The completion is sent only when a path exists, and it comes after the points.
				out.writeFloat(c.getPathCompletion());
			}
		}
		
		if((mask & CRAFTING) != 0) {
			writeInventoryBytes(out, c.getInventoryBlock(Character.CRAFTING_BLOCK));
		}
		
		if((mask & PROGRESS) != 0) {
			List spellbook = c.listSpellbookContents();
			
			out.writeShort(spellbook.size());
			
			for(Object spell : spellbook) {
				out.writeUTF((String)spell);
			}
			
			if(pc != null) {
				Location home = pc.getHomeLocation();
				
				// The quest bytes come before the home location, and the home location must be
				// present.
				writeLengthPrefixed(out, pc.getQuesting().toBytes());
				
				out.writeDouble(home.getInstanceId());
				out.writeInt(home.getLocation().getX());
				out.writeInt(home.getLocation().getY());
				
				// -1 is sent when the player is in no party.
				out.writeDouble(pc.getPartyId());
			}
		}
	}
	
	/**
	 * Bytes from other subsystems go out with their length, so a reader can skip or frame them
	 * whatever their format.
	 */
	private static void writeLengthPrefixed(EnhancedDataOutputStream out, byte[] bytes) throws IOException {
		// The length is an int, written before the raw bytes.
		out.writeInt(bytes.length);
		out.write(bytes);
	}
}
