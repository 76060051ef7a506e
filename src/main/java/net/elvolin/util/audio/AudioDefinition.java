package net.elvolin.util.audio;

import java.io.ByteArrayOutputStream;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.math.Point;
import net.elvolin.util.FastMath;

import org.json.JSONObject;

/**
 * Representation of the necessary elements to define an audio source located in a space
 *
 */
public class AudioDefinition implements JSONObjectSerializable, ToBinary {
	/**
	 * Modes are bytes so each fits the single byte toBytes writes. NONE (-1) makes
	 * getAttenuatedVolume return the plain volume and ignore distance.
	 */
	public static final byte FALLOFF_PROGRESSION_MODE_NONE = -1;
	public static final byte FALLOFF_PROGRESSION_MODE_ABRUPT = 0;
	public static final byte FALLOFF_PROGRESSION_MODE_LINEAR = 1;
	public static final byte FALLOFF_PROGRESSION_MODE_EXPONENTIAL = 2;
	public static final byte FALLOFF_PROGRESSION_MODE_CUBIC = 3;
	
	private String				audio;
	private double				volume;
	private short				falloffRadius;
	private byte				falloffProgression;
	
	/**
	 * @param audio          The audio representation this definition embodies
	 */
	public AudioDefinition(String audio) {
		// A volume of 1 is the unscaled amplitude. It is also the value toJSONObject leaves out.
		this(audio, 1);
	}
	
	/**
	 * @param audio          The audio representation this definition embodies
	 * @param volume         The multiplier for amplitude of the sound
	 */
	public AudioDefinition(String audio, double volume) {
		// Radius 0 with mode NONE gives a sound whose level never depends on distance.
		this(audio, volume, (short)0, FALLOFF_PROGRESSION_MODE_NONE);
	}
	
	/**
	 * @param audio               The audio representation this definition embodies
	 * @param volume              The multiplier for amplitude of the sound
	 * @param falloffRadius       In the case of an output, defines the number of tiles this output is 
	 *                            volumic. 0 means it's not.
	 * @param falloffProgression  The mode in which the gain loss will behave after the {@code AudioDefinition}'s {@link #getFalloffRadius() falloff-radius}
	 */
	public AudioDefinition(String audio, double volume, short falloffRadius, byte falloffProgression) {		
		this.setAudio(audio);
		this.setVolume(volume);
		this.setFalloffRadius(falloffRadius);
		this.setFalloffProgression(falloffProgression);
	}
	
	/**
	 * @param object  A JSON representation of an AudioDefinition
	 */
	public AudioDefinition(JSONObject object) {
		// Any exception is swallowed. Bad input leaves audio null and the numbers zero, so
		// toJSONObject and toBytes both return null.
		try {
			this.fromJSONObject(object);
		} catch(Exception jsone) {
			// malformed input leaves the definition unset
		}
	}

	/**
	 * @return the name of the sound file backing this instance
	 */
	public String getAudio() {
		return audio;
	}

	/**
	 * Sets the name of the sound file to back this instance
	 * 
	 * @param audio name of the sound file
	 */
	public void setAudio(String audio) {
		this.audio = audio;
	}

	/**
	 * @return the amplitude modifier on the sound itself
	 *              
	 */
	public double getVolume() {
		return volume;
	}

	/**
	 * @param volume A multiplier for the amplitude of this sound
	 */
	public void setVolume(double volume) {
		this.volume = volume;
	}

	/**
	 * @return number of tiles this output is volumic to
	 */
	public short getFalloffRadius() {
		return falloffRadius;
	}

	/**
	 * @param falloffRadius  Sets the number of tiles for which this inputs sound has volume
	 */
	public void setFalloffRadius(short falloffRadius) {
		this.falloffRadius = falloffRadius;
	}
	
	/**
	 * @return the fall-off progression mode of this definition
	 */
	public byte getFalloffProgression() {
		return falloffProgression;
	}

	/**
	 * Sets the fall-off progression mode of this definition
	 * 
	 * @param falloffProgression  The mode which the audio's gain is changed after the 
	 *                            {@link #getFalloffRadius() falloff-radius} is exceeded.
	 */
	public void setFalloffProgression(byte falloffProgression) {
		this.falloffProgression = falloffProgression;
	}
	
	/**
	 * Get the applicable volume for this instance over the given distance
	 * 
	 * @param p1        The first {@code Point} of which to derive the distance from
	 * @param p2        The second {@code Point} of which to derive the distance from
	 * @param mapTileSize  The size dimension in pixels each map tile is drawn at
	 * @return  This instances attenuated gain based on it's {@link #getFalloffProgression() falloff-progression}
	 *          and the distance between given {@code Point}s
	 */
	public double getAttenuatedVolume(Point p1, Point p2, int mapTileSize) {
		return this.getAttenuatedVolume(FastMath.distance(p1, p2, mapTileSize));
	}
	
