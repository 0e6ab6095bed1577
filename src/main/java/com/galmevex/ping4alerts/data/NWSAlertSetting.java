/*
 * Notification settings for one alert type: sound file (JSON key filename), vibration options (key
 * vibration), repeat count and custom volume, all sent through Gson. type has no @Expose and
 * serves only as the key AlertPreference stores the setting under. getSummary builds a one-line
 * description, mapping the sound file back to its label through the sounds XML resource.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.ResourceUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NWSAlertSetting {

	private static final Logger log = LoggerFactory.getLogger(NWSAlertSetting.class);

	/**
	 * Not serialized; AlertPreference lower-cases it to form the settings map key.
	 */
	String type;
	
	@Expose
	boolean enabled;

	@Expose
	@SerializedName("filename")
	String sound;
	
	@Expose
	@SerializedName("vibration")
	VibrationSetting vibration_options;
	
	@Expose
	int repeat;
	
	@Expose
	boolean custom_volume;
	
	@Expose
	int custom_volume_level;
	

	public NWSAlertSetting() {
		
	}
	
	/**
	 * A null sound becomes "sonar". custom_volume and custom_volume_level keep false and 0.
	 */
	public NWSAlertSetting(String type, boolean enabled, 
			String sound,
			VibrationSetting vibration_options,
			int repeat) {
		this.type = type;
		this.enabled = enabled;
		if (sound == null) {
			this.sound = "sonar";
		} else {
			this.sound= sound;
		}
		this.vibration_options = vibration_options;
		this.repeat = repeat;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public VibrationSetting getVibration_options() {
		return vibration_options;
	}

	public void setVibration_options(VibrationSetting vibration_options) {
		this.vibration_options = vibration_options;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public boolean isCustom_volume() {
		return custom_volume;
	}

	public void setCustom_volume(boolean custom_volume) {
		this.custom_volume = custom_volume;
	}

	public int getCustom_volume_level() {
		return custom_volume_level;
	}

	public void setCustom_volume_level(int custom_volume_level) {
		this.custom_volume_level = custom_volume_level;
	}
	
	
	/**
	 * Reverse-looks-up the sound among the label-to-file entries, ignoring case, and appends the
	 * first matching label. An unmatched sound gives "Ping (Default)" and a null sound gives
	 * "None". Example: unmatched sound, repeat 2, interval 5, vibration on with bursts 0 gives
	 * "Ping (Default) - Repeat 2 - Interval 5 -  Vibrate  - Burst 1".
	 */
	public String getSummary(){
		StringBuilder sb = new StringBuilder();
		if (getSound() != null) {
			boolean found=false;
			// The resource map is loaded again on every call.
			for (Map.Entry<String, String> sounds: ResourceUtils.getHashMapResource(GlobalState.getAppContext(), R.xml.sounds).entrySet()) {
				if (sounds.getValue().equalsIgnoreCase(getSound()) ) {
					sb.append(sounds.getKey());
					found = true;
					break;
				}
			}
			if (!found) {
				sb.append("Ping (Default)");
			}
			
		} else {
			sb.append("None");
		}
		
		sb.append(" - ");
		sb.append("Repeat "+Integer.toString(getRepeat()));
		
		sb.append(" - ");
		// vibration_options must be non-null here, or this line throws NullPointerException.
		sb.append("Interval "+Integer.toString(getVibration_options().getRepeat_interval()));
		
		sb.append(" - ");
	
		if (getVibration_options().isEnabled()) {
			sb.append(" Vibrate ");
			// getBursts turns a stored 0 into 1 and writes it back, so this call can change the
			// setting.
			sb.append(" - Burst "+Integer.toString(getVibration_options().getBursts()));
		}
		
		return sb.toString();
	}

}
