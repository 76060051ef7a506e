/*
 * Adds an optional item id and item type to a counting progress condition, both read from the
 * condition properties after the counting fields.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.metric.IMetricListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CountableItemBasedProgress extends CountableBasedProgress implements IMetricListener {
	private String itemId = null;
	private String itemType = null;
	
    protected String getItemId() {
    	return this.itemId;
    }
    
    protected String getItemType() {
    	return(this.itemType);
    }
    
	@Override
	public void setConditionProps(JSONObject props) {
	    super.setConditionProps(props);
	    
	    try {
	    	// A key that is absent or JSON null leaves the field as it was, null by default. A
	    	// value of the wrong type is ignored.
	    	if(props.has("itemId") && !props.isNull("itemId")) {
	    		this.itemId = props.getString("itemId");
	    	}
        }catch(JSONException ex) { }
	    
	    try {
	    	if(props.has("itemType") && !props.isNull("itemType")) {
	    		this.itemType = props.getString("itemType");
	    	}
        }catch(JSONException ex) { }
	}
}
