/*
 * Checks NotificationUtils.createNotification and PlayAlertService under Robolectric. An alert is
 * posted as a notification under its row id, and whether it sounds is read from the next started
 * service, which nextSound checks is PlayAlertService. Per-type sound settings are JSON kept in
 * default shared preferences under the alert type. Quiet hours are four int preferences written by
 * quietHours. Sound lengths are given to ShadowMediaPlayer by knownSound, and the service's timing
 * is driven by idling the main looper.
 */
package com.galmevex.ping4alerts.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galmevex.ping4alerts.Phone;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.service.PlayAlertService;
import com.google.gson.GsonBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        quietHours(24, 24); // what turning quiet hours off stores
    }

    /** An alert as the server sends it. */
    private static AlertInfo alert(int rowId, String type, boolean overrideMute) {
        // excludeFieldsWithoutExposeAnnotation means only AlertInfo's @Expose fields are read from
        // this JSON. rowId becomes _id, which the tests use as the notification id, and the suffix
        // of the alert id "a" + rowId.
        AlertInfo alert = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                "{\"_id\":" + rowId + ",\"id\":\"a" + rowId + "\",\"title\":\"Title " + rowId + "\",\"body\":\"Body\","
                        + "\"alert_type\":\"" + type + "\",\"sound\":\"default\",\"override_mute\":" + overrideMute
                        + ",\"agency\":{\"name\":\"Police\"}}", AlertInfo.class);
        return alert;
    }

    private void quietHours(int startHour, int endHour) {
        // Minutes are always 0, so each window runs from one whole hour to another.
        prefs.edit().putInt("quiet_hour_start_hour", startHour).putInt("quiet_hour_start_min", 0)
                .putInt("quiet_hour_end_hour", endHour).putInt("quiet_hour_end_min", 0).commit();
    }

    private Intent nextSound() {
        // Takes the next started service from Robolectric's queue, so each call uses up one start;
        // null means nothing was started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue(intent == null || intent.getComponent().getClassName().equals(PlayAlertService.class.getName()));
        return intent;
    }

    /** Gives the raw sound a 200 ms length, as its file would. */
    private void knownSound(int rawId) {
        // The key has to match the android.resource URI built from the resource id, or the shadow
        // player knows no length for it. The 200 is the length in ms, and the 0 is the preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + rawId),
                new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    private String postedTitle(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // Null when nothing was posted under that id; otherwise the notification's EXTRA_TITLE.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void aNewAlertIsPostedAndSoundsAndVibratesAsItsTypeIsSet() {
        // Stored under the alert type, which is where createNotification finds the setting for an
        // "info" alert.
        prefs.edit().putString("info", "{\"enabled\":true,\"filename\":\"chime\",\"repeat\":2,"
                + "\"vibration\":{\"enabled\":true,\"repeat_interval\":1,\"bursts\":2}}").commit();
        // Registered before createNotification, because a player is made there to measure the
        // sound.
        knownSound(app.getResources().getIdentifier("chime", "raw", app.getPackageName()));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each shadow player as it is created, so the measuring player's final state can
        // be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        NotificationUtils.createNotification(app, alert(5, "info", false));

        assertEquals("Title 5", postedTitle(5));
        Intent sound = nextSound();
        // The service gets the raw resource id and the repeat count through intent extras.
        assertEquals(app.getResources().getIdentifier("chime", "raw", app.getPackageName()),
                sound.getIntExtra("sound-id-intent-extra", 0));
        assertEquals(2, sound.getIntExtra("repeat-amount-intent-extra", 0));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // the player that measured the sound for the vibration is released
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void theFirstAlertsSoundLeavesTheAlertsNotificationInPlace() throws Exception {
        NotificationUtils.createNotification(app, alert(1, "info", false));
        Intent sound = nextSound();
        // The sound's length is set from the id the intent carries, before the service plays it.
        knownSound(sound.getIntExtra("sound-id-intent-extra", 0));
        // the sound service's first start, as Android numbers it
        PlayAlertService service = Robolectric.buildService(PlayAlertService.class, sound).create().startCommand(0, 1).get();
        // Each poll advances the main looper by 100 ms so the service's queued work runs, until
        // the service stops itself.
        assertTrue(Phone.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(service).isStoppedBySelf();
        }));
        // Notification 1 is still there after the sound service stopped.
        assertEquals("Title 1", postedTitle(1));
    }

    @Test
    public void anUnsetTypeGetsTheDefaultSettingStored() {
        // No preference exists under "public safety", so a default is used and written back.
        NotificationUtils.createNotification(app, alert(6, "public safety", false));
        assertNotNull(nextSound());
        // The stored default names the sonar sound.
        assertTrue(prefs.getString("public safety", "").contains("\"filename\":\"sonar\""));
    }

    @Test
    public void quietHoursAndDoNotDisturbSilenceTheAlertButStillPostIt() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // A window from the hour before to the hour after covers now; at hour 0 that is 23 to 1,
        // across midnight.
        quietHours((hour + 23) % 24, (hour + 1) % 24);
        NotificationUtils.createNotification(app, alert(7, "info", false));
        assertEquals("Title 7", postedTitle(7));
        // Still posted, but no sound service was started.
        assertNull(nextSound());

        quietHours(24, 24);
        // zen_mode 1 turns on do not disturb; even with override_mute true the alert stays silent.
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        NotificationUtils.createNotification(app, alert(8, "info", true));
        assertEquals("Title 8", postedTitle(8));
        assertNull(nextSound());
    }

    @Test
    public void overrideMuteSoundsInQuietHoursAndPutsTheSilentRingerBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts silent so the test can check that createNotification leaves it as it
        // found it.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        quietHours((hour + 23) % 24, (hour + 1) % 24);
        NotificationUtils.createNotification(app, alert(9, "info", true));
        // override_mute lets the sound start inside quiet hours.
        assertNotNull(nextSound());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void theAlertSoundPausesWithoutBlockingAndStopsWhenItCannotPlayLeavingTheVolume() throws Exception {
        // Two plays of chime, with vibration off.
        prefs.edit().putString("info", "{\"enabled\":true,\"filename\":\"chime\",\"repeat\":2,"
                + "\"vibration\":{\"enabled\":false,\"repeat_interval\":1,\"bursts\":1}}").commit();
        NotificationUtils.createNotification(app, alert(12, "info", false));
        Intent sound = nextSound();
        knownSound(sound.getIntExtra("sound-id-intent-extra", 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is set after createNotification, so only players made by the service are
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.buildService(PlayAlertService.class, sound).create().startCommand(0, 1);
        // Waits until two players exist and the second has started; the test follows that second
        // player from here on.
        assertTrue(Phone.waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED));
        // the first play ends at 200 ms and the second waits out the 1 s interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(1).getState());
        // After the interval the same player starts again for the second repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The next audio focus request is refused, and the service then stops itself.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        PlayAlertService refused = Robolectric.buildService(PlayAlertService.class, sound).create().startCommand(0, 1).get();
        assertTrue(Phone.waitFor(() -> shadowOf(refused).isStoppedBySelf()));

        // during a call nothing plays, and the custom volume never applied is not "restored"
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // With the off-hook call state the service has already stopped itself by the end of
        // startCommand.
        ServiceController<PlayAlertService> inCall = Robolectric.buildService(PlayAlertService.class,
                new Intent(sound).putExtra("custom-volume-intent-extra", 3)).create().startCommand(0, 1);
        assertTrue(shadowOf(inCall.get()).isStoppedBySelf());
        // The volume is read after destroy, once the service has fully ended.
        inCall.destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void onlyTheFirstOfAlertsWithinFiveSecondsSounds() {
        // Two alerts back to back, well within five seconds of each other.
        NotificationUtils.createNotification(app, alert(10, "info", false));
        NotificationUtils.createNotification(app, alert(11, "info", false));
        assertNotNull(nextSound());
        // The second alert started no sound, although it was posted.
        assertNull(nextSound());
        assertEquals("Title 11", postedTitle(11));
    }

    @Test
    public void quietHoursCoverTheirWindowAcrossMidnightAndNothingWhenTurnedOff() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // With start after end the window wraps past midnight. At hour 23 it runs from 1 to 0, so
        // it covers now.
        quietHours((hour + 2) % 24, (hour + 1) % 24); // all day but the next hour
        assertTrue(AlertPreference.inQuietHours());
        // Start before end: hour+1 to hour+2 leaves out the current hour.
        quietHours((hour + 1) % 24, (hour + 2) % 24);
        assertFalse(AlertPreference.inQuietHours());
        // 24 for both hours, the off setting, is never in quiet hours.
        quietHours(24, 24);
        assertFalse(AlertPreference.inQuietHours());
    }
}
