/*
 * Gathers the terrain layers, elevations and placeable items inside a rectangle of the sender's
 * current instance into one JSON object, and sends it back pretty-printed to the requesting GM.
 * handleAsGm reads four shorts to build the Rect and delegates to the static dumpScreenRegion.
 * That method uses no command state, so it can be called on its own.
 */
package net.elvolin.command.core.edit;

import java.io.IOException;
import java.util.Collection;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.math.Rect;
import net.elvolin.state.State;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

import org.json.JSONArray;
import org.json.JSONObject;

public class DumpScreenRegionCommand extends GmOnlyCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.DUMP.SCREEN.REGION";
	}

	@Override
	public String getName() {
		return "Dump Screen Region";
	}

	@Override
	public String getDescription() {
		return "Dumps a JSON object of the state of all items and terrain contained within the selected bounds.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handleAsGm(CommandRequest request) throws IOException {
		Rect                   region = new Rect(request.getData().readShort(), request.getData().readShort(), request.getData().readShort(), request.getData().readShort());
		try {
			JSONObject             dump      = dumpScreenRegion(region,State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId()),true);
	
			iRes = initializeInternalResponse();
				
			// toString(4) indents the JSON by four spaces per nesting level.
			iRes.out.writeLargeUTF(dump.toString(4));
	
			Response                           res = this.initializeResponse();
				
			res.out.write(iRes.bytes());
				
			request.getOrigin().sendMessage(res.bytes());
		} catch(Exception e) {

		}
	}

	/**
	 * det is passed unchanged to listAllItemsInRegion. rX and rY are the region's origin, and lX
	 * and lY are origin plus width and height, used as exclusive bounds. The loops run y
	 * innermost, so terrain and elevation are flat arrays in column order: for a region 2 wide and
	 * 3 high, entries 0 to 2 hold the first x column and entries 3 to 5 the second.
	 */
	public static JSONObject dumpScreenRegion(Rect r, Instance instance, boolean det) {
		Collection<PlaceableItemInstance> items = instance.getPlaceableItemCache().listAllItemsInRegion(r, det);

		int rX = r.getPosition().getX();
		int lX = r.getPosition().getX()+r.getSize().getW();
		int rY = r.getPosition().getY();
		int lY = r.getPosition().getY()+r.getSize().getH();
		
		short sz = instance.getTerrain().getSize();

		JSONObject root                = new JSONObject();
		JSONObject originatingData     = new JSONObject();
		JSONArray  terrain             = new JSONArray();
		JSONArray  elevation           = new JSONArray();
		JSONArray  placeables          = new JSONArray();

		root.put("originatingData", originatingData);
		root.put("terrain", terrain);
		root.put("elevation", elevation);
		root.put("placeables", placeables);

		originatingData.put("instance", instance.getInstanceId());
		originatingData.put("region", r.toJSONObject());

		// Each coordinate goes through FastMath.wrap with the terrain size before lookup, and both
		// arrays get one entry per cell, so they stay aligned index by index.
		for(int x=rX;x<lX;x++) {
			for(int y=rY;y<lY;y++) {
				terrain.put(instance.getTerrain().getLayerAt(
					FastMath.wrap(x,sz),
					FastMath.wrap(y,sz)
				));

				elevation.put(instance.getTerrain().getElevationAt(
					FastMath.wrap(x,sz),
					FastMath.wrap(y,sz)
				));
			}
		}

		for(PlaceableItemInstance item : items) {
			JSONObject obj = item.toJSONObject();

			// Store item locations relative to the region's origin.
			obj.getJSONObject("location").put("x", FastMath.diff(obj.getJSONObject("location").getInt("x"),rX,sz));
			obj.getJSONObject("location").put("y", FastMath.diff(obj.getJSONObject("location").getInt("y"),rY,sz));

			// The instance id is dropped, so each entry keeps only the item's data and its
			// relative location.
			obj.remove("itemInstanceId");

			placeables.put(obj);
		}

		return root;
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
