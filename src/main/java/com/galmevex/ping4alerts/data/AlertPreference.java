/*
 * Builds the preference object sent through Gson: the constructor fills in the registration id, a
 * single alert setting keyed by type, a short time zone name and a quiet-hours string. The static
 * helpers read quiet-hour start and end from default SharedPreferences through the global app
 * context, with defaults of 23:00 and 06:00. inQuietHours pins start, end and now to one calendar
 * day and compares them by time of day, handling ranges that cross midnight.
 */
package com.galmevex.ping4alerts.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galmevex.ping4alerts.utils.GlobalState;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AlertPreference {

    /**
     * Sent as "1.0" unless setVersion replaces it.
     */
    @Expose
    String version = "1.0";

    @Expose
    @SerializedName("mobile_registration")
    String mrid;

    @Expose
    String timezone;

    @Expose
    String quiethours;

    @Expose
    @SerializedName("settings")
    Map<String, NWSAlertSetting> settings;

    public AlertPreference() {
    }

    /**
     * The map key is the setting's type in lower case, so getType() must be non-null. When setting
     * is null, settings stays null instead of becoming an empty map.
     */
    public AlertPreference(String mrid, NWSAlertSetting setting) {
        this.mrid = mrid;
        Map<String, NWSAlertSetting> settings = new HashMap<String, NWSAlertSetting>();
        if (setting != null) {
            settings.put(setting.getType().toLowerCase(), setting);
            this.settings = settings;
        }
        TimeZone tz = TimeZone.getDefault();
        // Picks the short daylight-saving or standard name depending on whether the current moment
        // is in daylight time, e.g. EDT rather than EST.
        timezone = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
        quiethours = getQuietHourString();
    }


    /**
     * Reads the stored start hour and minute, defaulting to 23:00, into a Calendar in the default
     * time zone.
     */
    public static Calendar getQuietStart() {
        Context app = GlobalState.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        int start_hour = prefs.getInt("quiet_hour_start_hour", 23);
        int start_min = prefs.getInt("quiet_hour_start_min", 0);

        // Fixed date so only the time of day is compared
        Calendar start = Calendar.getInstance();
        start.set(Calendar.YEAR, 1);
        start.set(Calendar.MONTH, Calendar.MARCH);
        start.set(Calendar.DATE, 5);
        start.set(Calendar.HOUR_OF_DAY, start_hour);
        start.set(Calendar.MINUTE, start_min);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        return start;
    }

    /**
     * Default is 06:00. It uses the same fixed date as getQuietStart so that before and after
     * compare only times of day.
     */
    public static Calendar getQuietEnd() {
        Context app = GlobalState.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int end_hour = prefs.getInt("quiet_hour_end_hour", 6);
        int end_min = prefs.getInt("quiet_hour_end_min", 0);

        Calendar end = Calendar.getInstance();
        end.set(Calendar.YEAR, 1);
        end.set(Calendar.MONTH, Calendar.MARCH);
        end.set(Calendar.DATE, 5);
        end.set(Calendar.HOUR_OF_DAY, end_hour);
        end.set(Calendar.MINUTE, end_min);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        return end;
    }

    /**
     * Equal start and end means quiet hours are off. When start is before end, now must fall
     * strictly between them. Otherwise the range crosses midnight; e.g. with the defaults
     * 23:00–06:00, 02:30 is before end and returns true, while 12:00 returns false.
     */
    public static boolean inQuietHours() {
        Calendar start = getQuietStart();
        Calendar end = getQuietEnd();

        Calendar now_cal = Calendar.getInstance();
        now_cal.set(Calendar.YEAR, 1);
        now_cal.set(Calendar.MONTH, Calendar.MARCH);
        now_cal.set(Calendar.DATE, 5);
        now_cal.set(Calendar.HOUR_OF_DAY, now_cal.getTime().getHours());
        now_cal.set(Calendar.MINUTE, now_cal.getTime().getMinutes());
        now_cal.set(Calendar.SECOND, 0);

        if (start.equals(end))
            return false;

        if (start.before(end)) {
            if (now_cal.after(start) && now_cal.before(end))
                return true;
        } else { // quiet period wraps past midnight
            if (now_cal.before(end) || now_cal.after(start))
                return true;
        }

        return false;
    }

    /**
     * Converts 24-hour values to 12-hour text: 23 gives 23/12 = 1, so PM, and 23%12 = 11; 0 gives
     * AM and is shown as 12. The defaults produce "11:00PM-06:00AM".
     */
    public static String getQuietHourString() {
        Context app = GlobalState.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        int start_hour = prefs.getInt("quiet_hour_start_hour", 23);
        int start_min = prefs.getInt("quiet_hour_start_min", 0);

        int end_hour = prefs.getInt("quiet_hour_end_hour", 6);
        int end_min = prefs.getInt("quiet_hour_end_min", 0);

        String start_ampm = start_hour / 12 == 0 ? "AM" : "PM";
        String end_ampm = end_hour / 12 == 0 ? "AM" : "PM";
        start_hour = start_hour % 12;
        start_hour = start_hour == 0 ? 12 : start_hour;

        end_hour = end_hour % 12;
        end_hour = end_hour == 0 ? 12 : end_hour;

        return String.format("%02d:%02d%s-%02d:%02d%s", start_hour, start_min, start_ampm, end_hour, end_min, end_ampm);

    }


    public String getVersion() {
        return version;
    }


    public void setVersion(String version) {
        this.version = version;
    }


    public String getMrid() {
        return mrid;
    }


    public void setMrid(String mrid) {
        this.mrid = mrid;
    }


    public Map<String, NWSAlertSetting> getSettings() {
        return settings;
    }


    public void setSettings(Map<String, NWSAlertSetting> settings) {
        this.settings = settings;
    }


}
