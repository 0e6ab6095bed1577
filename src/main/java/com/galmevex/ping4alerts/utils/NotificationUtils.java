/*
 * Sets up the notification channels and posts two kinds of notification: per-alert ones, and a
 * single test notification that can be replaced or cancelled. For an alert, createNotification
 * limits sounding to one alert every 5 seconds and checks Do Not Disturb and quiet hours. It then
 * loads or creates the sound setting stored in preferences for the alert's kind, optionally forces
 * the ring volume to its maximum, starts playback, vibrates, and restores the volume after a
 * blocking wait. It finally posts the notification under the alert's id. On Android O and later,
 * initChannels has to run before any notification is posted, so that the channel ids exist.
 */
package com.galmevex.ping4alerts.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galmevex.ping4alerts.AlertDetailsActivity;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.data.VibrationSetting;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.PlayAlertService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts alert and test notifications and plays alert sound and vibration itself. All state is
 * static and shared by every caller: mContext, the last sounding time and the saved ring volume
 * and ringer mode.
 */
public class NotificationUtils {
    private static final Logger log = LoggerFactory.getLogger(NotificationUtils.class);

    /**
     * Measured in milliseconds: the time window during which later alerts post silently.
     */
    public static final int SECONDS_5 = 5000;
    /**
     * The time of the last alert that was allowed to sound. Zero means no alert has arrived yet.
     */
    private static long lastNotification = 0;
    /**
     * A fixed id used both for the test notification and as the request code of its PendingIntent,
     * so each new test notification replaces the previous one.
     */
    private static int NOTIFICATION_ID = 1;
    /**
     * Overwritten by each createNotification call. isDoNotDisturbOn reads it, so that check works
     * only after one of those calls has set it.
     */
    public static Context mContext;
    /**
     * Starts true so the first alert can sound. It keeps its value between calls, and the first
     * alert leaves it unchanged.
     */
    private static boolean playSound = true;
    private static boolean overrideSound;
    private static int currentVolume = 0;
    /**
     * Saved by soundOverride and restored by resetSoundSetting.
     */
    private static int currentRingerMode = AudioManager.RINGER_MODE_NORMAL;
    private static final String ALERT_NOTIFICATION_CHANNEL = "alert-notification-channel";
    private static final String TEST_NOTIFICATION_CHANNEL = "test-notification-channel";
    /**
     * Public so that other classes can post background-work notifications on this channel.
     */
    public static final String BACKGROUND_TASK_CHANNEL = "background-task-notification-channel";

    /**
     * Does nothing below Android O, where channels don't exist. Creating a channel whose id
     * already exists does not reset the importance or sound the user has set, so this can run on
     * every start.
     */
    public static void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(ALERT_NOTIFICATION_CHANNEL,
                "Alerts",
                NotificationManager.IMPORTANCE_HIGH);
        // clear the channel's sound and vibration; the alert sound and vibration are played by the app itself
        channel.setSound(null, null);
        channel.setVibrationPattern(null);

