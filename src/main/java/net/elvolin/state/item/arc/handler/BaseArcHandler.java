/*
 * Supplies the default behaviour that arc handlers share. init binds the handler to one placed
 * item and to the world's arc manager. It also makes sure the item's user-defined JSON holds an
 * empty array for each conduit direction that its definition enables. The other hooks do nothing,
 * accept every step request, generate no pulse and report zero arcs, so a subclass overrides only
 * what it needs.
 */
package net.elvolin.state.item.arc.handler;

import java.io.IOException;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.state.State;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.ArcManager;
import net.elvolin.state.item.arc.ArcPulse;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseArcHandler implements IArcHandler {
	protected PlaceableItemInstance	pii;
	protected ArcManager			arcMan;
	
	@Override
	public void init(PlaceableItemInstance pii) {
		this.pii	= pii;
		this.arcMan	= State.instance().getWorld().getArcManager();
		
		try {
			// The data object is created when absent so that the key checks below can run; an
			// exception anywhere in this block skips the keys not yet added.
			if(this.pii.getUserDefinedData()==null) {
				this.pii.setUserDefinedData(new JSONObject());
			}
			// A key is added only when its capability flag is set and the key is missing, so saved
			// contents survive a repeated init.
			if(this.pii.getItemDef().isArcConsumer() && !this.pii.getUserDefinedData().has("conduitEnergyInContents")) {
				this.pii.getUserDefinedData().put("conduitEnergyInContents", new JSONArray());
			}
			if(this.pii.getItemDef().isArcGenerator() && !this.pii.getUserDefinedData().has("conduitEnergyOutContents")) {
				this.pii.getUserDefinedData().put("conduitEnergyOutContents", new JSONArray());
			}
			if(this.pii.getItemDef().isInformationConsumer() && !this.pii.getUserDefinedData().has("conduitInformationInContents")) {
				this.pii.getUserDefinedData().put("conduitInformationInContents", new JSONArray());
			}
			if(this.pii.getItemDef().isInformationProvider() && !this.pii.getUserDefinedData().has("conduitInformationOutContents")) {
				this.pii.getUserDefinedData().put("conduitInformationOutContents", new JSONArray());
			}
			if(this.pii.getItemDef().isMatterConsumer() && !this.pii.getUserDefinedData().has("conduitMatterInContents")) {
				this.pii.getUserDefinedData().put("conduitMatterInContents", new JSONArray());
			}
			if(this.pii.getItemDef().isMatterProvider() && !this.pii.getUserDefinedData().has("conduitMatterOutContents")) {
				this.pii.getUserDefinedData().put("conduitMatterOutContents", new JSONArray());
			}
		} catch (Exception e) {}
	}

	public PlaceableItemInstance getPlaceableItemInstance() {
		return pii;
	}

	public ArcManager getArcManager() {
		return arcMan;
	}
	
	@Override
	public void updateState() {}
	
	@Override
	public void conduitStateUpdated(int action, int slotIndex) {}
	
	@Override
	public void powerToggledClientUpdate(EnhancedDataOutputStream response) throws IOException {}

	/**
	 * Returning true lets a pulse enter, leave or pass through this item.
	 */
	@Override
	public boolean stepInRequest(ArcPulse arcPulse, int channel) {
		return true;
	}

	@Override
	public boolean stepOutRequest(ArcPulse arcPulse, int channel) {
		return true;
	}

	@Override
	public boolean stepThroughRequest(ArcPulse arcPulse, int fromChannel, int toChannel) {
		return true;
	}

	/**
	 * null means this handler produces no pulse of its own.
	 */
	@Override
	public ArcPulse generateArc() {
		return null;
	}
	
	@Override
	public double getGeneratedArcs() {
		return 0;
	}
}
