/*
 * Drives MainActivity's settings screen under Robolectric and checks three things for each
 * preference row: what it shows, what it stores in default SharedPreferences, and what reaches the
 * AlertServer started in setUp. Most tests begin with openSettings, which records the registered
 * mobile id (mrid). The sentSetting and sentQuietHours helpers use that id to read what the server
 * holds for this device. tap finds a row by preference key, clicks it and idles the main looper,
 * so dialogs and listeners have run before the assertions. Server round trips are checked through
 * Phone.waitFor conditions, and main-thread effects are checked right after idling.
 */
package com.galmevex.ping4alerts.preferences;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.Phone;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.data.VibrationSetting;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.GetAlertsService;
import com.galmevex.ping4alerts.service.PlayAlertService;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.gson.JsonObject;

import alertserver.AlertServer;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the screens and dialogs it reaches, against the alert server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private Application app;
    private SharedPreferences prefs;
    private AlertServer server;
    private ActivityController<MainActivity> controller;
    /**
     * Mobile id the app registered with, set by openSettings; sentSetting and sentQuietHours look
     * up the server's record under it, so they work only after openSettings has run.
     */
    private String mrid;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = Phone.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app past onboarding, lets it register, and taps "Settings" in the bottom navigation. */
    private ListView openSettings() throws Exception {
        // Committed synchronously before buildActivity, so the activity already reads the flag as
        // false during setup.
        prefs.edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Asserting the waitFor result keeps the test from reading a null id before registration
        // has stored one.
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        mrid = Globals.getMobileId(app);
        controller.get().findViewById(R.id.settings).performClick();
        // Idling runs the click's queued main-looper work, so the settings fragment is in
        // R.id.container before settings() looks it up.
        shadowOf(getMainLooper()).idle();
        Phone.runStartedServices();
        return settings().getListView();
    }

    private ShowPreferencesActivity settings() {
        // Returns null until openSettings has put the settings fragment in R.id.container, so
        // callers need openSettings first.
        return (ShowPreferencesActivity) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of the preference with that key; returns the row. */
    private static View tap(ListView list, String key) {
        // Rows are found by preference key, so the adapter is scanned position by position; items
        // that are not a Preference, such as the footer, are skipped.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // getView with a null convertView builds a fresh row for that position; the click
                // is made with it, and it is returned so tests can reach widgets inside it, such
                // as the toggle button.
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                // Idling lets the dialog or activity start caused by the click happen before the
                // caller looks for it.
                shadowOf(getMainLooper()).idle();
                return row;
            }
        }
        // Fails the test with the missing key when no Preference row carries it.
        throw new AssertionError("no row " + key);
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private JsonObject sentSetting(String type) {
        JsonObject sent = server.alertPreferences(mrid);
        // Null when the server has no record for this id, no settings object, or no entry for the
        // type, so the call can sit inside a waitFor condition; with settings holding test mapped
        // to enabled true and type test, it returns that inner object.
        return sent == null || !sent.has("settings") || !sent.getAsJsonObject("settings").has(type)
                ? null : sent.getAsJsonObject("settings").getAsJsonObject(type);
    }

    private String sentQuietHours() {
        JsonObject sent = server.alertPreferences(mrid);
        // Expects any record to carry a quiethours string, and gives null only when there is no
        // record at all.
        return sent == null ? null : sent.get("quiethours").getAsString();
    }

    @Test
    public void settingsScreenShowsVersionRetentionTestAlertsLocationEntryAndOpensDebugOnTripleTap() throws Exception {
        ListView list = openSettings();
        ShowPreferencesActivity settings = settings();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The header title joins versionName and versionCode with a dot inside the parentheses.
        assertEquals("Alerts (" + info.versionName + "." + info.versionCode + ")",
                settings.findPreference("settings_header").getTitle());

        Preference retention = settings.findPreference("expired_alerts_key");
        // The retention shown by default is one week.
        assertEquals("Delete expired alerts after 1 week", retention.getSummary());
        tap(list, "expired_alerts_key");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the choice list stores the string 14, and the summary turns to two weeks.
        choice.getListView().performItemClick(null, 2, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals("14", prefs.getString("expired_alerts_key", null));
        assertEquals("Delete expired alerts after 2 weeks", retention.getSummary());

        tap(list, "receive_test_categories");
        // Tapping the test row sends a test entry, enabled with the sonar sound; the stored test
        // preference follows afterwards, so that check also waits.
        assertTrue(Phone.waitFor(() -> sentSetting("test") != null));
        assertTrue(sentSetting("test").get("enabled").getAsBoolean());
        assertEquals("sonar", sentSetting("test").get("filename").getAsString());
        assertTrue(Phone.waitFor(() -> prefs.getString("test", "").contains("\"enabled\":true")));

        Preference location = settings.findPreference("location_disabled_preference");
        assertTrue(location.isEnabled());
        assertEquals("Location Permissions Are Currently Disabled", location.getSummary());
        tap(list, "location_disabled_preference");
        Intent appSettings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + app.getPackageName(), appSettings.getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming makes the screen read the permission again; once it is granted, the
        // row is disabled and its summary says granted.
        controller.pause().resume();
        assertFalse(location.isEnabled());
        assertEquals("Location Permissions Are Currently Granted", location.getSummary());

        // The footer is the adapter's last item, so its view is built at count minus one.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        click(footer);
        click(footer);
        // A 900 ms gap resets the tap count: after it, two taps start nothing and the third tap
        // opens the debug screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900)); // too slow: the count starts over
        click(footer);
        click(footer);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        click(footer);
        assertEquals(ShowDebugPreferencesActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // Each pair maps a preference key to the activity that tapping it must start.
        for (String[] entry : new String[][] {{"saved_items", "SavedItemsActivity"},
                {"send_log", "SendLogActivity"}, {"my_location", "CurrentLocationMapActivity"}}) {
            tap(list, entry[0]);
            assertEquals("com.galmevex.ping4alerts." + entry[1],
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void soundSettingsShowTestSendAndStoreOnlyWhatTheServerAccepted() throws Exception {
        // Info is stored disabled, with the siren sound, repeat 2 and a vibration interval of 3,
        // so its summary and toggle come from this JSON.
        prefs.edit().putString("info", "{\"enabled\":false,\"filename\":\"siren\",\"repeat\":2,"
                + "\"vibration\":{\"enabled\":false,\"repeat_interval\":3,\"bursts\":1}}").commit();
        ListView list = openSettings();
        // The summary lists sound name, repeat and interval; with vibration disabled, nothing
        // follows the last dash.
        assertEquals("Siren - Repeat 2 - Interval 3 - ", settings().findPreference("info").getSummary());
        // Tapping the row also opens its dialog, which is dismissed next; the toggle in the row is
        // unchecked because info is stored disabled.
        assertFalse(((CompoundButton) tap(list, "info").findViewById(R.id.toggle_togglebutton)).isChecked());
        ShadowDialog.getLatestDialog().dismiss();
        Preference warning = settings().findPreference("warning");
        // Warning has nothing stored beforehand, so it shows sonar, one repeat, interval 1,
        // vibration on and one burst.
        assertEquals("Sonar - Repeat 1 - Interval 1 -  Vibrate  - Burst 1", warning.getSummary());

        tap(list, "warning");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spinner sounds = dialog.findViewById(R.id.sounds_spinner);
        // The sound spinner has four entries and starts on the stored sound.
        assertEquals(4, sounds.getCount());
        assertEquals("sonar", sounds.getSelectedItem());
        assertEquals("Repeat sound 1 time.", ((TextView) dialog.findViewById(R.id.repeat_desc)).getText().toString());
        assertTrue(((RadioButton) dialog.findViewById(R.id.use_phone_volume_rb)).isChecked());
        // While phone volume is chosen, the volume bar stays disabled.
        assertFalse(dialog.findViewById(R.id.sound_volume_sb).isEnabled());

        // Spinner position 1 is chime, as the test button and OK show below. The descriptions show
        // each bar's progress plus one: repeat progress 2 reads 3 times, and bursts progress 1
        // reads 2 chunks.
        sounds.setSelection(1);
        ((SeekBar) dialog.findViewById(R.id.repeat_sb)).setProgress(2);
        ((SeekBar) dialog.findViewById(R.id.bursts_sb)).setProgress(1);
        // The volume bar is enabled only after the custom volume button is chosen.
        click(dialog.findViewById(R.id.custom_volume_rb));
        SeekBar volume = dialog.findViewById(R.id.sound_volume_sb);
        assertTrue(volume.isEnabled());
        volume.setProgress(3);
        assertEquals("Repeat sound 3 times.", ((TextView) dialog.findViewById(R.id.repeat_desc)).getText().toString());
        assertEquals("Split vibration into 2 chunks.", ((TextView) dialog.findViewById(R.id.bursts_desc)).getText().toString());

        Phone.runStartedServices();
        // The test button plays the dialog's current choices (chime, repeated 3 times) through
        // PlayAlertService and starts vibration, while the stored warning keeps sonar.
        click(dialog.findViewById(R.id.test_btn));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlayAlertService.class.getName(), play.getComponent().getClassName());
        assertEquals(app.getResources().getIdentifier("chime", "raw", app.getPackageName()),
                play.getIntExtra("sound-id-intent-extra", 0));
        assertEquals(3, play.getIntExtra("repeat-amount-intent-extra", 0));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(prefs.getString("warning", "").contains("\"filename\":\"sonar\""));

        // OK closes the dialog and sends the choices; the stored warning becomes chime only after
        // the server has taken them, so the check waits.
        click(dialog.findViewById(R.id.btnOkay));
        assertFalse(dialog.isShowing());
        assertTrue(Phone.waitFor(() -> prefs.getString("warning", "").contains("\"filename\":\"chime\"")));
        JsonObject sent = sentSetting("warning");
        assertEquals("chime", sent.get("filename").getAsString());
        assertEquals(3, sent.get("repeat").getAsInt());
        assertTrue(sent.get("custom_volume").getAsBoolean());
        assertEquals(3, sent.get("custom_volume_level").getAsInt());
        // Burst 2 in the summary matches the two chunks chosen above.
        assertEquals("Chime - Repeat 3 - Interval 1 -  Vibrate  - Burst 2", warning.getSummary());
        assertTrue(warning.isEnabled());

        // The returned row holds the toggle; the row's dialog is dismissed first, so the toggle is
        // clicked on the settings screen.
        View row = tap(list, "watch");
        ShadowDialog.getLatestDialog().dismiss();
        CompoundButton toggle = row.findViewById(R.id.toggle_togglebutton);
        assertTrue(toggle.isChecked());
        click(toggle);
        // Turning the toggle off stores and sends enabled false, and the row stays enabled.
        assertTrue(Phone.waitFor(() -> prefs.getString("watch", "").contains("\"enabled\":false")));
        assertFalse(sentSetting("watch").get("enabled").getAsBoolean());
        assertTrue(settings().findPreference("watch").isEnabled());

        tap(list, "public safety");
        // The public safety dialog hides its enabled checkbox.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.enabled_cb).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // OK with the server stopped: the error toast, nothing stored, the server keeps chime
        server.stop();
        // Position 3 is chosen so that a stored change would show, but the failed send leaves the
        // summary, the preference and the server all on chime.
        tap(list, "warning");
        dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sounds_spinner)).setSelection(3);
        click(dialog.findViewById(R.id.btnOkay));
        assertTrue(Phone.waitFor(() -> "Error updating settings..".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Chime - Repeat 3 - Interval 1 -  Vibrate  - Burst 2", warning.getSummary());
        assertTrue(prefs.getString("warning", "").contains("\"filename\":\"chime\""));
        assertEquals("chime", sentSetting("warning").get("filename").getAsString());
    }

    @Test
    public void soundSettingsOkThatFailsOrFindsNoMobileIdLeavesTheEntryUsable() throws Exception {
        ListView list = openSettings();
        Preference warning = settings().findPreference("warning");
        String stored = warning.getSummary().toString();
        server.stop();
        // The first pass runs with the mobile id and a stopped server, and gets the error toast;
        // clearing the id at the end of that pass makes the second pass get the reconnecting toast
        // instead.
        for (String toast : new String[] {"Error updating settings..", "Settings not applied.  Reconnecting to server..."}) {
            tap(list, "warning");
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((Spinner) dialog.findViewById(R.id.sounds_spinner)).setSelection(3);
            click(dialog.findViewById(R.id.btnOkay));
            assertTrue(Phone.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
            // In both passes the summary stays as it was before, and the row remains enabled.
            assertEquals(stored, warning.getSummary());
            assertTrue(warning.isEnabled());
            Globals.clearMobileId(app);
        }
    }

    @Test
    public void soundToggleWorksWithNothingStoredAndTakesItsOwnListener() throws Exception {
        ListView list = openSettings();
        View row = tap(list, "watch");
        ShadowDialog.getLatestDialog().dismiss();
        // The stored watch entry is removed after the row is bound, so the toggle has to build its
        // setting with nothing stored.
        prefs.edit().remove("watch").commit();
        click(row.findViewById(R.id.toggle_togglebutton));
        assertTrue(Phone.waitFor(() -> prefs.getString("watch", "").contains("\"enabled\":false")));
        assertFalse(sentSetting("watch").get("enabled").getAsBoolean());

        // A one-element array lets the lambda count clicks, since captured locals must be
        // effectively final.
        int[] clicks = {0};
        ToggleSoundPickerPreference.ExternalListener listener = () -> clicks[0]++;
        ((ToggleSoundPickerPreference) settings().findPreference("info")).setExternalListener(listener);
        tap(list, "info");
        // Tapping info calls the listener given to setExternalListener exactly once.
        assertEquals(1, clicks[0]);
    }

    @Test
    public void quietHoursToggleAndDialogStoreAndSendTheWindow() throws Exception {
        ListView list = openSettings();
        Preference quiet = settings().findPreference("quiet_hour_enabled");
        View row = tap(list, "quiet_hour_enabled"); // on by default: opens the times dialog
        assertEquals("Quiet hours are 11:00PM-06:00AM", quiet.getSummary());
        ShadowDialog.getLatestDialog().dismiss();

        CompoundButton toggle = row.findViewById(R.id.toggle_togglebutton);
        // Turning quiet hours off stores the flag false and start hour 24, outside 0 to 23.
        // inQuietHours is then false, and the server gets the window 12:00PM-12:00PM.
        click(toggle);
        assertEquals("Quiet hours are disabled", quiet.getSummary());
        assertFalse(prefs.getBoolean("quiet_hour_enabled", true));
        assertEquals(24, prefs.getInt("quiet_hour_start_hour", 0));
        assertFalse(AlertPreference.inQuietHours());
        assertTrue(Phone.waitFor(() -> "12:00PM-12:00PM".equals(sentQuietHours())));
        assertTrue(Phone.waitFor(() -> "Settings have been updated.".equals(ShadowToast.getTextOfLatestToast())));
        // While quiet hours are disabled, a tap shows a toast instead of the times dialog.
        tap(list, "quiet_hour_enabled");
        assertEquals(app.getString(R.string.quiet_time_is_disabled_message), ShadowToast.getTextOfLatestToast());

        // Turning quiet hours back on restores 11:00PM-06:00AM, both in the summary and on the
        // server.
        click(toggle);
        assertEquals("Quiet hours are 11:00PM-06:00AM", quiet.getSummary());
        assertTrue(prefs.getBoolean("quiet_hour_enabled", false));
        Calendar now;
        boolean quietNow;
        do { // 23:00-06:00 across midnight, its ends outside
            now = Calendar.getInstance();
            quietNow = AlertPreference.inQuietHours();
        } while (now.get(Calendar.MINUTE) != Calendar.getInstance().get(Calendar.MINUTE));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Both ends fall outside the window: 23:00 is not quiet, 23:01 is, 05:59 is, and 06:00 is
        // not.
        assertEquals(hour == 23 && now.get(Calendar.MINUTE) > 0 || hour < 6, quietNow);
        assertTrue(Phone.waitFor(() -> "11:00PM-06:00AM".equals(sentQuietHours())));

        tap(list, "quiet_hour_enabled");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker start = dialog.findViewById(R.id.startTime);
        TimePicker end = dialog.findViewById(R.id.endTime);
        // The dialog opens on the stored hours, 23 and 6.
        assertEquals(23, (int) start.getCurrentHour());
        assertEquals(6, (int) end.getCurrentHour());
        start.setCurrentHour(0);
        start.setCurrentMinute(30);
        end.setCurrentHour(12);
        end.setCurrentMinute(15);
        click(dialog.findViewById(R.id.quietTimeOk));
        assertFalse(dialog.isShowing());
        // OK stores the picked hours and minutes; hour 0 shows as 12 AM, giving 12:30AM-12:15PM.
        assertEquals(0, prefs.getInt("quiet_hour_start_hour", -1));
        assertEquals(15, prefs.getInt("quiet_hour_end_min", -1));
        assertEquals("12:30AM-12:15PM", quiet.getSummary());
        assertTrue(Phone.waitFor(() -> "12:30AM-12:15PM".equals(sentQuietHours())));
    }

    @Test
    public void sampleAlertIsPostedAndTheNextFetchBringsIt() throws Exception {
        // Fine location and a fix are set before the app starts, so the server records the
        // position with five decimals for each coordinate.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Phone.setLocation(40.047, -82.915);
        ListView list = openSettings();
        assertTrue(Phone.waitFor(() -> "40.04700,-82.91500".equals(server.lastLocation(mrid))));

        tap(list, "sample_alert");
        // Confirming the dialog posts the sample and shows the success toast.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Phone.waitFor(() -> "Successfully sent system message.".equals(ShadowToast.getTextOfLatestToast())));

        // A forced fetch then brings the sample back: it is stored with an id starting with
        // sample-, and the server lists it as sent to this id.
        GetAlertsService.init(app, true);
        assertTrue(Phone.waitFor(() -> sampleAlert() != null));
        assertEquals("Sample Alert", sampleAlert().getTitle());
        assertTrue(server.sentAlertIds(mrid).contains(sampleAlert().getId()));

        // no mrid: the toast and no request
        Globals.clearMobileId(app);
        // The toast count is reset, so the single toast counted after settling shows that no
        // request toast followed.
        ShadowToast.reset();
        tap(list, "sample_alert");
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("No server connection detected.", ShadowToast.getTextOfLatestToast());
        Phone.settle(300);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Returns the first stored alert whose id starts with sample-, or null so a waitFor condition
     * can poll it; a database error fails the test.
     */
    private AlertInfo sampleAlert() {
        try {
            for (AlertInfo alert : MainActivity.getHelper().getAlertInfoDao().queryForAll()) {
                if (alert.getId().startsWith("sample-")) {
                    return alert;
                }
            }
            return null;
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void debugScreenShowsInfoAndTurningDebugOnRegistersAgainstTheSetHost() throws Exception {
        // Debug is off, no server host is set and a mobile id is stored directly, so the info
        // dialog shows the default host and that id.
        prefs.edit().putBoolean("enable_debug_settings", false).remove("serverIP")
                .putString(Globals.MRID, "production-mrid").commit();
        ShowDebugPreferencesActivity debug = Robolectric.buildActivity(ShowDebugPreferencesActivity.class,
                new Intent(app, ShowDebugPreferencesActivity.class)).setup().get();
        ListView list = debug.getListView();

        tap(list, "debug_info");
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The info text starts with a server line and a mobile id line, then lists each preference
        // as key, tab, value.
        assertTrue(info, info.startsWith("Server:\t www.alerts-service.example\nMRID:\t production-mrid\n\n"));
        assertTrue(info, info.contains("enable_debug_settings: \t false\n"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(list, "serverIP");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditTextPreference) debug.findPreference("serverIP")).getEditText().setText(server.host());
        // Saving the host on its own registers nothing with the server.
        click(edit.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(server.host(), prefs.getString("serverIP", null));
        assertTrue(server.mrids().isEmpty());

        // Turning debug on registers against the saved host, and the new stored id is the one the
        // server handed out.
        tap(list, "enable_debug_settings");
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null && !server.mrids().isEmpty()));
        assertEquals(server.mrids().iterator().next(), Globals.getMobileId(app));

        tap(list, "debug_info");
        info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.startsWith("Server:\t " + server.host() + "\nMRID:\t " + Globals.getMobileId(app) + "\n\n"));
        assertTrue(info, info.contains("serverIP: \t " + server.host() + "\n"));
    }

    @Test
    public void summariesNameTheSoundAndTheQuietWindowInTwelveHourTime() {
        // Start 12:05 shows as 12:05PM, and end 0:45 shows as 12:45AM.
        prefs.edit().putInt("quiet_hour_start_hour", 12).putInt("quiet_hour_start_min", 5)
                .putInt("quiet_hour_end_hour", 0).putInt("quiet_hour_end_min", 45).commit();
        assertEquals("12:05PM-12:45AM", AlertPreference.getQuietHourString());

        // The arguments give repeat 4 and vibration interval 2; a sound name with no match shows
        // as Ping (Default), and a null sound shows as None.
        NWSAlertSetting setting = new NWSAlertSetting("info", true, "no-such-sound", new VibrationSetting(false, 2, 1), 4);
        assertEquals("Ping (Default) - Repeat 4 - Interval 2 - ", setting.getSummary());
        setting.setSound(null);
        assertEquals("None - Repeat 4 - Interval 2 - ", setting.getSummary());
    }
}
