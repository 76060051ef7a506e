/*
 * Builds a 64 by 64 foreground image of an armor stand wearing its equipment. It uses the sprite
 * of the character who placed the stand, or the HUMAN.MALE sprite when there is none, and takes
 * the first frame of its idleDown frame set. Each slot of inventory 5 named in slotOrder is drawn
 * through its matching layer name, so later slots paint over earlier ones. No background image is
 * produced.
 */
package net.elvolin.state.item.container;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.presence.EquipmentPresence;
import net.elvolin.state.sprite.FrameSet;
import net.elvolin.state.sprite.SpriteDefinition;
import net.elvolin.state.sprite.SpriteLayerImage;
import net.elvolin.state.sprite.layer.LayerConfig;

public class ArmorStandContentsRenderer implements IContentsRenderer {
	/**
	 * slotOrder and layerNames are parallel: slot 3 is drawn as LEGS, slot 1 as CHEST and so on,
	 * ending with slot 0 as HEAD, which therefore lands on top.
	 */
	private static int[] slotOrder;
	private static String[] layerNames;
	
	static {
		slotOrder=new int[] {3,1,2,4,5,0};
		layerNames=new String[] {"LEGS","CHEST","WAIST","HANDS","FEET","HEAD"};
	}
	
	@Override
	public BufferedImage getForegroundContentsImage(PlaceableItemInstance placeableItemInstance) {
		BufferedImage contentsImage;
		
		Graphics2D backGraphics;
		
		PlayerCharacter placerCharacter;
		
		SpriteDefinition characterSpriteDefinition;
		
		SpriteLayerImage spriteLayerImage;
		
		Point spriteFramePoint;
		
		FrameSet idleDownFrameSet;
		
		ItemInstance ii;
		
		EquipmentPresence equipmentPresence;
		
		LayerConfig layerConfig;
		
		contentsImage=new BufferedImage(64,64,BufferedImage.TYPE_INT_ARGB);
		
		backGraphics=(Graphics2D)contentsImage.getGraphics();
	
		if(placeableItemInstance.hasPlacer()) {
			placerCharacter=State.instance().findCharacter(placeableItemInstance.getPlacer());
			
			characterSpriteDefinition=placerCharacter.getAppearance().getSpriteDefinition();
		}
		else {
			characterSpriteDefinition=null;
		}
		
		// Also covers a placer whose appearance has no sprite definition.
		if(characterSpriteDefinition==null) {
			characterSpriteDefinition=State.instance().getWorld().getSpriteDefinitions().getSpriteDef("HUMAN.MALE");
		}
		
		idleDownFrameSet=(FrameSet)characterSpriteDefinition.getFrameSets().get("idleDown");
		
		spriteFramePoint=(Point)idleDownFrameSet.getFrames().get(0);
		
		for(int i=0;i<this.slotOrder.length;i++) {
			// An item is drawn only if its equipment presence defines the layer named for that
			// slot; otherwise it is skipped.
			if((ii=placeableItemInstance.getInventoryItem(this.slotOrder[i],5))!=null) {
				if((equipmentPresence=ii.getItemDef().getEquipmentPresence()).getLayers().containsKey(this.layerNames[i])) {
					layerConfig=(LayerConfig)equipmentPresence.getLayers().get(this.layerNames[i]);
					
					// The layer image is looked up under the base sprite name joined with the
					// layer's image name by a dot.
					spriteLayerImage=State.instance().getWorld().getAssetManager().getSpriteLayerImage(characterSpriteDefinition.getBaseSprite()+"."+layerConfig.getImage());
					
					// One frame region is scaled into the rectangle from (0,-9) to (64,55): 64
					// pixels tall but shifted up 9, so the top 9 source-scaled rows fall off the
					// image and its bottom 9 rows stay transparent.
					backGraphics.drawImage(spriteLayerImage.getImage(layerConfig.getPalette()),
							0,-9,64,55,//destination,
							spriteFramePoint.getX(),spriteFramePoint.getY(),//source x,y
							spriteFramePoint.getX()+idleDownFrameSet.getFrameRegion().getW(),spriteFramePoint.getY()+idleDownFrameSet.getFrameRegion().getH(),//source x2,y2
							null);
				}
			}
		}

		return contentsImage;
	}

	@Override
	public BufferedImage getBackgroundContentsImage(PlaceableItemInstance placeableItemInstance) {
		return null;
	}

}
