package net.elvolin.state.sprite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;
import net.elvolin.math.Dimension;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timing, offsets and frame positions for one animation of a sprite.
 */
public class FrameSet implements JSONObjectSerializable,ToBinary {
	/**
	 * The alpha of this sprite frame set.
	 */
	private double alpha;
	
	/**
	 * The duration of this sprite frame set.
	 */
	private long duration;
	
	/**
	 * The FPS of the sprite frame set.
	 */
	private int fps;
	
	/**
	 * The hit box of the frame set.
	 */
	private Rect hitBox;
	
	/**
	 * The base offset of the sprite in each frame.
	 */
	private Point baseOffset;
	
	/**
	 * The base offset of the label above the sprite in each frame.
	 */
	private Point labelOffset;
	
	/**
	 * The offset of effects for the sprite in each frame.
	 */
	private Point effectsOffset;
	
	/**
	 * The frame region.
	 */
	private Dimension frameRegion;
	
	/**
	 * The list of frames.
	 */
	private List frames;
	
	/**
	 * Constructs a FrameSet based on JSON data.
	 * 
	 * @param json The JSON data.
	 */
	public FrameSet(JSONObject json) {
		// Missing required keys such as "fps" or "frames" leave the frame set partly filled, with
		// no error raised.
		try {
			this.fromJSONObject(json);
		} catch(JSONException e) {
			
		}
	}
	
	/**
	 * @return the alpha
	 */
	public double getAlpha() {
		return alpha;
	}

	/**
	 * @return the duration
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * @return the fps
	 */
	public int getFps() {
		return fps;
	}

	/**
	 * @return the hitBox
	 */
	public Rect getHitBox() {
		return hitBox;
	}

	/**
	 * @return the baseOffset
	 */
	public Point getBaseOffset() {
		return baseOffset;
	}
	
	/**
	 * @return the labelOffset
	 */
	public Point getLabelOffset() {
		return labelOffset;
	}
	
	public Point getEffectsOffset() {
		return effectsOffset;
	}

	/**
	 * @return the frameRegion
	 */
	public Dimension getFrameRegion() {
		return frameRegion;
	}

	/**
	 * @return the frames
	 */
	public List getFrames() {
		return frames;
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		this.frames = new ArrayList();
		
		// fps, baseOffset, frameRegion and frames are required; the rest fall back to defaults.
		this.fps        = json.getInt("fps");
		this.baseOffset = new Point(json.getJSONObject("baseOffset"));
		this.frameRegion  = new Dimension(json.getJSONObject("frameRegion"));
		
		for(int i=0;i<json.getJSONArray("frames").length();i++) {
			this.frames.add(new Point(json.getJSONArray("frames").getJSONObject(i)));
		}
		
		if(json.has("alpha")) {
			this.alpha = json.getDouble("alpha");
		} else {
			this.alpha = 1.0D;
		}
		
		if(json.has("duration")) {
			this.duration = json.getLong("duration");
		} else {
			this.duration = 0L;
		}
		
		// hitBox and labelOffset stay null when absent; effectsOffset instead defaults to 0,0.
		if (json.has("hitBox")) {
			this.hitBox = new Rect(json.getJSONObject("hitBox"));
		}
		
		if(json.has("labelOffset")) {
			this.labelOffset = new Point(json.getJSONObject("labelOffset"));
		}
		
		if(json.has("effectsOffset")) {
			this.effectsOffset = new Point(json.getJSONObject("effectsOffset"));
		} else {
			this.effectsOffset = new Point(0,0);
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		JSONArray  jsonFrames = new JSONArray();
		
		json.put("fps",this.fps);
		json.put("baseOffset",this.baseOffset.toJSONObject());
		json.put("frameRegion",this.frameRegion.toJSONObject());
		json.put("frames",jsonFrames);
		
		for(Point p : (List<Point>)this.frames) {
			jsonFrames.put(p.toJSONObject());
		}
		
		// alpha and duration are written only when they differ from the defaults fromJSONObject
		// restores, so a round trip keeps their values.
		if(this.alpha < 1.0) {
			json.put("alpha",this.alpha);
		}
		
		if(this.duration > 0) {
			json.put("duration",this.duration);
		}
		
		if (this.hitBox != null) {
			json.put("hitBox", this.hitBox.toJSONObject());
		}
		
		if(this.labelOffset != null) {
			json.put("labelOffset",labelOffset.toJSONObject());
		}
		
		if(this.effectsOffset != null) {
			json.put("effectsOffset",effectsOffset.toJSONObject());
		}
		
		return json;
	}

	@Override
	public byte[] toBytes() {
		ObjectToByteArray otba = new ObjectToByteArray();
		try {
			// Binary layout order: fps, alpha, duration as a double, then the hit box, offsets,
			// frame region, count and frames; readers must match it.
			otba.write(fps);
			otba.writeDouble(alpha);
			otba.writeDouble(duration);
			// A missing hit box or label offset is written empty, as a missing effectsOffset reads.
			otba.write((hitBox != null ? hitBox : new Rect()).toBytes());
			otba.write(baseOffset.toBytes());
			otba.write((labelOffset != null ? labelOffset : new Point(0,0)).toBytes());
			otba.write(effectsOffset.toBytes());
			otba.write(frameRegion.toBytes());
			otba.write(frames.size());
			
			for(Point p : (List<Point>)frames) {
				otba.write(p.toBytes());
			}
		} catch(IOException e) {
			
		} finally {
			try {otba.close();}catch(Exception e) {}
		}
		
		return otba.toBytes();
	}
}
