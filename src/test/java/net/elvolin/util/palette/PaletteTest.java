package net.elvolin.util.palette;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class PaletteTest {
	@Test
	public void aPaletteKeepsEveryDistinctColourOnce() {
		Palette palette = new Palette();

		// Red and an almost red share a hue, saturation and brightness key; the last differs in alpha only.
		palette.addIndex(new PaletteIndex(0xFFFF0000));
		palette.addIndex(new PaletteIndex(0xFFFF0100));
		palette.addIndex(new PaletteIndex(0x80FF0000));
		palette.addIndex(new PaletteIndex(0xFFFF0000));

		assertEquals(3, palette.size());
	}
}
