package net.elvolin.it;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntUnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Item definitions, placed items and the conduit items that join them, written into a world's
 * etc/ before its first start (items.json, itemCache.json, instances/0/placeableItemCache.json).
 */
public class WorldData {
	public static final String CONDUIT = "TEST.CONDUIT";

	/** Conduit blocks of a placed item, each in block one below its out block: energy, matter and information. */
	public static final int ENERGY_OUT = 9, MATTER_OUT = 11, INFORMATION_OUT = 13;

	private static final String[] CONTENTS = { null, null, null, null, null, null, null, null,
		"conduitEnergyInContents", "conduitEnergyOutContents", "conduitMatterInContents", "conduitMatterOutContents",
		"conduitInformationInContents", "conduitInformationOutContents" };

	public final JSONArray items = new JSONArray();
	public final JSONObject placeables = new JSONObject();
	public final JSONObject itemCache = new JSONObject();

	private long nextPlaceable = 0, nextItem = 1;

	public WorldData() {
		items.put(new JSONObject().put("itemId", CONDUIT).put("name", "Conduit").put("description", "").put("conduit", true).put("props", new JSONObject()));
	}

	/** A placeable definition of one tile with the given states; extra keys go into the definition, props into its props. */
	public JSONObject placeable(String itemId, String mainState, String[] states, JSONObject props) {
		JSONObject stateDefs = new JSONObject();

		for (String state : states) {
			stateDefs.put(state, new JSONObject().put("groundingPoint", new JSONObject().put("x", 0).put("y", 0)).put("impassable", new JSONArray().put(0)));
		}

		props.put("dimensions", new JSONObject().put("w", 1).put("h", 1)).put("mainState", mainState).put("states", stateDefs);

		JSONObject def = new JSONObject().put("itemId", itemId).put("name", itemId).put("description", "").put("placeable", true).put("props", props);

		items.put(def);
		return def;
	}

	/** Places an item of the definition, placed by admin; returns its id. */
	public long place(String itemDef, int x, int y, String state, JSONObject userDefinedData) {
		long id = nextPlaceable++;

		placeables.put(String.valueOf(id), new JSONObject().put("itemDef", itemDef).put("itemInstanceId", id)
			.put("location", new JSONObject().put("x", x).put("y", y)).put("placer", "admin").put("currentState", state)
			.put("userDefinedData", userDefinedData == null ? new JSONObject() : userDefinedData));
		return id;
	}

	/** Joins an out slot of one placed item to an in slot of another with a pair of conduit items. */
	public void link(long from, int outSlot, long to, int inSlot, int out) {
		int in = out - 1;
		long a = nextItem++, b = nextItem++;

		itemCache.put(String.valueOf(a), conduit(a, b, from, out));
		itemCache.put(String.valueOf(b), conduit(b, a, to, in));
		slot(from, out, outSlot, a);
		slot(to, in, inSlot, b);
	}

	private static JSONObject conduit(long id, long sibling, long placeable, int block) {
		return new JSONObject().put("itemDef", CONDUIT).put("itemInstanceId", id).put("userDefinedData", new JSONObject()
			.put("pairedSiblingId", sibling).put("placedLocation", new JSONObject().put("instance", 0).put("placeable", placeable).put("block", block)));
	}

	private void slot(long placeable, int block, int slot, long item) {
		JSONObject data = placeables.getJSONObject(String.valueOf(placeable)).getJSONObject("userDefinedData");

		if (!data.has(CONTENTS[block])) {
			data.put(CONTENTS[block], new JSONArray());
		}

		JSONArray contents = data.getJSONArray(CONTENTS[block]);

		for (int i = contents.length(); i < slot; i++) {
			contents.put(i, JSONObject.NULL);
		}

		contents.put(slot, item);
	}

	public void write(Path etc) throws IOException {
		TestServer.write(etc.resolve("items.json"), items.toString());
		TestServer.write(etc.resolve("itemCache.json"), itemCache.toString());
		TestServer.write(etc.resolve("instances/0/placeableItemCache.json"), placeables.toString());
	}

	/** Writes the overworld's terrain.dat: size by size tiles of one layer mask and biome 0, elevation by tile index (x * size + y). */
	public static void terrain(Path etc, int size, int mask, IntUnaryOperator elevation) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		out.writeShort(size);
		for (int i = 0; i < size * size; i++) out.writeShort(mask);
		for (int i = 0; i < size * size; i++) out.writeByte(elevation.applyAsInt(i));
		for (int i = 0; i < size * size; i++) out.writeByte(0);

		Files.createDirectories(etc.resolve("instances/0"));
		Files.write(etc.resolve("instances/0/terrain.dat"), bytes.toByteArray());
	}

	/** Writes the overworld's terrain.dat of size by size tiles with a layer mask by tile index (x * size + y), elevation and biome 0. */
	public static void terrain(Path etc, int size, IntUnaryOperator mask) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		out.writeShort(size);
		for (int i = 0; i < size * size; i++) out.writeShort(mask.applyAsInt(i));
		out.write(new byte[2 * size * size]);

		Files.createDirectories(etc.resolve("instances/0"));
		Files.write(etc.resolve("instances/0/terrain.dat"), bytes.toByteArray());
	}

	/** The layer masks of the overworld's saved terrain.dat, by tile index. */
	public static short[] layerMasks(Path etc) throws IOException {
		try (DataInputStream in = new DataInputStream(Files.newInputStream(etc.resolve("instances/0/terrain.dat")))) {
			int size = in.readShort();
			short[] masks = new short[size * size];

			for (int i = 0; i < masks.length; i++) masks[i] = in.readShort();
			return masks;
		}
	}

	/** Saves the world through the GM console (/save as admin) and returns the saved placed items. */
	public static JSONObject save(TestServer server) throws Exception {
		int saves = server.output().split("World state saved\\.", -1).length;

		try (GameClient client = server.client()) {
			if (client.login("admin") != null) {
				throw new AssertionError("admin could not log in");
			}

			client.send("CORE.COMMAND.CONSOLE", out -> out.writeUTF("/save"));

			long end = System.currentTimeMillis() + 20000;

			while (server.output().split("World state saved\\.", -1).length == saves) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("no save; output:\n" + server.output());
				}

				Thread.sleep(50);
			}
		}

		return new JSONObject(new String(Files.readAllBytes(server.dir.resolve("dat/default/etc/instances/0/placeableItemCache.json"))));
	}
}
