/*
 * Shared base for progress conditions, holding the id, the condition and saved properties, the
 * owning QuestProgress and a list of points of interest. init must run before getPointOfInterestId
 * or updateProgress, since both go through the stored QuestProgress.
 */
package net.elvolin.state.quest.progress;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.state.quest.QuestProgress;
import net.elvolin.state.quest.pointOfInterest.PointOfInterest;

import org.json.JSONObject;

public abstract class BaseProgress implements Comparable, IProgress {
	private String id;
	
	private JSONObject conditionProps;
	private JSONObject props;
	
	private QuestProgress progress;
	
	private List pointsOfInterest = new ArrayList();
	
	@Override
	public void init(QuestProgress progress) {
		this.progress = progress;
	}
	
	@Override
	public int compareTo(Object obj) {
		// Orders by hash code only, so two distinct objects with equal hashes compare as equal.
		return(new Integer(this.hashCode()).compareTo(new Integer(obj.hashCode())));
	}
	
	@Override
    public String getPointOfInterestId(String stepExt) {
	    // For example, quest Q1, progress id p0 and step npc give Q1_p0_npc.
	    return(
	    	this.progress.getQuestId() + 
	    	"_" + 
	    	this.getId() + 
	    	"_" +
	    	stepExt
	    );
    }

	protected void updateProgress() {
		// Reports this condition's id to the owning QuestProgress.
		getProgress().updateProgress(getId());
	}

	protected QuestProgress getProgress() {
		return progress;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setConditionProps(JSONObject conditionProps) {
		this.conditionProps = conditionProps;
	}

	@Override
	public JSONObject getConditionProps() {
		return conditionProps;
	}

	@Override
	public void setProps(JSONObject props) {
		this.props = props;
	}

	@Override
	public JSONObject getProps() {
		return props;
	}
	
	@Override
	public boolean hasPointsOfInterest() {
		if(this.pointsOfInterest.size() > 0) {
			return(true);
		}
		
		return(false);
	}
	
	@Override
    public List listPointsOfInterest() {
		// Returns the live list, so changes made by callers are kept.
		return(this.pointsOfInterest);
	}
	
	@Override
    public void addPointOfInterest(PointOfInterest poi) {
		this.pointsOfInterest.add(poi);
	}
}
