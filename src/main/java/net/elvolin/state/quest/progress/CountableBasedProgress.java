/*
 * Counting progress condition. The target count and display text come from the condition
 * properties, and the current count (prevCount) comes from the saved properties under the same
 * key, count. Changes to the current count stay between 0 and the target, completion means the
 * current count has reached the target, and the {/} token in the text shows current/total.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.util.TextVariable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CountableBasedProgress extends BaseProgress implements IMetricListener {
	private String text = "{}";
	/**
	 * Target count from the condition props. It stays 0 when none is given, which makes isComplete
	 * true from the start.
	 */
	private int count = 0;
	/**
	 * Current count, saved in the props under count.
	 */
	private int prevCount = 0;
	
    protected String getText() {
    	return text;
    }
    
    protected void incrementPrevCount() {
    	incrementPrevCountBy(1);
    }
    
    protected void decrementPrevCountBy() {
    	decrementPrevCountBy(1);
    }
    
    /**
     * The result is kept between 0 and count. For example, with count 5 and prevCount 4, adding 3
     * gives 7, which is stored as 5.
     */
    protected void incrementPrevCountBy(int count) {
    	this.prevCount+=count;
    	if(this.prevCount > this.count) {
    		this.prevCount = this.count;
    	} else if(this.prevCount < 0) {
    		this.prevCount = 0;
    	}
    }
    
    protected void decrementPrevCountBy(int count) {
    	this.prevCount-=count;
    	if(this.prevCount > this.count) {
    		this.prevCount = this.count;
    	} else if(this.prevCount < 0) {
    		this.prevCount = 0;
    	}
    }
    
    protected int getCount() {
	    return count;
    }
    
    protected void setCount(int count) {
    	this.count = count;
    }
    
    protected int getPrevCount() {
    	return prevCount;
    }
    
    /**
     * Only the upper bound is applied here, so a negative value is kept.
     */
    protected void setPrevCount(int prevCount) {
    	this.prevCount = prevCount;
    	if(this.prevCount > this.count) {
    		this.prevCount = this.count;
    	}
    }
    
    @Override
    public void setConditionProps(JSONObject props) {
    	super.setConditionProps(props);
    	
    	// A missing or malformed text or count key leaves the current value unchanged.
    	try {
    		if(props.has("text")) {
    			this.text = props.getString("text");
    		}
        }catch(JSONException ex) { }
    	
    	try {
    		if(props.has("count")) {
    			this.count = props.getInt("count");
    		}
		} catch(JSONException ex) { }
    }

    @Override
    public void setProps(JSONObject props) {
    	super.setProps(props);

    	// props must be non-null. The saved count is loaded without being capped at the target.
    	try {
    		if(props.has("count")) {
    			this.prevCount = props.getInt("count");
    		}
        }catch(JSONException ex) { }
    }
    
    @Override
    public JSONObject getProps() {
    	// Writes the current count into the stored props object itself before returning it, so
    	// every caller reads the latest count.
    	JSONObject props = super.getProps();
    	
    	try {
	        props.put("count",this.prevCount);
        }catch(JSONException ex) { }
    	
    	return(props);
    }

	@Override
	public boolean isComplete(PlayerCharacter pc) {
		// Uses >=, so a target of 0 counts as done.
		if(getPrevCount() >= getCount()) {
			return(true);
	    }
		
	    return(false);
    }
	
	@Override
	public String getProgressText(PlayerCharacter pc) {
		// For example, text "Collect {/}" with 2 of 5 gives "Collect 2/5".
		return(
    		this.text.replace(
    			"{/}",
    			String.valueOf(
    				this.getPrevCount()
    			) + "/" + String.valueOf(
    				this.getCount()
    			)
    		)
    	);
	}
	
	@Override
	public TextVariable[] getProgressTextVariables() {
		// Lists the token getProgressText replaces, with a description.
		return(
			new TextVariable[] {
					new TextVariable("{/}","Replaced by the current progress / total count.")
			}			
		);
	}

}
