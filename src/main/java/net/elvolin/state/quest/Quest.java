/*
 * Holds a quest's texts and flags, plus the objects that start it, finish it and govern it. It is
 * loaded from JSON and written back to JSON or to a binary stream. The trigger, resolver,
 * completion conditions and abandon conditions are built by reflection from the class name in each
 * entry's "type". Requirement conditions stay as raw JSON objects keyed by their id.
 * fromJSONObject creates the four collections, so it must run before any list or add method, and
 * the constructor calls it. toJSONObject mirrors the fields fromJSONObject reads, and toBytes
 * writes them in a fixed order that a reader must follow.
 */
package net.elvolin.state.quest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.quest.condition.abandon.IAbandonCondition;
import net.elvolin.state.quest.condition.completion.ICompletionCondition;
import net.elvolin.state.quest.resolver.IResolver;
import net.elvolin.state.quest.trigger.ITrigger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Quest implements JSONObjectSerializable, ToBinary {
	private Logger logger = LoggerFactory.getLogger(Quest.class);
	
	private String id;
	private String iconId;
	private String name;
	private String summary;
	private String detail;
	private String acceptance;
	private String success;
	private boolean repeatable;
	private String storyArc;
	
	/**
	 * Built from the JSON "trigger" entry by reflection; stays null on a new quest if that fails.
	 */
	private ITrigger trigger;
	private IResolver resolver;
	/**
	 * Ids of the quests that are prerequisites, kept as plain strings.
	 */
	private List prerequisites;
	/**
	 * Maps a requirement id to the raw JSON of that condition (id, type, props and possibly
	 * pointsOfInterest). It is a HashMap, so the load order is not kept.
	 */
	private Map requirementConditions;
	private List completionConditions;
	private List abandonConditions;

	/**
	 * A JSONException in fromJSONObject is passed on to the caller, so no partly loaded quest
	 * is returned.
	 */
	public Quest(JSONObject json) {
		fromJSONObject(json);
	}

	/**
	 * Returns the stored list itself, so changes made through it change this quest.
	 */
	public final List listPrerequisites() {
		return prerequisites;
	}

	public void addPrerequisite(String questId) {
		this.prerequisites.add(questId);
	}
	
	public void removePrerequisite(String questId) {
		this.prerequisites.remove(questId);
	}
	
	/**
	 * Returns null when the stored condition has no "type", because the JSONException from
	 * getString is caught.
	 */
	public final String getRequirementConditionType(String id) {
		try {
			return ((JSONObject)this.requirementConditions.get(id)).getString("type");
		} catch (JSONException e) {}
		
		return null;
	}
	
	/**
	 * Returns null when the stored condition has no "props" object.
	 */
	public final JSONObject getRequirementConditionProps(String id) {
		try {
			return ((JSONObject)this.requirementConditions.get(id)).getJSONObject("props");
		} catch (JSONException e) {}
		
		return null;
	}
	
	/**
	 * Returns null when the stored condition has no "pointsOfInterest" array.
	 */
	public final JSONArray getRequirementConditionPointsOfInterest(String id) {
		try {
			return ((JSONObject)this.requirementConditions.get(id)).getJSONArray("pointsOfInterest");
		} catch (JSONException e) {}
		
		return null;
	}

	/**
	 * The key set is a view of the map, so removing an id from it removes that condition.
	 */
	public final Collection listRequirementConditions() {
		return this.requirementConditions.keySet();
	}
	
	/**
	 * Stores {id, type, props} under id and replaces any condition with the same id. Such an entry
	 * has no pointsOfInterest, so getRequirementConditionPointsOfInterest returns null for it.
	 */
	public void addRequirementCondition(String id, String type, JSONObject props) {
		JSONObject cond = new JSONObject();
		
		try {
			cond.put("id", id);
			cond.put("type", type);
			cond.put("props", props);
		} catch (JSONException e) {
		}
		
		this.requirementConditions.put(id, cond);
	}
	
	public void removeRequirementCondition(String id) {
		this.requirementConditions.remove(id);
	}

	public final List listCompletionConditions() {
		return completionConditions;
	}

	public void addCompletionCondition(ICompletionCondition cond) {
		this.completionConditions.add(cond);
	}
	
	public void removeCompletionCondition(ICompletionCondition cond) {
		this.completionConditions.remove(cond);
	}

	public final List listAbandonConditions() {
		return abandonConditions;
	}

	public void addAbandonCondition(IAbandonCondition cond) {
		this.abandonConditions.add(cond);
	}
	
	public void removeAbandonCondition(IAbandonCondition cond) {
		this.abandonConditions.remove(cond);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the iconId
	 */
	public String getIconId() {
		return iconId;
	}

	/**
	 * @param iconId the iconId to set
	 */
	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * @param summary the summary to set
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @return the acceptance
	 */
	public String getAcceptance() {
		return acceptance;
	}

	/**
	 * @param acceptance the acceptance to set
	 */
	public void setAcceptance(String acceptance) {
		this.acceptance = acceptance;
	}

	/**
	 * @return the detail
	 */
	public String getDetail() {
		return detail;
	}

	/**
	 * @param detail the detail to set
	 */
	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * @return the success
	 */
	public String getSuccess() {
		return success;
	}

	/**
	 * @param success the success to set
	 */
	public void setSuccess(String success) {
		this.success = success;
	}

	/**
	 * @return the storyArc
	 */
	public String getStoryArc() {
		return storyArc;
	}

	/**
	 * @param storyArc the storyArc to set
	 */
	public void setStoryArc(String storyArc) {
		this.storyArc = storyArc;
	}

	/**
	 * @return the repeatable
	 */
	public boolean isRepeatable() {
		return repeatable;
	}

	/**
	 * @param repeatable the repeatable to set
	 */
	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	/**
	 * @return the trigger
	 */
	public ITrigger getTrigger() {
		return trigger;
	}

	/**
	 * @param trigger the trigger to set
	 */
	public void setTrigger(ITrigger trigger) {
		this.trigger = trigger;
	}

	/**
	 * @return the resolver
	 */
	public IResolver getResolver() {
		return resolver;
	}

	/**
	 * @param resolver the resolver to set
	 */
	public void setResolver(IResolver resolver) {
		this.resolver = resolver;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		// All four arrays are read before any field is set, so JSON missing one of them throws
		// here and leaves this object unchanged.
		JSONArray prereqKeys = json.getJSONArray("prerequisites");
		JSONArray reqKeys = json.getJSONArray("requirements");
		JSONArray completeKeys = json.getJSONArray("completion");
		JSONArray abandonKeys = json.getJSONArray("abandon");
		
		// New collections are made on each call, so a second call replaces the earlier content
		// instead of merging with it.
		this.prerequisites = new ArrayList();
		this.requirementConditions = new HashMap();
		this.completionConditions = new ArrayList();
		this.abandonConditions = new ArrayList();
		
		// These keys are required: a missing one throws JSONException out of the method. The id
		// must be set here before the condition loops below, which copy it into each condition.
		setId(json.getString("questId"));
		setIconId(json.getString("iconId"));
		setName(json.getString("name"));
		setSummary(json.getString("summary"));
		setAcceptance(json.getString("acceptance"));
		setDetail(json.getString("detail"));
		setSuccess(json.getString("success"));
		setRepeatable(json.getBoolean("repeatable"));
		// storyArc is optional and stays null when absent; toJSONObject then omits it, and toBytes
		// writes a false flag.
		if(json.has("storyArc")) {
			setStoryArc(json.getString("storyArc"));
		}
		
		try {
			// The "type" value is a fully qualified class name, loaded through this class's loader
			// and built with its no-argument constructor. A failure is logged and does not stop
			// the load: the trigger stays null on a new quest, or is set but incomplete if a later
			// step throws.
			setTrigger((ITrigger)Quest.class.getClassLoader().loadClass(json.getJSONObject("trigger").getString("type")).newInstance());
			getTrigger().setReferenceId(json.getJSONObject("trigger").getString("referenceId"));
			getTrigger().setProps(json.getJSONObject("trigger").getJSONObject("props"));
		} catch (Exception e) {
			this.logger.error("Error instantiating trigger for quest with id: '{}'.",getId(),e);
		}

		try {
			// The resolver is built by the same reflective steps as the trigger, with the same
			// handling of failures.
			setResolver((IResolver)Quest.class.getClassLoader().loadClass(json.getJSONObject("resolver").getString("type")).newInstance());
			getResolver().setReferenceId(json.getJSONObject("resolver").getString("referenceId"));
			getResolver().setProps(json.getJSONObject("resolver").getJSONObject("props"));
		} catch (Exception e) {
			this.logger.error("Error instantiating resolver for quest with id: '{}'.",getId(),e);
		}
		
		for(int i=0;i<prereqKeys.length();i++) {
			//dealing only with IDs at this point
			this.prerequisites.add(prereqKeys.getString(i));
		}
		
		// Each requirement is kept as its whole JSON entry. getJSONObject runs outside the try, so
		// a non-object entry throws out of the method.
		for(int i=0;i<reqKeys.length();i++) {
			JSONObject req = reqKeys.getJSONObject(i);
			
			try {
				this.requirementConditions.put(req.getString("id"), req);
			} catch (Exception e) {
				this.logger.error("Error loading requirement condition '{}' for quest with id: '{}'.",new String[]{req.optString("type"),getId()},e);
			} 
		}

		for(int i=0;i<completeKeys.length();i++) {
			JSONObject cond = completeKeys.getJSONObject(i);
			
			try {
				// The condition is added to the list before setProps and setQuestId. If its props
				// cannot be read, it stays in the list without them.
				ICompletionCondition completionCondition = (ICompletionCondition)Quest.class.getClassLoader().loadClass(cond.getString("type")).newInstance();
				this.completionConditions.add(completionCondition);
				completionCondition.setProps(cond.getJSONObject("props"));
				completionCondition.setQuestId(this.id);
			} catch (Exception e) {
				this.logger.error("Error instantiating requirement condition '{}' for quest with id: '{}'.",new String[]{cond.optString("type"),getId()},e);
			}
		}

		for(int i=0;i<abandonKeys.length();i++) {
			JSONObject abandon = abandonKeys.getJSONObject(i);
			
			try {
				// Abandon conditions follow the same steps as completion conditions.
				IAbandonCondition abandonCondition = (IAbandonCondition)Quest.class.getClassLoader().loadClass(abandon.getString("type")).newInstance();
				this.abandonConditions.add(abandonCondition);
				abandonCondition.setProps(abandon.getJSONObject("props"));
				abandonCondition.setQuestId(this.id);
			} catch (Exception e) {
				this.logger.error("Error instantiating requirement condition '{}' for quest with id: '{}'.",new String[]{abandon.optString("type"),getId()},e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		JSONObject trigger = new JSONObject();
		JSONObject resolver = new JSONObject();
		
		JSONArray prerequisites = new JSONArray();
		JSONArray requirements = new JSONArray();
		JSONArray completion = new JSONArray();
		JSONArray abandon = new JSONArray();
		
		// The empty containers are attached first and filled below; org.json keeps the references,
		// so the later puts show up in the result.
		json.put("trigger", trigger);
		json.put("resolver", resolver);
		
		json.put("prerequisites", prerequisites);
		json.put("requirements", requirements);
		json.put("completion", completion);
		json.put("abandon", abandon);
		
		json.put("questId", getId());
		json.put("iconId", getIconId());
		json.put("name", getName());
		json.put("summary", getSummary());
		json.put("acceptance", getAcceptance());
		json.put("detail", getDetail());
		json.put("success", getSuccess());
		// With org.json, putting a null value removes the key, so a missing story arc is left out;
		// this matches the has check in fromJSONObject.
		json.put("storyArc", getStoryArc());
		json.put("repeatable", isRepeatable());
		
		// A trigger or resolver that failed to load is written empty.
		if(this.trigger != null) {
			// getCanonicalName gives the dotted class name that fromJSONObject passes to
			// loadClass.
			trigger.put("type", this.trigger.getClass().getCanonicalName());
			trigger.put("referenceId", this.trigger.getReferenceId());
			trigger.put("props", this.trigger.getProps());
		}
		
		if(this.resolver != null) {
			resolver.put("type", this.resolver.getClass().getCanonicalName());
			resolver.put("referenceId", this.resolver.getReferenceId());
			resolver.put("props", this.resolver.getProps());
		}
		
		for(String prereq:(List<String>)this.prerequisites) {
			prerequisites.put(prereq);
		}
		
		// Requirements are written in the HashMap's iteration order, not the order they were
		// loaded in.
		for(JSONObject req:(Collection<JSONObject>)this.requirementConditions.values()) {
			requirements.put(req);
		}
		
		for(ICompletionCondition comp:(List<ICompletionCondition>)this.completionConditions) {
			JSONObject compJson = new JSONObject();
			
			// Completion and abandon entries carry only type and props; on load, the quest id is
			// restored from questId.
			compJson.put("type", comp.getClass().getCanonicalName());
			compJson.put("props", comp.getProps());
			completion.put(compJson);
		}
		
		for(IAbandonCondition abandoN:(List<IAbandonCondition>)this.abandonConditions) {
			JSONObject abandonJson = new JSONObject();
			
			abandonJson.put("type", abandoN.getClass().getCanonicalName());
			abandonJson.put("props", abandoN.getProps());
			abandon.put(abandonJson);
		}
		
		return json;
	}
	
	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        EnhancedDataOutputStream eos = new EnhancedDataOutputStream(bos);
        
        try {
        	eos.writeUTF(getId());
        	eos.writeUTF(getIconId());
        	eos.writeUTF(getName());
        	eos.writeUTF(getSummary());
        	eos.writeUTF(getDetail());
        	eos.writeUTF(getSuccess());
        	eos.writeUTF(getAcceptance());
        	
        	// A boolean flag comes before the optional story arc so a reader knows whether a
        	// string follows.
        	eos.writeBoolean(getStoryArc()!=null);
        	
        	if(getStoryArc()!=null) {
        		eos.writeUTF(getStoryArc());
        	}
        	
        	eos.writeBoolean(this.repeatable);

        	// A trigger or resolver that failed to load is written empty, as in toJSONObject.
        	eos.writeUTF(this.trigger != null ? this.trigger.getClass().getCanonicalName() : "");
        	eos.writeUTF(this.trigger != null ? this.trigger.getReferenceId() : "");
        	// Props are written as their JSON text. A missing trigger or resolver writes "{}", so
        	// the reader still gets parseable props.
        	eos.writeUTF(this.trigger != null ? this.trigger.getProps().toString() : "{}");
        	
        	eos.writeUTF(this.resolver != null ? this.resolver.getClass().getCanonicalName() : "");
        	eos.writeUTF(this.resolver != null ? this.resolver.getReferenceId() : "");
        	eos.writeUTF(this.resolver != null ? this.resolver.getProps().toString() : "{}");
        	
        	// Each collection is preceded by its size, written with write(int), which per the
        	// OutputStream contract writes one byte. For example, 3 prerequisites give the byte 3
        	// followed by three UTF strings.
        	eos.write(this.prerequisites.size());
            for(String prereq:(List<String>)this.prerequisites) {
            	eos.writeUTF(prereq);
            }
            
            // Each requirement is written as the full JSON text of its entry.
            eos.write(this.requirementConditions.size());
            for(JSONObject req:(Collection<JSONObject>)this.requirementConditions.values()) {
            	eos.writeUTF(req.toString());
            }
            
            eos.write(this.completionConditions.size());
            for(ICompletionCondition comp:(List<ICompletionCondition>)this.completionConditions) {
            	// Each condition is written as a class-name string followed by its props JSON
            	// text.
            	eos.writeUTF(comp.getClass().getCanonicalName());
            	eos.writeUTF(comp.getProps().toString());
            }
            
            eos.write(this.abandonConditions.size());
            for(IAbandonCondition abandoN:(List<IAbandonCondition>)this.abandonConditions) {
            	eos.writeUTF(abandoN.getClass().getCanonicalName());
            	eos.writeUTF(abandoN.getProps().toString());
            }
        	
        } catch (Exception e) {
        } finally {
        	// Exceptions while writing or closing are ignored, and the buffer's contents are
        	// returned in either case.
        	try {
				eos.close();
			} catch (Exception e) {}
        }
        
        return bos.toByteArray();
	}
}
