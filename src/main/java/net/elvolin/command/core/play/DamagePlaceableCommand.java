/*
 * Applies damage of a given type to a placeable item in an instance and broadcasts the result to
 * every active player character there. The client path, handle(CommandRequest), finds the tool in
 * the actor's slot-type-2 inventory and matches its item type to one of the placeable's
 * susceptible damage types. After checking tool use, instance and range, it fills a
 * CommandProperties and calls handle(CommandProperties). That method can also run as a
 * server-invoked command with no actor, or with a container as the damage source. It checks
 * permission and stamina, queues consumption and durability-loss requests, scales damage by tool
 * durability, applies it and writes the response.
 */
package net.elvolin.command.core.play;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;

import org.json.JSONException;
import org.json.JSONObject;

public class DamagePlaceableCommand extends Command implements IServerInvokedCommand {
	/**
	 * Holds the placeable's item instance id and the applyDamage result of the latest
	 * handle(CommandProperties) call, and is what getCommandLength measures.
	 */
	protected Response internalResponse;

	public String getCommandId() {
		return "CORE.COMMAND.DAMAGE.PLACEABLE";
	}

	public String getName() {
		return "Damage Placeable";
	}

	public String getDescription() {
		return "Damages a placeable item instance";
	}

	public boolean hasClientSide() {
		return true;
	}

	public int getCommandLength() {
		return internalResponse.length();
	}

