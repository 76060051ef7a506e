package net.elvolin.state.sprite;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elvolin.state.State;
import net.elvolin.util.palette.IndexedPalette;
import net.elvolin.util.palette.Palette;
import net.elvolin.util.palette.PaletteIndex;

/**
 * A sprite layer image, read from the asset manager under its name on each use, with the palette
 * of its distinct visible colours: in order of first appearance (rows top to bottom), or sorted by
 * hue when sortByHue is set. A layer's IndexedPalette recolours the image entry by entry.
 */
public class SpriteLayerImage {
	private String imageName;

	private boolean sortByHue;

	private Palette palette;

	public SpriteLayerImage(String imageName, boolean sortByHue) {
		this.imageName = imageName;
		this.sortByHue = sortByHue;
	}

	public BufferedImage getImage() {
		return State.instance().getWorld().getAssetManager().getCachedImage(imageName);
	}

	/**
	 * Built from the image on first use. Fully transparent pixels are not colours of the palette.
	 */
	public synchronized Palette getPalette() {
		if(palette == null) {
			BufferedImage image = getImage();

			Set<PaletteIndex> seen = new HashSet<>();
			List<PaletteIndex> colors = new ArrayList<>();

			for(int y = 0; y < image.getHeight(); y++) {
				for(int x = 0; x < image.getWidth(); x++) {
					int argb = image.getRGB(x, y);

					if((argb >>> 24) != 0) {
						PaletteIndex color = new PaletteIndex(argb);

						if(seen.add(color)) {
							colors.add(color);
						}
					}
				}
			}

			if(sortByHue) {
				Collections.sort(colors);
			}

			Palette built = new Palette();

			for(PaletteIndex color : colors) {
				built.addIndex(color);
			}

			palette = built;
		}

		return palette;
	}

	/**
	 * A copy with palette entry i replaced by the colour at indexedPalette index i; null entries
	 * keep their colour and every pixel keeps its alpha. A null palette gives the image itself.
	 */
	public BufferedImage getImage(IndexedPalette indexedPalette) {
		BufferedImage image = getImage();

		if(indexedPalette == null) {
			return image;
		}

		Palette own = getPalette();

		Map<PaletteIndex,Integer> replacements = new HashMap<>();

		for(int i = 0; i < own.size(); i++) {
			PaletteIndex replacement = indexedPalette.indexAt(i);

			if(replacement != null) {
				replacements.put(own.get(i), replacement.getColor());
			}
		}

		// Replacement RGB per source ARGB, so each distinct colour is matched once.
		Map<Integer,Integer> swapped = new HashMap<>();

		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

		for(int y = 0; y < image.getHeight(); y++) {
			for(int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				int alpha = argb >>> 24;

				if(alpha != 0) {
					int rgb = argb & 0xFFFFFF;

					Integer replaced = swapped.get(argb);

					if(replaced == null) {
						Integer replacement = replacements.get(new PaletteIndex(argb));

						replaced = (replacement != null) ? replacement : rgb;

						swapped.put(argb, replaced);
					}

					argb = (alpha << 24) | replaced;
				}

				copy.setRGB(x, y, argb);
			}
		}

		return copy;
	}
}
