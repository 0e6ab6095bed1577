/*
 * Plays one alert sound in a foreground service and then stops itself. One static init puts a raw
 * resource id, resolved from an alert setting, into the start intent together with a repeat count,
 * an interval and an optional volume; the other init puts in a remote sound URI. onStartCommand
 * reads those extras and, unless the phone is in use, sets up the player on a separate thread.
 * startPlaying can change the stream volume, asks for audio focus and starts playback, and each
 * completion either schedules a replay on the main-thread handler or calls finishService.
 * onDestroy undoes the shared state: pending replays, the volume change, the focus request and the
 * player.
 */
package com.galmevex.ping4alerts.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.SoundUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Foreground service that plays an alert sound, either a bundled raw resource (optionally
 * repeated) or a remote sound given by URI.
 */

public class PlayAlertService extends Service implements AudioManager.OnAudioFocusChangeListener {
    static final Logger log = LoggerFactory.getLogger(GetAlertsService.class);

    private static final String SOUND_ID_EXTRA = "sound-id-intent-extra";
    private static final String REMOTE_SOUND_EXTRA = "remote-sound-intent-extra";
    private static final String CUSTOM_VOLUME_EXTRA = "custom-volume-intent-extra";
    private static final String REPEAT_INTERVAL_EXTRA = "repeat-interval-intent-extra";
    private static final String REPEAT_AMOUNT_EXTRA = "repeat-amount-intent-extra";

    /**
     * Both the saved and restored volume and the focus request on older APIs use this stream, so
     * the volume changes and focus act on the same stream.
     */
    private final int AUDIO_CHANNEL = AudioManager.STREAM_MUSIC;

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;

    Context mContext;

    MediaPlayer mediaPlayer;

    int focusType;
    /**
     * -1 means startPlaying has not saved the volume yet, and onDestroy then skips the restore.
     */
    int initialVolume = -1;
    /**
     * Set only after startPlaying returns without throwing, including when focus was refused.
     * onDestroy abandons audio focus only when this is true.
     */
    boolean soundWasPlayed = false;

    int soundId;
    int repeatAmount;
    int repeatInterval;
    /**
     * -1 is both the default when the extra is absent and the marker for "leave the volume alone"
     * that startPlaying and onDestroy test.
     */
    int customVolume;

    /**
     * Counts plays started so far. It is reset to 1 on every start command so a new alert gets its
     * full repeat count.
     */
    int loopCounter = 1;

    private int serviceId;
    /**
     * Bound to the main looper, so delayed replays run on the main thread and onDestroy can cancel
     * all of them with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = this;
        serviceId = startId;
        // On API 26 and later a service started through startForegroundService must call
        // startForeground promptly, so this runs before any extras are read or playback is
        // attempted. Its id is time-based, as in the other services, so that it is no alert's
        // notification id (alerts are notified under their row ids).
        startForeground((int) (System.currentTimeMillis() % Integer.MAX_VALUE), getNotification());

        // getIdentifier returns 0 for an unknown resource name. Both 0 and the -1 default fail the
        // soundId > 0 test below, so such an intent falls through to the remote branch or the
        // error branch.
        soundId = intent.getIntExtra(SOUND_ID_EXTRA, -1);
        // The default of 1 means a single play with no replay.
        repeatAmount = intent.getIntExtra(REPEAT_AMOUNT_EXTRA, 1);
        loopCounter = 1;
        // Pause in seconds between plays. For example, 3 becomes a 3000 ms pause in
        // loopCompletionHandler.
        repeatInterval = intent.getIntExtra(REPEAT_INTERVAL_EXTRA, 1);
        customVolume = intent.getIntExtra(CUSTOM_VOLUME_EXTRA, -1);

        final String remoteSound = intent.getStringExtra(REMOTE_SOUND_EXTRA);

        // The remote path reuses this player. The local path releases it and replaces it with the
        // one returned by MediaPlayer.create.
        mediaPlayer = new MediaPlayer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // If a call is in progress nothing is played and the service ends at once.
        if (!SoundUtils.phoneInUse(this)) {
            // Creating the player, preparing it and requesting focus all happen off the main
            // thread. For a remote source prepare blocks until the data is ready.
            new Thread() {
                public void run() {
                    if (soundId > 0) {
                        try {
                            // Local sounds let other audio duck under them, while remote sounds
                            // below ask for plain transient focus.
                            focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                            mediaPlayer.release();
                            // create returns a player that is already prepared, so startPlaying
                            // can start it without calling prepare.
                            mediaPlayer = MediaPlayer.create(mContext, soundId);
                            // Local sounds go through loopCompletionHandler, which handles the
                            // repeat count; remote sounds play only once.
                            mediaPlayer.setOnCompletionListener(player -> loopCompletionHandler(player));
                            startPlaying();
                            soundWasPlayed = true;
                        } catch (Exception e) {
                            finishService();
                            log.error("Error playing local sound: " + e.getMessage());
                        }
                    } else if (remoteSound != null) {
                        try {
                            focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(remoteSound));
                            mediaPlayer.setLooping(false);
                            // A remote sound plays once, and its completion ends the service
                            // directly.
                            mediaPlayer.setOnCompletionListener(player -> {
                                finishService();
                            });
                            mediaPlayer.prepare();

                            startPlaying();
                            soundWasPlayed = true;
                        } catch (Exception e) {
                            finishService();
                            log.error("Error playing custom sound: " + e.getMessage());
                        }
                    } else {
                        log.error("No intent extra was passed in, so ending this service");
                        finishService();
                    }
                }
            }.start();
        } else {
            finishService();
        }

        // If the system kills the service it is not recreated, so an interrupted alert is not
        // replayed later.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any focus gain resumes the player. Any loss pauses it, including the case where ducking
        // is allowed, instead of lowering the volume. No branch here stops the service.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null)
                    mediaPlayer.start();
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                if (mediaPlayer != null)
                    mediaPlayer.start();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer != null)
                    mediaPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null)
                    mediaPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null)
                    mediaPlayer.pause();
                break;
        }
    }

    final void loopCompletionHandler(MediaPlayer player) {
        // Example with repeatAmount 3: the first completion tests 1 < 3 and schedules a replay,
        // the second tests 2 < 3 and schedules another, and the third tests 3 < 3, which fails.
        // loopCounter is then 4, which is >= 3, so finishService runs after exactly three plays.
        // With a repeatAmount of 1 or less the first completion ends the service.
        if (loopCounter++ < repeatAmount) {
            // The next play is posted after the interval, so the thread that delivers the
            // completion callback is not blocked.
            handler.postDelayed(player::start, repeatInterval * 1000);
        } else if (loopCounter >= repeatAmount){
            finishService();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uses the same channel id as ServerRegistrationService. The notification shows an
     * indeterminate progress bar at minimum priority and alerts only once.
     */
    private Notification getNotification() {
        return new NotificationCompat.Builder(this, "background-task-notification-channel")
                .setSmallIcon(R.drawable.ic_stat_ping4_white)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle("Playing Alert Sound...")
                .build();
    }