	public void handle(CommandProperties properties) {
		try {
			// Replaced before any check, so a call that returns early does not keep the previous
			// call's payload.
			internalResponse = initializeInternalResponse();

			Instance i = properties.getInstance("instance");
			PlaceableItemInstance placeableItemInstance = i.getPlaceableItemCache()
					.getPlaceableItemReference(properties.getLong("placeableItemInstanceId"));

			Character c = properties.<Character>getCharacter("actor");

			PlaceableItemInstance containerPlaceableItemInstance = properties.getPlaceableItemInstance("container");

			String type = properties.getString("dmgType");

			int dmgApplied = properties.getInt("dmgApplied");

			// Defaults to -1 when absent; it is only read below when an actor is present, to look
			// up the tool definition for the action and metric requests.
			long itemInstanceId = properties.getLong("itemInstanceId", -1);

			// noActor skips the canPerformAction check, so callers without a character, such as
			// environment damage, get through.
			boolean noActor = properties.getBoolean("noActor", false);

			if(noActor || canPerformAction(c)) {
				// A placeable with no placer is protected when its definition marks it as
				// expiring, either globally or for this damage type, unless
				// overrideExpireProtection is set.
				if(placeableItemInstance.hasPlacer() || !isExpiring(placeableItemInstance.getItemDef(), type) || hasExpireProtectionOverride(placeableItemInstance.getItemDef())) {
					// Permission passes in three cases: the container's placer may modify the
					// placeable, there is no actor and the type is ENVIRONMENT, or the actor
					// itself may modify it.
					if( 
						(containerPlaceableItemInstance != null && 
							containerPlaceableItemInstance.hasPlacer() && 
							placeableItemInstance.canModify(type, State.instance().findCharacter(containerPlaceableItemInstance.getPlacer()))) || 
						(c == null && "ENVIRONMENT".equals(type)) || 
						placeableItemInstance.canModify(type, c)
					) {
						// Stamina is checked against the tool in the actor's slotIndex of slot
						// type 2, and the check is skipped when there is no actor; a failure ends
						// the call before any response is built or sent.
						if(c != null && !c.getCharacterStats().satisfiesStaminaRequirement(c.getInventoryItem(properties.getInt("slotIndex"), 2).getItemDef(), 0, true)) {
							return;
						}
						
						// A consumes count on the susceptible entry removes that many tool items,
						// from the actor's slot-type-2 inventory or else from the container's
						// slot-type-5 inventory; queueing failures are ignored and damage still
						// proceeds.
						if(placeableItemInstance.getSusceptible().get(type).has("consumes")) {
							if(c != null) {
								try {
									//consume toolDef item
									CommandProperties props = new CommandProperties();
									
									int si = properties.getInt("slotIndex");
									
									if(c instanceof PlayerCharacter) {
										props.<Account>setAccount("account", ((PlayerCharacter)c).getAccount());
									}
									
									props.<Character>setCharacter("character", c);
									props.setInt("count", placeableItemInstance.getSusceptible().get(type).getInt("consumes"));
									props.setInt("slotIndex", si);
									props.setInt("slotType", 2);
									
									State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", props);
								} catch (Exception e) { }
							}else if(containerPlaceableItemInstance != null) {
								try {
									//consume toolDef item
									CommandProperties props = new CommandProperties();
									
									int si = properties.getInt("slotIndex");
									
									props.<PlaceableItemInstance>setPlaceableItemInstance("placeableItemInstance", containerPlaceableItemInstance);
									props.setInt("count", placeableItemInstance.getSusceptible().get(type).getInt("consumes"));
									props.setInt("slotIndex", si);
									props.setInt("slotType", 5);
									
									State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", props);
								} catch (Exception e) { }
							}
						}
											
						// The actor's tool takes precedence over the container's slot. If it is
						// durable, one point of durability loss is queued and damage is multiplied
						// by getCurrentDurabilityAsPercentage and rounded up; with a value of
						// 0.35, 10 damage becomes ceil(3.5) = 4.
						if(c != null && c.getInventoryItem(properties.getInt("slotIndex"), 2).isDurable()) {
							try {
								CommandProperties props = new CommandProperties();
								props.<Character>setCharacter("character", c);
								props.setInt("slotType", 2);
								props.setInt("slotIndex", properties.getInt("slotIndex"));
								props.setInt("modify", -1);
								
								State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE", props);
							} catch (CommandNotSupportedException e) { } catch (IsNotServerInvokedCommand e) { }
							
							dmgApplied = (int)Math.ceil(((double)dmgApplied) * c.getInventoryItem(properties.getInt("slotIndex"), 2).getCurrentDurabilityAsPercentage());
						}else if(containerPlaceableItemInstance != null && containerPlaceableItemInstance.getInventoryItem(properties.getInt("slotIndex"), 5).isDurable()) {
							try {
								CommandProperties props = new CommandProperties();
								props.<PlaceableItemInstance>setPlaceableItemInstance("container", containerPlaceableItemInstance);
								props.setInt("slotType", 5);
								props.setInt("slotIndex", properties.getInt("slotIndex"));
								props.setInt("modify", -1);
								
								State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE", props);
							} catch (CommandNotSupportedException e) { } catch (IsNotServerInvokedCommand e) { }
							
							dmgApplied = (int)Math.ceil(((double)dmgApplied) * containerPlaceableItemInstance.getInventoryItem(properties.getInt("slotIndex"), 5).getCurrentDurabilityAsPercentage());
						}

						// dmg captures the placeable's durability before damage, so the metric
						// below can report its difference from the value applyDamage returns.
						int expires = 0, dmg = placeableItemInstance.getCurrentDurability();
						
						// The applyDamage overload follows the damage source: the actor first,
						// then the container, and otherwise no source at all.
						if(c != null) {
							expires = placeableItemInstance.applyDamage(c, type, dmgApplied);
						}else if(containerPlaceableItemInstance != null) {
							expires = placeableItemInstance.applyDamage(containerPlaceableItemInstance, type, dmgApplied);
						}else {
							expires = placeableItemInstance.applyDamage(type, dmgApplied);
						}
		
						// The payload is the placeable's id written as a double followed by the
						// applyDamage result as an int, matching the double form in which ids are
						// read from requests.
						this.internalResponse.out.writeDouble(placeableItemInstance.getItemInstanceId());
						this.internalResponse.out.writeInt(expires);
		
						Command.Response response = initializeResponse();
		
						response.out.write(this.internalResponse.bytes());
		
						if(c != null) {
							try {
								CommandProperties props = new CommandProperties();
								props.<Character>setCharacter("character", c);
								// Reports a TOOL action with the definition of the item named by
								// itemInstanceId; queueing errors are ignored.
								props.<Item>setItem("item", State.instance().getWorld().getItemCache().getItemInstance(itemInstanceId).getItemDef());
								props.setString("actionType", "TOOL");
		
								State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED", props);
							} catch (CommandNotSupportedException e) {
							} catch (IsNotServerInvokedCommand e) {
							}
							
							// Player actors get a damage metric only when applyDamage returns a
							// positive value, with amount set to the pre-damage durability minus
							// that value.
							if(c instanceof PlayerCharacter && expires > 0) {
								try {
									JSONObject data = new JSONObject();
									
									data.put("toolId", State.instance().getWorld().getItemCache().getItemInstance(itemInstanceId).getItemDef().getItemId());
									data.put("itemId", placeableItemInstance.getItemDef().getItemId());
									data.put("amount", dmg - expires);
									data.put("state", placeableItemInstance.getCurrentState());
									
									((PlayerCharacter)c).getMetricsManager().handleMetricUpdate("CORE.METRIC.PLACEABLE.ITEM.DAMAGED", data);
								}catch(JSONException e) { }
							}
						}
						
						// The same response bytes go to every active player character in the
						// placeable's instance.
						for (PlayerCharacter pc : State.instance().listActiveCharactersInInstance(i.getInstanceId())) {
							pc.getAccount().getConnection().sendMessage(response.bytes(), 0, response.bytes().length);
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure propagates unchecked after whatever requests were already queued; on the
			// client path handle(CommandRequest) catches it and stops scanning slots.
			throw sneakyThrow(t);
		}
	}
	
	// Rethrows checked exceptions (e.g. IOException from the response stream) without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
	/**
	 * True only when the definition's props contain overrideExpireProtection set to true; a
	 * missing key, a non-boolean value or any other exception yields false.
	 */
	private static boolean hasExpireProtectionOverride(Item itemDef) {
		try {
			if(itemDef.getProps().has("overrideExpireProtection") && itemDef.getProps().getBoolean("overrideExpireProtection")) {
				return true;
			}
		} catch (Exception e) { }
		
		return false;
	}
	
	/**
	 * An item counts as expiring if its props set expires to true, or if susceptible[type].expires
	 * is true; any lookup failure returns false.
	 */
	private static boolean isExpiring(Item itemDef, String type) {
		try {
			if(itemDef.getProps().has("expires") && itemDef.getProps().getBoolean("expires")) {
				return true;
			}else if(itemDef.getProps().has("susceptible") && itemDef.getProps().getJSONObject("susceptible").has(type) && itemDef.getProps().getJSONObject("susceptible").getJSONObject(type).has("expires") && itemDef.getProps().getJSONObject("susceptible").getJSONObject(type).getBoolean("expires")){
				return true;
			}
		} catch (Exception e) { }
		
		return false;
	}

	public void handle(CommandRequest commandRequest) throws IOException {
		Character character;
		Instance i;

		CommandProperties properties = new CommandProperties();

		properties.<Character>setCharacter("actor", (character = commandRequest.getOrigin().getAccount().getActiveCharacter()));
		properties.<Instance>setInstance("instance", (i = State.instance().getWorld().getInstance(character.getInstanceId())));
		// Both ids arrive as doubles and are truncated to long: the placeable id first, then the
		// tool's item instance id.
		properties.setLong("placeableItemInstanceId", (long) commandRequest.getData().readDouble());
		
		long itemInstanceId = (long) commandRequest.getData().readDouble();

		properties.setLong("itemInstanceId", itemInstanceId);

		// Only slots 0 to 9 of slot type 2 are searched for the tool; a match with a null item
		// type, or any exception, stops the search.
		for (int k = 0; k < 10; k++) {
			ItemInstance ii = character.getInventoryItem(k, 2);

			if (ii != null && ii.getItemInstanceId() == itemInstanceId) {
				String t = ii.getItemDef().getItemType();

				if (t == null) {
					break;
				}

				try {
					PlaceableItemInstance placeableItemInstance = i.getPlaceableItemCache()
							.getPlaceableItemReference(properties.getLong("placeableItemInstanceId"));
					JSONObject toolDef = ii.getItemDef().getToolDef();

					if (placeableItemInstance != null && toolDef != null) {
						if (toolDef.has("damage")) {
							// Once the tool's item type equals a susceptible damage type, the
							// inner loop ends whether or not the tool-use, instance and range
							// checks pass.
							for (String type : placeableItemInstance.getSusceptible().keySet()) {
								if (type.equals(t) && toolDef != null) {
									if (character.getCharacterStats().itemUsedAsTool(ii.getItemDef())
											&& character.getInstanceId() == placeableItemInstance.getInstanceId()) {
										if (State.instance().getWorld().rangeCheck(toolDef, character.getLocation(),
												placeableItemInstance)) {
											properties.setInt("slotIndex", k);
											// Damage comes from the character's stats for this
											// placeable and tool, before the durability scaling in
											// handle(CommandProperties).
											properties.setInt("dmgApplied", character.getCharacterStats().getDamage(placeableItemInstance, ii.getItemDef()));
											properties.setString("dmgType", type);
	
											handle(properties);
										}
									}
	
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					break;
				}
			}
		}
	}
}
