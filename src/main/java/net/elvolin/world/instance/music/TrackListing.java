/*
 * Holds music track names and a random interval definition, and on each update counts elapsed time
 * until the interval runs out, then queues a play-music command for a random track in the given
 * instance. Only a positive interval advances the timer. Both fields round-trip through JSON under
 * the "tracks" and "interval" keys.
 */
package net.elvolin.world.instance.music;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.State;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackListing implements JSONObjectSerializable {
	private List tracks;
	
	private long currentInterval;
	private long elapsed;
	
	private JSONObject interval;
	
	public TrackListing() {
		try {
			this.tracks=new ArrayList();
			this.interval=new JSONObject();
			this.interval.put("exact",0);
		} catch (Exception e) {
		}
	}
	
	public TrackListing(JSONObject trackListing) {
		try {
			this.fromJSONObject(trackListing);
		} catch (Exception e) {
		}
	}
	
	public void update(long delta,Instance instance) {
		if(this.tracks.size()>0) {
			// Zero marks the timer as unarmed, so a fresh interval is drawn from the definition
			// after each play.
			if(this.currentInterval==0L) {
				try {
					this.currentInterval=FastMath.valueFromRandomDefinition(this.interval);
				} catch (JSONException e) {
				}
			}
			
			if(this.currentInterval>0) {
				this.elapsed+=delta;
				
				if(this.elapsed>=this.currentInterval) {
					// Resetting both counters before queuing means a failed command still starts a
					// new interval.
					this.currentInterval=0L;
					this.elapsed=0L;
					
					try {
						CommandProperties properties;
						(properties=new CommandProperties()).setString("track",(String)FastMath.randomItemFrom(this.tracks));
						properties.setInstance("instance",instance);
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.MUSIC",properties);
					} catch (CommandNotSupportedException e) {
					} catch (IsNotServerInvokedCommand e) {
					}
				}
			}
		}
	}
	
	@Override public void fromJSONObject(JSONObject jsonObject) {
		this.tracks=new ArrayList();
		
		this.interval=jsonObject.getJSONObject("interval");
		
		for(int i=0;i<jsonObject.getJSONArray("tracks").length();i++) {
			this.tracks.add(jsonObject.getJSONArray("tracks").getString(i));
		}
	}

	@Override public JSONObject toJSONObject() {
		JSONObject ret=new JSONObject();
		
		ret.put("tracks",new JSONArray());
		
		ret.put("interval",this.interval);
		
		for(Object track:this.tracks) {
			ret.getJSONArray("tracks").put(track);
		}
		
		return ret;
	}
	
}