    final void startPlaying() {
        boolean hasCustomVolume = customVolume != -1;
        // Saved before any change so that onDestroy can put it back.
        initialVolume = SoundUtils.getVolume(this, AUDIO_CHANNEL);

        if (hasCustomVolume)
            SoundUtils.setStreamVolume(this, AUDIO_CHANNEL, SoundUtils.getAdjustedCustomVolume(this, AUDIO_CHANNEL, customVolume));

        int audioRequestResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = SoundUtils.getAudioAttributes();
            mediaPlayer.setAudioAttributes(SoundUtils.getAudioAttributes());
            // Kept in a field because abandonAudioFocusRequest in onDestroy needs this same
            // request object.
            focusRequest = new AudioFocusRequest.Builder(focusType)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            audioRequestResult = audioManager.requestAudioFocus(focusRequest);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(SoundUtils.getAudioAttributes());
            // On API 21 to 25 the audio attributes go on the player, but focus is still requested
            // by stream type.
            audioRequestResult = audioManager.requestAudioFocus(this, AUDIO_CHANNEL, focusType);
        } else {
            mediaPlayer.setAudioStreamType(AUDIO_CHANNEL);
            audioRequestResult = audioManager.requestAudioFocus(this, AUDIO_CHANNEL, focusType);
        }

        // Playback starts here only when focus is granted right away; otherwise the service stops.
        if (audioRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            mediaPlayer.start();
        else
            finishService();
    }

    final void finishService() {
        // By Android's rules stopSelf(startId) only stops the service if no newer start command
        // has arrived. stopForeground(true) also removes the progress notification.
        stopSelf(serviceId);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels replays posted by loopCompletionHandler so that none start a player that is
        // released below.
        handler.removeCallbacksAndMessages(null);

            // Puts back the stream volume saved in startPlaying, but only when startPlaying ran
            // and a custom volume was applied.
            if (customVolume != -1 && initialVolume != -1)
                SoundUtils.setStreamVolume(this, AUDIO_CHANNEL, initialVolume);

            if (audioManager != null && soundWasPlayed) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    audioManager.abandonAudioFocusRequest(focusRequest);
                else
                    audioManager.abandonAudioFocus(this);
            }

        // The player is released last, after the volume and focus have been handled.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The sound plays from the app's raw resources and uses the setting's repeat count. The
     * interval is taken from the setting's vibration options.
     */
    public static void init(Context context, NWSAlertSetting setting) {
        Intent intent = new Intent(context, PlayAlertService.class);
        intent.putExtra(REPEAT_AMOUNT_EXTRA, setting.getRepeat());
        intent.putExtra(REPEAT_INTERVAL_EXTRA, setting.getVibration_options().getRepeat_interval());

        // When custom volume is off the extra is left out, so the service reads the -1 default.
        if (setting.isCustom_volume())
            intent.putExtra(CUSTOM_VOLUME_EXTRA, setting.getCustom_volume_level());

        // Looks up the setting's sound name among the app's raw resources and yields 0 if no such
        // resource exists.
        int soundId = context.getResources().getIdentifier(setting.getSound() , "raw", context.getPackageName());

        log.info("Starting the Play Alert Service with the sound" + setting.getSound() + "(" + soundId + ")");

        intent.putExtra(SOUND_ID_EXTRA, soundId);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sends no sound id, repeat or volume extras. soundId therefore reads -1 and the remote branch
     * is taken, which plays the sound once.
     */
    public static void init(Context context, String sound) {
        Intent intent = new Intent(context, PlayAlertService.class);
        intent.putExtra(REMOTE_SOUND_EXTRA, sound);

        ContextCompat.startForegroundService(context, intent);
    }
}