        NotificationChannel test_channel = new NotificationChannel(TEST_NOTIFICATION_CHANNEL,
                "Test Alerts",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationChannel background_task_channel = new NotificationChannel(BACKGROUND_TASK_CHANNEL,
                "Background Services",
                NotificationManager.IMPORTANCE_MIN);

        // background work notifications should make no sound and no vibration
        background_task_channel.setSound(null, null);
        background_task_channel.setVibrationPattern(null);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(test_channel);
            notificationManager.createNotificationChannel(background_task_channel);
        }
    }

    /**
     * The current ring volume and ringer mode are saved before anything changes, so
     * resetSoundSetting can restore them. Then ringer mode is forced to normal and the ring stream
     * to its maximum.
     */
    private static void soundOverride(Context context) {
        currentVolume = SoundUtils.getVolume(context, AudioManager.STREAM_RING);
        currentRingerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        int maxVolume = SoundUtils.getMaxVolume(context, AudioManager.STREAM_RING);
        SoundUtils.setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);
        SoundUtils.setStreamVolume(context, AudioManager.STREAM_RING, maxVolume);
    }

    /**
     * Restores the ring volume and ringer mode saved by the last soundOverride call.
     */
    private static void resetSoundSetting(Context context) {
        SoundUtils.setStreamVolume(context, AudioManager.STREAM_RING, currentVolume);
        SoundUtils.setRingerMode(context, currentRingerMode);
    }

    public static void createNotification(Context context, AlertInfo alert) {
        String title = alert.getTitle();
        String messageDetails = alert.getBody();

        mContext = context;
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Throttle example: alerts at 0 s, 3 s and 6 s. The first only records the time. At 3 s,
        // 3000 ms is not over 5000, so it stays silent and the time is not updated. At 6 s, 6000
        // ms is over 5000, so it sounds and the window restarts.
        if (lastNotification == 0) {
            lastNotification = System.currentTimeMillis();
        } else {
            double timeInt = System.currentTimeMillis() - lastNotification;
            if (timeInt > SECONDS_5) {
                // if 5 seconds have passed since the last notification play the sound
                playSound = true;
                lastNotification = System.currentTimeMillis();
            } else {
                // 5 seconds haven't passed between notifications so don't play sound
                playSound = false;
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // create the intent that starts the activity
        Intent notificationIntent = new Intent(mContext, AlertDetailsActivity.class);
        // AlertDetailsActivity gets these extras and uses AlertID to find the alert.
        notificationIntent.putExtra("FromNotification", true);
        notificationIntent.putExtra("AlertID", alert.get_id());

        // Builds the parent activities declared for AlertDetailsActivity beneath it, so Back from
        // the details screen leads into the app instead of leaving it.
        TaskStackBuilder stack = TaskStackBuilder.create(mContext);
        stack.addParentStack(AlertDetailsActivity.class);
        stack.addNextIntent(notificationIntent);

        // Using the alert id as the request code gives each alert its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same alert is posted again.
        final PendingIntent resultPendingIntent =
                stack.getPendingIntent(alert.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

        shouldVibrate(prefs);

        // setOnlyAlertOnce keeps a repost of the same alert id from alerting again. The alert
        // channel itself has no sound or vibration, so audible output comes only from the code
        // below.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GlobalState.getAppContext(), ALERT_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_ping4_white)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setContentIntent(resultPendingIntent)
                .setContentText(messageDetails)
                .setOnlyAlertOnce(true)
                .setContentTitle(title);

        // Taken from the current alert, and it decides both whether the volume is forced up and
        // whether the 4-second wait follows.
        overrideSound = alert.isOverride_mute();
        boolean dnd = isDoNotDisturbOn();
        // Do Not Disturb blocks sound in every case. Otherwise the alert sounds if it is outside
        // the 5-second window and outside quiet hours, or, ignoring both of those, if it asks to
        // override mute.
        if ((!dnd && playSound && !AlertPreference.inQuietHours()) || (overrideSound && !dnd)) {
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(mContext);
            NWSAlertSetting setting;
            // Weather alerts look up their setting under the alert's type. If there is none, they
            // use a key derived from the weather category. Other alerts use "info" or "public
            // safety".
            if (alert.isWeatherAlert()) {
                String sound_key = alert.getAlert_type();
                if (sound_key == null) {
                    sound_key = getWeatherKey(alert);
                }
                // If nothing is stored, the empty-string default makes Gson return null, so a
                // default setting is built and saved under the key for later alerts.
                setting = new Gson().fromJson(sharedPref.getString(sound_key, ""), NWSAlertSetting.class);
                if (setting == null) {
                    setting = new NWSAlertSetting();
                    setting.setSound("sonar");
                    setting.setCustom_volume(false);
                    setting.setType(sound_key);
                    setting.setRepeat(1);
                    setting.setVibration_options(new VibrationSetting(true, 1, 1));
                    // This Gson writes only fields marked @Expose, so unmarked fields of
                    // NWSAlertSetting are not saved.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    sharedPref.edit().putString(sound_key, gson.toJson(setting)).apply();
                }
            } else {
                String sound_key = "public safety";
                if (alert.isInfoAlert()) {
                    sound_key = "info";
                }
                setting = new Gson().fromJson(sharedPref.getString(sound_key, ""), NWSAlertSetting.class);
                if (setting == null) {
                    setting = new NWSAlertSetting();
                    setting.setSound("sonar");
                    setting.setCustom_volume(false);
                    setting.setType(sound_key);
                    setting.setRepeat(1);
                    setting.setVibration_options(new VibrationSetting(true, 1, 1));
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    sharedPref.edit().putString(sound_key, gson.toJson(setting)).apply();
                }
            }
            // The override runs before playback starts, so the normal ringer mode and maximum ring
            // volume are already set when PlayAlertService begins.
            if (overrideSound) {
                soundOverride(mContext);
            }
            // A custom sound plays by name. Otherwise, an alert whose sound is "silent" plays
            // nothing, and any other alert plays the stored setting.
            if (alert.hasCustomSound()) {
                PlayAlertService.init(mContext, alert.getSound());
            } else if (!alert.getSound().equalsIgnoreCase("silent")) {
                PlayAlertService.init(mContext, setting);
            }

            // Vibration is not tied to the sound branch above. It follows the setting's own
            // vibration options.
            vibratePhone(mContext, setting);

            // Blocks the calling thread for 4000 ms, then restores the saved ring volume and ringer
            // mode. If the sleep is interrupted, the restore is skipped.
            if (overrideSound) {
                final int timeOut = 4000;
                try {
                    Thread.sleep(timeOut);
                    resetSoundSetting(mContext);
                } catch (InterruptedException e) {
                    log.error("Error tyring to reset the sound settings.", e);
                }
            }
        }
        // The notification is posted whether or not sound played, under the alert's id, so a
        // repeat of the same alert replaces its earlier notification.
        log.info("Display Notification: title[" + alert.getTitle() + "] alert_id[" + alert.get_id() + "] details[" + alert.getBody() +
                "]");
        /* Building the final notification */
        notificationManager.notify(alert.get_id(), mBuilder.build());
    }

    /**
     * Reads the vibration_enabled preference, which defaults to false, and returns false during a
     * call whatever the preference says.
     */
    private static boolean shouldVibrate(SharedPreferences sharedPref) {
        boolean should;
        should = sharedPref.getBoolean("vibration_enabled", false);
        if (SoundUtils.phoneInUse(GlobalState.getAppContext())) {
            should = false;
        }

        return should;
    }

    /**
     * Turns the weather category into the preference key used when the alert has no type. Any
     * category not listed gives "none".
     */
    private static String getWeatherKey(AlertInfo alert) {
        String ret;
        switch (alert.getWeatherType()) {
            case WEATHER_WARNING:
                ret = "warning";
                break;
            case WEATHER_WATCH:
                ret = "watch";
                break;
            case WEATHER_ADVISORY:
                ret = "advisory";
                break;
            case WEATHER_STATEMENT:
                ret = "special";
                break;
            default:
                ret = "none";
                break;

        }

        return ret;
    }

    /**
     * Builds an off/on pattern for Vibrator.vibrate, where even indexes are pauses and odd indexes
     * are vibrations, all in milliseconds. It returns without vibrating if there is no setting or
     * its vibration is disabled.
     */
    public static void vibratePhone(final Context context, final NWSAlertSetting setting) {
        final Context appContext = context.getApplicationContext();
        Vibrator v = (Vibrator) appContext
                .getSystemService(Context.VIBRATOR_SERVICE);
        if (setting == null){
            return;
        }
        if (!setting.getVibration_options().isEnabled()) {
            return;
        }

        // During a call, a single short vibration, with its length taken from resources, replaces
        // the full pattern.
        if (SoundUtils.phoneInUse(appContext)) {
            // if the phone is in use, just vibrate the phone shortly.
            v.vibrate(appContext.getResources().getInteger(R.integer.short_vibrate));
        } else {

            // spread the sound's duration over the configured number of bursts
            int duration = SoundUtils.getDuration(context.getApplicationContext(), setting);
            // The pause, in milliseconds, after each burst. It is also added to the total, so the
            // bursts together cover the sound's length.
            final int SLEEP_BETWEEN_VIBRATION_BURSTS = 75;
            // a bit of sleep time between each individual burst
            int extra_time = setting.getVibration_options().getBursts() * SLEEP_BETWEEN_VIBRATION_BURSTS;

            int vibrate_time;
            // Example: a sound of 1000 ms with 2 bursts gives extra 150 and vibrate_time (1000 +
            // 150) / 2 = 575. With zero bursts the division is avoided, and the inner loop below
            // adds no bursts.
            if (setting.getVibration_options().getBursts() > 0) {
                vibrate_time = (duration + extra_time) / setting.getVibration_options().getBursts();
            } else {
                vibrate_time = 1;
            }
            List<Long> pattern_list = new ArrayList<>();
            // start vibrating right away
            pattern_list.add(Long.valueOf(0));

            // With repeat 1 and repeat_interval 1, the example gives 0, 575, 75, 575, 75, 0, 1000:
            // two bursts, then a zero-length vibration to keep the off/on order, then a 1-second
            // pause.
            for (int i = 0; i < setting.getRepeat(); i++) {
                for (int j = 0; j < setting.getVibration_options().getBursts(); j++) {
                    pattern_list.add(Long.valueOf(vibrate_time));
                    pattern_list.add(Long.valueOf(SLEEP_BETWEEN_VIBRATION_BURSTS));
                }
                pattern_list.add(Long.valueOf(0));
                // the pause time will be the time delay until the next signal sequence
                pattern_list.add(Long.valueOf(setting.getVibration_options().getRepeat_interval()*1000));

            }

            // Vibrator.vibrate takes a primitive long array, so the list is unboxed into one.
            long[] pattern_array = new long[pattern_list.size()];
            int index_val = 0;
            for (Long list_item: pattern_list) {
                pattern_array[index_val] = list_item;
                index_val += 1;
            }


            if (v != null) {
                // A repeat index of -1 plays the pattern once.
                v.vibrate(pattern_array, -1);
            }
        }


    }

    /**
     * Posts the test notification, which opens MainActivity when tapped. Passing null details
     * removes it instead. Each call replaces the previous one because the id is fixed.
     */
    public static void createNotification(Context context,
                                          String title, String messageDetails) {
        mContext = context;


        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (messageDetails != null) {

            Intent notificationIntent = new Intent(mContext, MainActivity.class);
            PendingIntent intent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

            // The app's name is used as the ticker text.
            String ticker = GlobalState.getAppContext().getResources().getString(R.string.app_name);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GlobalState.getAppContext(), TEST_NOTIFICATION_CHANNEL)
                    .setColor(ContextCompat.getColor(mContext, R.color.action_bar_color))
                    .setSmallIcon(R.drawable.ic_stat_ping4_white)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                    .setContentIntent(intent)
                    .setTicker(ticker)
                    .setContentText(messageDetails)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(title);

            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }

        } else {
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }
    }

    /**
     * Does nothing until GlobalState has an application context. An id with no posted notification
     * is ignored by cancel.
     */
    public static void removeNotification(int notificationID) {
        if (GlobalState.getAppContext() != null) {
            NotificationManager notificationManager =
                    (NotificationManager) GlobalState.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationID);
            }
        }
    }

    /**
     * Reads the global zen_mode setting and treats modes 1, 2 and 3 as on. Below Android M, or
     * when the setting can't be read, zenMode stays 0 and the result is off.
     */
    @SuppressWarnings("deprecation")
    private static boolean isDoNotDisturbOn() {
        int zenMode = 0;
        boolean dnd_on = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                zenMode = Settings.Global.getInt(mContext.getContentResolver(), "zen_mode");
            } catch (Settings.SettingNotFoundException e) {
                log.error("Couldn't retrieve Do Not Disturb Settings", e);
            }
        }

        // values of the "zen_mode" global setting
        switch (zenMode) {
            case 3:
                log.info("DnD : ON - Alarms Only");
                dnd_on = true;
                break;
            case 1:
                log.info("DnD : ON - Priority Only");
                dnd_on = true;
                break;
            case 2:
                log.info("DnD : ON - Total Silence");
                dnd_on = true;
                break;
            case 0:
                log.info("DnD : OFF");
                dnd_on = false;
                break;
            // An unrecognized mode is logged and counted as off, so alerts may still sound.
            default:
                log.error("Possibly some unknown future value, or a modified Android OS", zenMode);
                dnd_on = false;
                break;
        }
        return dnd_on;
    }

}
