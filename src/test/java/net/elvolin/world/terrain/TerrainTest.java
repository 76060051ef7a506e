package net.elvolin.world.terrain;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.elvolin.util.FileUtils;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TerrainTest {
	private static final Tileset TILESET = new Tileset("net.elvolin.server.worldgen.defaults.tileset", (short)8);

	private static JSONObject overworld() {
		return FileUtils.getJSONObject(TerrainTest.class.getResourceAsStream("/net/elvolin/server/worldgen/defaults/etc/instances/0/instance.json"));
	}

	@Test
	public void savedTerrainReloadsFromItsFileRatherThanFromTheDefinition(@TempDir Path dir) throws Exception {
		String file = dir.resolve("instances/0/terrain.dat").toString();

		// The file does not exist yet, so the terrain is built from the definition and seed.
		Terrain built = new Terrain(0, file, TILESET, overworld(), "seed");

		assertEquals(64, built.getSize());
		assertEquals(5, built.getTopmostLayerAt(10, 10));

		// Sets bit 11 of the mask at (3,60), index 3 * 64 + 60 = 252, making 11 the topmost layer
		// there.
		built.getTerrainData()[3 * 64 + 60] |= 1 << 11;
		built.setElevationData(3 * 64 + 60, (byte)2);
		// (-1,-1) lands on (63,63). The checks below show (62,63) stays 0.
		built.setBiomeAt(-1, -1, (byte)1);
		built.saveTerrainData();

		// Size 32 and default layer 0 are ignored once the saved file exists.
		JSONObject otherDefinition = overworld().put("size", 32).put("defaultLayer", 0);
		Terrain reloaded = new Terrain(0, file, TILESET, otherDefinition, "seed");

		assertEquals(64, reloaded.getSize());
		assertArrayEquals(built.getTerrainData(), reloaded.getTerrainData());
		assertArrayEquals(built.getElevationData(), reloaded.getElevationData());
		assertEquals(11, reloaded.getTopmostLayerAt(3, 60));
		assertEquals(2, reloaded.getElevationAt(3, 60));
		assertEquals(1, reloaded.getBiomeAt(63, 63));
		assertEquals(0, reloaded.getBiomeAt(62, 63));
		assertEquals(63, reloaded.getChunkIdForCoord(63, 63));
	}
}
