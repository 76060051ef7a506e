/*
 * Holds one deity's text fields and four name patterns, read from and written back to a JSON
 * object with the same eight keys. The preParse methods fill the pattern for a given role by
 * replacing the placeholders {DEITY_NAME}, {DEITY_ACOLYTE} and {NAME}.
 */
package net.elvolin.state.deity;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Deity implements JSONObjectSerializable {
	private String     name;
	private String     description;
	private String     acolyte;
	private String     sect;
	private String     fatherNamePattern;
	private String     elderNamePattern;
	private String     monkNamePattern;
	private String     acolyteNamePattern;

	/**
	 * fromJSONObject reads the keys in a fixed order and stops at the first missing one; the
	 * exception is swallowed here, so fields from that key onward stay null.
	 */
	public Deity(JSONObject deityJSON) {
		try {
			this.fromJSONObject(deityJSON);
		} catch (JSONException e) {

		}
	}

	public String getAcolyte() {
		return acolyte;
	}

	public void setAcolyte(String acolyte) {
		this.acolyte = acolyte;
	}

	public String getSect() {
		return sect;
	}

	public void setSect(String sect) {
		this.sect = sect;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFatherNamePattern() {
		return fatherNamePattern;
	}

	public void setFatherNamePattern(String fatherNamePattern) {
		this.fatherNamePattern = fatherNamePattern;
	}

	public String getElderNamePattern() {
		return elderNamePattern;
	}

	public void setElderNamePattern(String elderNamePattern) {
		this.elderNamePattern = elderNamePattern;
	}

	public String getMonkNamePattern() {
		return monkNamePattern;
	}

	public void setMonkNamePattern(String monkNamePattern) {
		this.monkNamePattern = monkNamePattern;
	}

	public String getAcolyteNamePattern() {
		return acolyteNamePattern;
	}

	public void setAcolyteNamePattern(String acolyteNamePattern) {
		this.acolyteNamePattern = acolyteNamePattern;
	}

	/**
	 * Each preParse method picks its role's pattern and passes it to expandPattern; a null pattern
	 * for that role makes the call throw.
	 */
	public String preParseFather(String fatherName) {
		return this.expandPattern(this.getFatherNamePattern(),fatherName);
	}
	public String preParseElder(String elderName) {
		return this.expandPattern(this.getElderNamePattern(),elderName);
	}
	public String preParseMonk(String monkName) {
		return this.expandPattern(this.getMonkNamePattern(),monkName);
	}
	public String preParseAcolyte(String acolyteName) {
		return this.expandPattern(this.getAcolyteNamePattern(),acolyteName);
	}

	/**
	 * Replaces every occurrence of each placeholder in turn: with name "Sol", acolyte "Priest" and
	 * pattern "{NAME}, {DEITY_ACOLYTE} of {DEITY_NAME}", the name "Aric" yields "Aric, Priest of
	 * Sol". Because {NAME} is replaced last, a {NAME} inside the deity's own name or acolyte is
	 * expanded too.
	 */
	private String expandPattern(String pattern, String name) {
		return pattern.replace("{DEITY_NAME}",this.getName()).replace("{DEITY_ACOLYTE}",this.getAcolyte()).replace("{NAME}",name);
	}

	/**
	 * Every key is required; getString throws on a missing key, and setters already called keep
	 * their values.
	 */
	@Override
	public void fromJSONObject(JSONObject deityJSON) {
		this.setName(deityJSON.getString("name"));
		this.setDescription(deityJSON.getString("description"));
		this.setAcolyte(deityJSON.getString("acolyte"));
		this.setSect(deityJSON.getString("sect"));
		this.setFatherNamePattern(deityJSON.getString("fatherNamePattern"));
		this.setElderNamePattern(deityJSON.getString("elderNamePattern"));
		this.setMonkNamePattern(deityJSON.getString("monkNamePattern"));
		this.setAcolyteNamePattern(deityJSON.getString("acolyteNamePattern"));
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject deityJSON = new JSONObject();

		deityJSON.put("name",this.getName());
		deityJSON.put("description",this.getDescription());
		deityJSON.put("acolyte",this.getAcolyte());
		deityJSON.put("sect",this.getSect());
		deityJSON.put("fatherNamePattern",this.getFatherNamePattern());
		deityJSON.put("elderNamePattern",this.getElderNamePattern());
		deityJSON.put("monkNamePattern",this.getMonkNamePattern());
		deityJSON.put("acolyteNamePattern",this.getAcolyteNamePattern());

		return deityJSON;
	}

}
