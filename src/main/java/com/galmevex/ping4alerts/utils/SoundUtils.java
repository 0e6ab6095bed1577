/*
 * Thin helpers over AudioManager, TelephonyManager and MediaPlayer for alert playback. They check
 * for an active call, measure a raw sound's length, read and set stream volume and ringer mode,
 * and scale a user-selected volume from 0 to 7 onto a stream's range. Every method fetches its
 * system service fresh and keeps no state. The setters log failures instead of throwing, so
 * callers carry on even when the system refuses the change.
 */
package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.galmevex.ping4alerts.data.NWSAlertSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundUtils {
    private static final Logger log = LoggerFactory.getLogger(SoundUtils.class);

    /**
     * True only while a call is off-hook (dialing, active or on hold). A phone that is merely
     * ringing counts as not in use.
     */
    public static boolean phoneInUse(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    /**
     * Looks up a raw resource named after the setting's sound and returns its length in
     * milliseconds, releasing the player right after. If the resource exists but can't be opened,
     * the result is 0.
     */
    public static int getDuration(final Context context, final NWSAlertSetting setting) {
        int rawMediaId = context.getResources().getIdentifier(setting.getSound(), "raw", context.getPackageName());
        if (rawMediaId > 0) {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, rawMediaId);
            if (mediaPlayer != null) {
                int duration = mediaPlayer.getDuration();
                mediaPlayer.release();
                return duration;
            } else {
                return 0;
            }

        } else {
            // default minimum time if someone has selected silence, etc.
            return 250;
        }

    }

    /**
     * Marks playback as media usage with an unspecified content type.
     */
    public static AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build();
    }



    public static int getVolume(final Context context, int stream) {
        //noinspection ResourceType
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager.getStreamVolume(stream);
    }

    public static int getMaxVolume(final Context context, int stream) {
        //noinspection ResourceType
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager.getStreamMaxVolume(stream);
    }

    /**
     * Flags 0 changes the volume without showing the system volume panel.
     */
    public static void setStreamVolume(final Context context, final int stream_type, final int new_volume) {
        //noinspection ResourceType
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(stream_type, new_volume, 0);
        } catch (SecurityException e) {
            log.error("There was a security exception setting the stream volume:" + e.getMessage());
        } catch (Exception e) {
            log.error("There was some issue setting the stream volume: " + e.getMessage());
        }
    }


    /**
     * Changing the ringer mode can be refused, for example while Do Not Disturb access isn't
     * granted. The failure is logged with the requested mode, and the mode stays as it was.
     */
    public static void setRingerMode(final Context context, final int ringer_mode) {
        //noinspection ResourceType
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(ringer_mode);
        } catch (SecurityException e) {
            log.error("There was a security exception setting the ringer mode to " + ringer_mode);
        } catch (Exception e) {
            log.error("There was some issue changing the ringer mode to " + ringer_mode);
        }
    }



    private static final int MAX_CUSTOM_VOLUME = 7;

    /**
     * Maps a user-selected volume from 0 to MAX_CUSTOM_VOLUME onto the stream's
     * volume range, between 0 and the stream's max volume.
     */
    public static int getAdjustedCustomVolume(Context context, int stream_type, int user_selected_volume){
        // The multiplication runs first, so the top selection gives the stream maximum: with a
        // stream maximum of 15, selection 7 gives 15 * 7 / 7 = 15, and selection 3 gives 45 / 7 = 6.
        return getMaxVolume(context, stream_type) * user_selected_volume / MAX_CUSTOM_VOLUME;
    }

}
