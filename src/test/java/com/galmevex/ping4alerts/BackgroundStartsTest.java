/*
 * Drives the app's background entry points (boot, package replacement and alarm broadcasts,
 * geofence transitions, detected activities and android-job jobs) and checks their effects through
 * what Phone records as started, what the geofencing and activity recognition clients hold, and
 * which job requests exist. Every test begins from Phone.reset, a new server and a GPS reading set
 * in setUp. Permissions are granted or denied partway through a test to show that location
 * permission gates each path. Asynchronous effects are awaited with Phone.waitFor, while things
 * that must not happen are given time with Phone.settle before checking.
 */
package com.galmevex.ping4alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.galmevex.ping4alerts.data.AgencyInfo;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.events.GeofenceTransitionsIntentService;
import com.galmevex.ping4alerts.service.ActivityRecognitionIntentService;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import alertserver.AlertServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Background starts: boot, package update and alarm broadcasts, geofence transitions and detected
 * activities sent by the Play services stand-in, and the periodic jobs run by the job scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStartsTest {
    private Application app;
    /**
     * Created in each setUp and stopped in tearDown, so no test sees another test's server or
     * recorded requests.
     */
    private AlertServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the static singletons and reruns the application's onCreate, so the job manager
        // and database helper used below belong to this test's application.
        Phone.reset();
        // android-job keeps its platform proxy (and with it an earlier test's application) per API
        for (JobApi api : JobApi.values()) {
            api.invalidateCachedProxy();
        }
        app = RuntimeEnvironment.getApplication();
        // Writes the debug host preferences that point the app at this server, so it must run
        // before anything registers or fetches.
        server = Phone.startServer();
        // The boot test reads this latitude back from the app's stored user latitude, within 1e-4.
        Phone.setLocation(40.047, -82.915);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void grant(String permission) {
        shadowOf(app).grantPermissions(permission);
    }

    private List<String> jobTags() {
        // Sorted so assertions against fixed lists don't depend on the order the job manager
        // returns requests; the list is empty when nothing has been scheduled.
        List<String> tags = new ArrayList<>();
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            tags.add(request.getTag());
        }
        Collections.sort(tags);
        return tags;
    }

    private int geofenceRadius() {
        // The default 0 means the radius key was never written, as before any activity has been
        // detected.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(LocationSyncService.GEOFENCE_RADIUS_KEY, 0);
    }

    /** The host sends a detected activity (most confident first) to the app's receiver. */
    private void detect(int type, int... others) throws Exception {
        List<DetectedActivity> activities = new ArrayList<>();
        // The first type gets confidence 80 and each other type 10, so the first is always the
        // most probable; detect(IN_VEHICLE, WALKING) sends IN_VEHICLE at 80 and WALKING at 10.
        activities.add(new DetectedActivity(type, 80));
        for (int other : others) {
            activities.add(new DetectedActivity(other, 10));
        }
        // Asserting the result makes the test fail at once if the host reports that it did not
        // deliver the result.
        assertTrue(ActivityRecognition.getClient(app).sendResult(
                new ActivityRecognitionResult(activities, System.currentTimeMillis(), 0)));
        // A fixed 50 ms lets the receiver, and any service it starts, run before the caller reads
        // the radius.
        Phone.settle(50);
    }

    /** Runs, as the job scheduler would, the platform job of the request with this tag. */
    private void runJob(String tag) throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The platform knows only job ids, while the tag lives in the android-job request, so each
        // pending job is matched to its request by id.
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            JobRequest request = JobManager.instance().getJobRequest(info.getId());
            if (request != null && tag.equals(request.getTag())) {
                @SuppressWarnings("unchecked")
                JobService service = Robolectric.buildService(
                        (Class<JobService>) Class.forName(info.getService().getClassName())).create().get();
                // Calls onStartJob directly with parameters whose only meaningful value is the job
                // id, which android-job uses to look up its request.
                service.onStartJob(new JobParameters(null, null, info.getId(), new PersistableBundle(),
                        new Bundle(), null, 0, false, false, false, null, null, null));
                // Waits for the service to report the job finished, so the caller sees all of the
                // job's work done.
                assertTrue(Phone.waitFor(() -> shadowOf(service).getIsJobFinished()));
                return;
            }
        }
        // Reached when no pending job carries the tag, for example because the request was never
        // scheduled.
        throw new AssertionError("no job " + tag);
    }

    @Test
    public void bootAndPackageUpdateStartTrackingOnlyWithALocationPermission() throws Exception {
        // With no location permission at all, neither broadcast may start a service or request
        // activity updates; -1 means no detection interval was requested.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Phone.settle(300);
        assertTrue(Phone.started.isEmpty());
        assertEquals(-1, ActivityRecognition.getClient(app).getDetectionIntervalMillis());

        // coarse location is enough for the receivers; the sync then only registers
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The mobile id appears only once server registration has completed, so this waits for the
        // whole boot path to finish.
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        // Activity detection is requested every 20 minutes, that is 1,200,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(20), ActivityRecognition.getClient(app).getDetectionIntervalMillis());
        assertEquals("LocationSyncService", Phone.started.get(0));
        assertTrue(jobTags().isEmpty());

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location, a package replacement goes further: it registers a geofence, stores
        // the phone's latitude and schedules the periodic sync job.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(Phone.waitFor(() -> !LocationServices.getGeofencingClient(app).getGeofences().isEmpty()));
        assertEquals(40.047f, Globals.getUserLatitude(app), 1e-4f);
        assertEquals(Collections.singletonList("location-sync-job"), jobTags());
    }

    @Test
    public void theAlarmCancelsItselfAndStartsTrackingOnlyWithALocationPermission() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The broadcast intent targets the receiver class explicitly, so firing the alarm reaches
        // the app's receiver.
        PendingIntent alarm = PendingIntent.getBroadcast(app, 0, new Intent(app, OnAlarmReceiver.class), 0);
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, 60000, alarm);
        // Fires the alarm at once instead of waiting out its one-second delay.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Phone.settle(300);
        // The receiver cancels its own repeating alarm even when, lacking permission, it does
        // nothing else.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(Phone.started.isEmpty());

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Rescheduled because the first firing removed the alarm.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, 60000, alarm);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(Phone.waitFor(() -> !LocationServices.getGeofencingClient(app).getGeofences().isEmpty()));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(Collections.singletonList("location-sync-job"), jobTags());
    }

    @Test
    public void aGeofenceExitResyncsWithFineLocationAndNothingElseDoes() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationSyncService.init(app);
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        GeofencingClient host = LocationServices.getGeofencingClient(app);

        // Cleared so that only starts caused by the exit transition are counted.
        Phone.started.clear();
        assertEquals(1, host.sendTransition(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertTrue(Phone.waitFor(() -> Phone.started.contains("LocationSyncService")));

        Phone.started.clear();
        // Enter, dwell and an error event are sent straight to the transition service, and none of
        // them may start a sync.
        for (Intent event : Arrays.asList(GeofencingEvent.newTransitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER),
                GeofencingEvent.newTransitionIntent(Geofence.GEOFENCE_TRANSITION_DWELL),
                GeofencingEvent.newErrorIntent(1000))) {
            app.sendBroadcast(event.setClass(app, GeofenceTransitionsIntentService.class));
        }
        // Once fine location is denied, even an exit transition starts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(1, host.sendTransition(Geofence.GEOFENCE_TRANSITION_EXIT));
        Phone.settle(300);
        assertTrue(Phone.started.isEmpty());
    }

    @Test
    public void leavingAVehicleShrinksTheGeofenceAndResyncs() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));

        // IN_VEHICLE as the most confident activity gives a 4800 m radius.
        detect(DetectedActivity.IN_VEHICLE, DetectedActivity.WALKING);
        assertEquals(4800, geofenceRadius());
        Phone.started.clear();
        // Walking after driving drops the radius from 4800 to 250, which must re-register the
        // geofence at 250 m and start a sync.
        detect(DetectedActivity.WALKING, DetectedActivity.IN_VEHICLE);
        assertEquals(250, geofenceRadius());
        assertTrue(Phone.waitFor(() -> LocationServices.getGeofencingClient(app).getGeofences().get(0).getRadius() == 250f));
        assertEquals("LocationSyncService", Phone.started.get(0));
    }

    @Test
    public void eachActivityMapsToItsRadiusAndUnknownOnesKeepIt() throws Exception {
        // Starts recognition directly, with no boot or registration first, so every
        // LocationSyncService start counted below comes from the detections.
        ActivityRecognitionIntentService.initActivityRecognitionService(app);
        // Pairs of detected activity and expected radius. UNKNOWN and TILTING keep the previous
        // radius (250 and 4800). The change from 1200 to 250 also shrinks the radius yet starts no
        // sync.
        int[][] steps = {
                {DetectedActivity.ON_BICYCLE, 1200}, {DetectedActivity.STILL, 1200},
                {DetectedActivity.ON_FOOT, 250}, {DetectedActivity.UNKNOWN, 250},
                {DetectedActivity.IN_VEHICLE, 4800}, {DetectedActivity.TILTING, 4800},
                {DetectedActivity.ON_BICYCLE, 1200}, {DetectedActivity.RUNNING, 250}};
        for (int[] step : steps) {
            detect(step[0]);
            assertEquals("activity " + step[0], step[1], geofenceRadius());
        }
        // only the step leaving the vehicle (4800 -> 1200) resynced
        assertEquals(1, Collections.frequency(Phone.started, "LocationSyncService"));
    }

    @Test
    public void periodicJobsAreScheduledOnceAndRunFromTheScheduler() throws Exception {
        // Marks the first start as done, so both activity setups below take the returning-user
        // path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set up twice to show that a second start schedules no duplicate job requests.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList("database-clean-job", "location-sync-job"), jobTags());
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        // the first registration's fetch stores the two alerts around the phone
        assertTrue(Phone.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getFloat("LastLatitude", 0f) != 0f));

        // End times are stored in seconds, so the rows are built relative to the current second.
        long now = System.currentTimeMillis() / 1000;
        AgencyInfo agency = new AgencyInfo();
        // Rows of id, deleted flag and end time: a deleted alert that is still current, alerts
        // that ended 61 and 59 days ago, and a current alert.
        for (String[] row : new String[][] {{"deleted", "1", "" + (now + 3600)}, {"ended-61-days", "0", "" + (now - 61 * 86400)},
                {"ended-59-days", "0", "" + (now - 59 * 86400)}, {"current", "0", "" + (now + 3600)}}) {
            AlertInfo alert = new AlertInfo();
            alert.setId(row[0]);
            alert.setTitle(row[0]);
            alert.setBody(row[0]);
            alert.setAgency(agency);
            alert.setDeleted("1".equals(row[1]));
            alert.setEnd_at(Long.parseLong(row[2]));
            MainActivity.getHelper().getAlertInfoDao().create(alert);
        }
        runJob("database-clean-job");
        List<String> kept = new ArrayList<>();
        for (AlertInfo alert : MainActivity.getHelper().getAlertInfoDao().queryForAll()) {
            kept.add(alert.getId());
        }
        // The cleanup removes the deleted alert and the one that ended 61 days ago. It keeps the
        // alert that ended 59 days ago, the current one and the two fetched at registration.
        assertEquals(Arrays.asList("nws-iln-svr-2001", "cota-detour-3001", "ended-59-days", "current"), kept);

        Phone.started.clear();
        // Running the sync job starts LocationSyncService first and ServerRegistrationService
        // after it.
        runJob("location-sync-job");
        assertTrue(Phone.waitFor(() -> Phone.started.contains("ServerRegistrationService")));
        assertEquals("LocationSyncService", Phone.started.get(0));

        // Without fine location the same job still registers with the server but skips the
        // location sync.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Phone.settle(2100); // android-job skips a periodic job that finished less than 2 s ago
        Phone.started.clear();
        runJob("location-sync-job");
        assertTrue(Phone.waitFor(() -> Phone.started.contains("ServerRegistrationService")));
        assertFalse(Phone.started.contains("LocationSyncService"));
    }
}
