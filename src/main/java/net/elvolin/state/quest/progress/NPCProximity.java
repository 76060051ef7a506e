/*
 * inProximity is called with each nearby NPC, and successful encounters are added to the stored
 * previous count, which getCurrentNPCCount returns as the live count. setProps restores that count
 * from the saved "count" key.
 */
package net.elvolin.state.quest.progress;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.behavior.core.INPCProximityAware;
import net.elvolin.state.quest.QuestProgress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quest progress that counts NPCs of the specified types encountered in
 * proximity to the player. Each encounter succeeds with the configured chance;
 * on failure an optional text is shown and the same NPC is not retried until
 * the retry interval has passed.
 */
public class NPCProximity extends CountableNPCBasedProgress implements INPCProximityAware {
	/**
	 * A chance of 1 skips the random draw entirely; retryInterval is compared against
	 * System.currentTimeMillis differences, so it is in milliseconds.
	 */
	private double chance=1;
	private long retryInterval=2000;
	private String failText=null;

	private long lastFailTime=0;
	private NonPlayerCharacter lastNpc=null;

	@Override
	public void destruct(QuestProgress progress) {
	}

	@Override
	public void setConditionProps(JSONObject conditionProps) {
		super.setConditionProps(conditionProps);

		try {
			if(conditionProps.has("chance")) {
				setChance(conditionProps.getDouble("chance"));
			}
		} catch (JSONException e) {}

		try {
			if(conditionProps.has("failText")) {
				setFailText(conditionProps.getString("failText"));
			}
		} catch (JSONException e) {}

		try {
			if(conditionProps.has("retryInterval")) {
				setRetryInterval(conditionProps.getLong("retryInterval"));
			}
		} catch (JSONException e) {}
	}
	
	@Override
	public void setProps(JSONObject props) {
		super.setProps(props);

		try {
			if(props.has("count")) {
				setPrevCount(props.getInt("count"));
			}
		} catch (JSONException e) {}
	}
	
	public void setChance(double chance) {
		this.chance=chance;
	}

	public void setFailText(String failText) {
		this.failText=failText;
	}

	public void setRetryInterval(long retryInterval) {
		this.retryInterval=retryInterval;
	}

	@Override
	public void inProximity(NonPlayerCharacter npc) {
		// Only counts while the stored count differs from the target and the NPC's definition is
		// listed.
		if(getPrevCount()!=getCount() && getNPCIds().contains(npc.getNpcDef())){
			// While the last failed NPC is inside its retry window it is skipped. The first call
			// after more than retryInterval has passed only clears lastFailTime, and the roll
			// happens on the next call. A failure is only recorded when failText is set, so
			// without it the same NPC can be rolled again on the very next call.
			if(lastFailTime!=0 && lastNpc==npc) {
				if(System.currentTimeMillis()-lastFailTime>retryInterval) {
					lastFailTime=0;
				}
			}
			else if(chance==1 || WorldGenerator.getRandom().nextDouble()<=chance) {
				incrementPrevCountBy(1);

				updateProgress();
			}
			else if(failText!=null) {
				lastFailTime=System.currentTimeMillis();
				lastNpc=npc;

				try {
					Command.logToClient(failText.replace("{npcName}", npc.getName()), "#F00", "quest",getProgress().getQuester());
				} catch (IOException e) {}
			}
		}
	}
	
	@Override
	protected int getCurrentNPCCount(PlayerCharacter quester) {
		return getPrevCount();
	}
}
