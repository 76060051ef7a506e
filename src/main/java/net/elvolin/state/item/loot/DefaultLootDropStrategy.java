/*
 * Turns a destroyed placeable item's JSON drop list into loot records collected in a DroppedLoot.
 * handleLootDrop keeps the entries that match the damage type and passes each one to
 * handleIndividualLootDrop. That method first builds parallel lists of item definitions and
 * amounts. It then routes each item into one of three places: a single lost-and-found mail for the
 * owner, award records for the loot actor, or consume records when there is no actor. Amounts are
 * adjusted through the stats of the acting character or, for a placed item, of its placer, and
 * subclasses can override handleIndividualLootDrop to rewrite an entry before this handling.
 */
package net.elvolin.state.item.loot;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.mail.Mail;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultLootDropStrategy implements ILootDropStrategy {	
	@Override
	public DroppedLoot handleLootDrop(PlaceableItemInstance destroyedInstance, 
									  String damageType, 
									  LootActor lootActor, 
									  JSONArray drops) {
		DroppedLoot loot = new DroppedLoot();
		
		// Entries without a "dmg" key drop for every damage type; entries with one drop only when
		// it equals damageType exactly.
		for(int i = 0; i < drops.length(); i++) {
			JSONObject drop = drops.getJSONObject(i);
			
			if(!drop.has("dmg") || drop.getString("dmg").equals(damageType)) {
				handleIndividualLootDrop(destroyedInstance,damageType,lootActor,drop,loot);
			}
		}
		
		return loot;
	}
	
	/**
	 * The entry's shape is chosen by its keys: "id" names a single item; "type", "subType" and
	 * "perItem" pick random items of that type and subtype; "type" and "perItem" pick random items
	 * of that type alone. An entry matching none of these yields nothing.
	 */
	protected void handleIndividualLootDrop(PlaceableItemInstance destroyedInstance, 
							  	 			String damageType,
							  	 			LootActor lootActor,
							  	 			JSONObject unitTypeIndividualDrop,
							  	 			DroppedLoot loot) {
		// drops and amounts stay index-aligned: every item added is followed by exactly one
		// amount.
		List<Item> drops = new ArrayList<Item>();
		List<Integer> amounts = new ArrayList<Integer>();
		
		if(unitTypeIndividualDrop.has("id")) {
			drops.add(State.instance().getWorld().getItemDefinitions().getItemDef(unitTypeIndividualDrop.getString("id")));
			
			// When the actor is a character, its stats adjust the base amount; for a placed item
			// with a resolvable placer, the placer's stats are used instead; otherwise the base
			// value is kept.
			if(lootActor.isCharacter()) {
				amounts.add(lootActor.getActor().getCharacterStats().getLootAmount(drops.get(0),FastMath.valueFromRandomDefinition(unitTypeIndividualDrop)));
			} else if(lootActor.isPlacedItem()) {
				amounts.add(lootActor.getPiiPlacerActor().getCharacterStats().getLootAmount(drops.get(0),FastMath.valueFromRandomDefinition(unitTypeIndividualDrop)));
			} else {
				amounts.add(FastMath.valueFromRandomDefinition(unitTypeIndividualDrop));
			}
		} else if(unitTypeIndividualDrop.has("subType") && 
				  unitTypeIndividualDrop.has("type") && 
				  unitTypeIndividualDrop.has("perItem")) {
			// Here the entry's own definition gives how many picks to make, and perItem gives each
			// pick's amount.
			int totalItems = 0;
			
			if(lootActor.isCharacter()) {
				totalItems = lootActor.getActor().getCharacterStats().getLootAmount(FastMath.valueFromRandomDefinition(unitTypeIndividualDrop));
			} else if(lootActor.isPlacedItem()) {
				totalItems = lootActor.getPiiPlacerActor().getCharacterStats().getLootAmount(FastMath.valueFromRandomDefinition(unitTypeIndividualDrop));
			} else {
				totalItems = FastMath.valueFromRandomDefinition(unitTypeIndividualDrop);
			}
			
			// Each pick is independent, so the same definition can be chosen more than once. For
			// example, a total of 2 may yield the same item twice as two separate drops.
			for(int i = 0; i < totalItems; i++) {
				List<Item> potentialItems 
					= State.instance().getWorld().getItemDefinitions().getItemDefs(unitTypeIndividualDrop.getString("type"),
																										unitTypeIndividualDrop.getString("subType"));
				
				// When no definitions match, the pick adds nothing, so fewer drops than totalItems
				// can result.
				if(potentialItems.size() > 0) {
					drops.add((Item) FastMath.randomItemFrom(potentialItems));
					
					if(lootActor.isCharacter()) {
						amounts.add(lootActor.getActor().getCharacterStats().getLootAmount(drops.get(drops.size() - 1),FastMath.valueFromRandomDefinition(unitTypeIndividualDrop.getJSONObject("perItem"))));
					} else if(lootActor.isPlacedItem()) {
						amounts.add(lootActor.getPiiPlacerActor().getCharacterStats().getLootAmount(drops.get(drops.size() - 1),FastMath.valueFromRandomDefinition(unitTypeIndividualDrop.getJSONObject("perItem"))));
					} else {
						amounts.add(FastMath.valueFromRandomDefinition(unitTypeIndividualDrop.getJSONObject("perItem")));
					}					
				}
			}
		} else if(unitTypeIndividualDrop.has("type") && 
				  unitTypeIndividualDrop.has("perItem")) {
			int totalItems = 0;
			
			if(lootActor.isCharacter()) {
				totalItems = lootActor.getActor().getCharacterStats().getLootAmount(FastMath.valueFromRandomDefinition(unitTypeIndividualDrop));
			} else if(lootActor.isPlacedItem()) {
				totalItems = lootActor.getPiiPlacerActor().getCharacterStats().getLootAmount(FastMath.valueFromRandomDefinition(unitTypeIndividualDrop));
			} else {
				totalItems = FastMath.valueFromRandomDefinition(unitTypeIndividualDrop);
			}
			
			for(int i = 0; i < totalItems; i++) {
				List<Item> potentialItems 
					= State.instance().getWorld().getItemDefinitions().getItemDefs(unitTypeIndividualDrop.getString("type"));
				
				if(potentialItems.size() > 0) {
					drops.add((Item) FastMath.randomItemFrom(potentialItems));
					
					if(lootActor.isCharacter()) {
						amounts.add(lootActor.getActor().getCharacterStats().getLootAmount(drops.get(drops.size() - 1),FastMath.valueFromRandomDefinition(unitTypeIndividualDrop.getJSONObject("perItem"))));
					} else if(lootActor.isPlacedItem()) {
						amounts.add(lootActor.getPiiPlacerActor().getCharacterStats().getLootAmount(drops.get(drops.size() - 1),FastMath.valueFromRandomDefinition(unitTypeIndividualDrop.getJSONObject("perItem"))));
					} else {
						amounts.add(FastMath.valueFromRandomDefinition(unitTypeIndividualDrop.getJSONObject("perItem")));
					}
				}
			}
		}
		
		// Created lazily, so at most one lost-and-found mail exists per entry, and only once an
		// owner-assigned drop with a nonzero amount occurs.
		Mail mail = null;		
		
		// Next free mail attachment slot, shared across all items of this entry.
		int i = 0;
		
		for(int d = 0; d < drops.size(); d++) {
			Item dropsItem = drops.get(d);
			int drop = amounts.get(d);
			
			// Zero amounts produce no mail, award or consume record.
			if(drop == 0) {
				continue;
			}
			
			// Owner assignment needs the flag set and the destroyed item's placer to resolve to a
			// character; otherwise the drop goes to the award or consume path.
			if(unitTypeIndividualDrop.has("assignToOwner") && 
			  unitTypeIndividualDrop.getBoolean("assignToOwner") && 
			  State.instance().findCharacter(destroyedInstance.getPlacer()) != null) {
				PlayerCharacter placer = State.instance().findCharacter(destroyedInstance.getPlacer());
				
				if(mail == null) {
					mail = State.instance().getWorld().getMailCache().newLostAndFoundMail(placer);
				}
				
				// Only slots 0 through 8 are filled; once nine attachments exist, the remaining
				// items of this entry are not added to the mail.
				if(i < 9) {				
					// A stackable item takes one slot with its stack size set to the full amount.
					// A non-stackable one takes one slot per unit, so an amount of 3 uses three
					// slots if they are free.
					if(dropsItem.isStackable()) {
						mail.setAttachment(i++,dropsItem);
						mail.getAttachment(i - 1).setStackSize(drop);
					} else {
						int dc = 0;
						
						while(dc < drop && i < 9) {
							mail.setAttachment(i++,dropsItem);
							
							// On this mail path the preserve flags copy data from the destroyed
							// instance onto each non-stackable attachment and mark the loot as
							// becoming an inventory item.
							if(unitTypeIndividualDrop.has("preserveUserDefinedData") && 
							   unitTypeIndividualDrop.getBoolean("preserveUserDefinedData")) {							
								loot.setTransitionToInventoryItem(true);
								mail.getAttachment(i - 1).setPlaceableUserDefinedData(destroyedInstance.getUserDefinedData());
							}
							
							if(unitTypeIndividualDrop.has("preserveCrafter") && 
							   unitTypeIndividualDrop.getBoolean("preserveCrafter")) {
								loot.setTransitionToInventoryItem(true);
								mail.getAttachment(i - 1).setCrafter(destroyedInstance.getCrafter());
							}							
							
							dc++;
						}
					}
				}
			} else {
				// With an actor, loot becomes award records, keyed to the character or to the
				// destination placeable depending on which one the actor holds.
				if(lootActor != null) {
					if(dropsItem.isStackable()) {
						CommandProperties mailProperties = new CommandProperties();
						
						if(lootActor.isCharacter()) {
							mailProperties.setCharacter("playerCharacter",lootActor.getActor());
						} else if(lootActor.isPlaceableItem()) {
							mailProperties.setPlaceableItemInstance("destination", lootActor.getPiiActor());
						}
						
						mailProperties.setItem("item",dropsItem);
						mailProperties.setInt("amount",drop);					
						
						loot.awardLoot(mailProperties);
					} else {
						// Non-stackable drops get one award record per unit with amount 1, each
						// carrying the preserved data when the flags ask for it.
						for(int n = 0; n < drop; n++) {
							CommandProperties mailProperties = new CommandProperties();
							
							if(lootActor.isCharacter()) {
								mailProperties.setCharacter("playerCharacter",lootActor.getActor());
							} else if(lootActor.isPlaceableItem()) {
								mailProperties.setPlaceableItemInstance("destination", lootActor.getPiiActor());
							}
							
							mailProperties.setItem("item",dropsItem);
							mailProperties.setInt("amount",1);
							
							if(unitTypeIndividualDrop.has("preserveUserDefinedData") && 
							   unitTypeIndividualDrop.getBoolean("preserveUserDefinedData")) {							
								loot.setTransitionToInventoryItem(true);
								mailProperties.set("placeableUserDefinedData", destroyedInstance.getUserDefinedData());
							}
							
							if(unitTypeIndividualDrop.has("preserveCrafter") && 
							   unitTypeIndividualDrop.getBoolean("preserveCrafter")) {
								loot.setTransitionToInventoryItem(true);
								mailProperties.setString("crafter", destroyedInstance.getCrafter());
							}							

							loot.awardLoot(mailProperties);
						}
					}
				} else {
					// Without an actor, a single consume record is built under fully qualified
					// keys.
					CommandProperties mailProperties = new CommandProperties();					
					
					if(unitTypeIndividualDrop.has("preserveUserDefinedData") && 
					   unitTypeIndividualDrop.getBoolean("preserveUserDefinedData")) {							
						loot.setTransitionToInventoryItem(true);
						mailProperties.set("placeableUserDefinedData", destroyedInstance.getUserDefinedData());
					}
					
					if(unitTypeIndividualDrop.has("preserveCrafter") && 
					   unitTypeIndividualDrop.getBoolean("preserveCrafter")) {
						loot.setTransitionToInventoryItem(true);
						mailProperties.setString("crafter", destroyedInstance.getCrafter());
					}					
					
					mailProperties.setItem("net.elvolin.state.item.PlaceableItemInstance.ITEM", dropsItem);
					// Non-stackable items record an amount of 1 regardless of drop, so a drop of 3
					// still yields one record with amount 1.
					mailProperties.setInt("net.elvolin.state.item.PlaceableItemInstance.AMOUNT",dropsItem.isStackable() ? drop : 1);
					
					loot.consumeLoot(mailProperties);
				}
			}
		}
		
		// The mail is handed to the loot only after all of its attachments are set.
		if(mail != null) {
			loot.mailLoot(mail);
		}
	}
}
