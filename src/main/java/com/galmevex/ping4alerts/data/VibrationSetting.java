/*
 * Vibration part of an alert setting, sent through Gson as an enabled flag, a repeat interval and
 * a burst count.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;

public class VibrationSetting {
	
	@Expose
	boolean enabled;	
	
	@Expose
	int repeat_interval;
	
	@Expose
	int bursts;
	

	public VibrationSetting() {
		
	}
	
	public VibrationSetting(boolean enabled, int repeat_interval, int bursts) {
		this.enabled = enabled;
		this.repeat_interval = repeat_interval;
		this.bursts = bursts;
	}
	

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getRepeat_interval() {
		return repeat_interval;
	}

	public void setRepeat_interval(int repeat_interval) {
		this.repeat_interval = repeat_interval;
	}

	/**
	 * A stored 0 is replaced by 1 and saved, so a default-constructed setting reports one burst
	 * and serializes bursts as 1 afterwards.
	 */
	public int getBursts() {
		if (bursts == 0) {
			setBursts(1);
		}
		return bursts;
	}

	public void setBursts(int bursts) {
		this.bursts = bursts;
	}

}
