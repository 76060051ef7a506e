/*
 * Supplies separate foreground and background images of a placeable's contents; an implementation
 * may return null for either.
 */
package net.elvolin.state.item.container;

import java.awt.image.BufferedImage;

import net.elvolin.state.item.PlaceableItemInstance;

public interface IContentsRenderer {
	public BufferedImage getForegroundContentsImage(PlaceableItemInstance placeableItemInstance);
	public BufferedImage getBackgroundContentsImage(PlaceableItemInstance placeableItemInstance);
}
