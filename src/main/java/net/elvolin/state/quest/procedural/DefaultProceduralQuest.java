/*
 * Concrete ProceduralQuest that uses the inherited behaviour without changes.
 */
package net.elvolin.state.quest.procedural;

import org.json.JSONObject;

public class DefaultProceduralQuest extends ProceduralQuest
{

	public DefaultProceduralQuest(JSONObject data)
	{
		super(data);
	}
}