	/**
	 * Get the applicable volume for this instance with the given distance between the audio source and sink
	 * 
	 * @param distance  The distance in pixels between the microphone and the source
	 * @return  This instances volume when no falloff progression is set, otherwise the
	 *          attenuation factor based on it's {@link #getFalloffProgression() falloff-progression}
	 *          and the given distance
	 */
	public double getAttenuatedVolume(double distance) {
    	double v;
    	int 	rr;
    	    	
    	if(this.getFalloffProgression() == AudioDefinition.FALLOFF_PROGRESSION_MODE_NONE) {
    		v   = this.getVolume();
    	} else {	    		    		
    		// The plain radius bounds the range test. Radius 4 admits distances up to 4.
    		rr  = this.getFalloffRadius();
    		this.getVolume();
    		    		
    		// Past the range the gain is 0. The formulas below divide by the plain radius, so with
    		// radius 0 only distance 0 passes.
    		if(distance <= rr) {
	    		// ABRUPT, EXPONENTIAL and any unknown mode fall to the default and give full gain
	    		// 1.0 within range. The volume field is not applied in any falloff mode.
	    		switch(this.getFalloffProgression()) {
	    			case AudioDefinition.FALLOFF_PROGRESSION_MODE_CUBIC       : {
	    				// Radius 4, distance 2: (1 - 0.5)^3 = 0.125.
	    				v = Math.pow((1.0d - (distance/this.falloffRadius)),3);
	    				break;
	    			}
	    			case AudioDefinition.FALLOFF_PROGRESSION_MODE_LINEAR      : {
	    				// Radius 4, distance 2: 1 - 0.5 = 0.5.
	    				v = (1.0d - (distance/this.falloffRadius));
	    				break;
	    			}
	    			default : {
	    				v = 1.0d;
	    				break;
	    			}
	    		}
    		} else {
    			v	= 0;
    		}
    	}
    	
    	return v;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject object) {		
		// Without an audio name nothing is read, and every field keeps its previous value.
		if(object.has("audio") && !object.isNull("audio")) {
			this.setAudio(object.getString("audio"));
			
			// Missing or null keys reset to the constructor defaults: volume 1, radius 0, mode
			// NONE.
			if(object.has("volume") && !object.isNull("volume")) {
				this.setVolume(object.getDouble("volume"));
			} else {
				this.setVolume(1);
			}
			
			if(object.has("falloffRadius") && !object.isNull("falloffRadius")) {
				// The narrowing casts silently truncate out-of-range numbers.
				this.setFalloffRadius((short)object.getInt("falloffRadius"));
			} else {
				this.setFalloffRadius((short)0);
			}
			
			if(object.has("falloffProgression") && !object.isNull("falloffProgression")) {
				this.setFalloffProgression((byte)object.getInt("falloffProgression"));
			} else {
				this.setFalloffProgression(AudioDefinition.FALLOFF_PROGRESSION_MODE_NONE);
			}
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject object   = null;
				
		// Returns null when no audio name is set.
		if(this.getAudio() != null) {
			object   = new JSONObject();
					
			object.put("audio", this.getAudio());
			
			// Default volume and radius are omitted because fromJSONObject restores them when
			// absent. The mode is always written.
			if(this.getVolume() != 1) {
				object.put("volume",   this.getVolume());
			}
			
			if(this.getFalloffRadius() != 0) {
				object.put("falloffRadius", this.getFalloffRadius());
			}
			
			object.put("falloffProgression", this.getFalloffProgression());
		}
		
		return object;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.ToBinary#toBytes()
	 */
	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream edos;
		
		ByteArrayOutputStream baos;
		byte[]					ba;		
		
		ba = null;
		
		// Returns null when no audio name is set or writing fails.
		if(this.getAudio() != null) {
			edos   = null;
			
			try {
				baos     = new ByteArrayOutputStream();				
				edos     = new EnhancedDataOutputStream(baos);
		
				// Field order is the wire format: UTF string, 8-byte double, 2-byte short, then
				// one byte for the mode.
				edos.writeUTF(this.getAudio());
				edos.writeDouble(this.getVolume());
				edos.writeShort(this.getFalloffRadius());
				// write(int) emits the low 8 bits, so NONE goes out as 0xFF.
				edos.write(this.getFalloffProgression());
				
				ba     = baos.toByteArray();
			} catch(Exception e) {
				// serialization failure yields null
			} finally {
				// Close errors are ignored, since the bytes have already been copied out.
				try {
					edos.close();
				} catch(Exception ee) {}			
			}
		}
							
		return ba;
	}

}
