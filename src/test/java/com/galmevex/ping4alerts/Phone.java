package com.galmevex.ping4alerts;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.evernote.android.job.JobManager;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.NotificationUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import alertserver.AlertServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helper: plays the phone's part around the app under Robolectric (answers permission
 * requests, starts the services the app asks for, has a location fix) and starts the alert server
 * stand-in.
 */
public final class Phone {
    /** Simple names of the services started so far, in order. */
    public static final List<String> started = new ArrayList<>();
    /** The application of the last reset. */
    private static GlobalState lastApp;

    private Phone() {
    }

    /**
     * Starts the process anew: the app and its libraries keep their database helper, object graph,
     * notification state, job manager and local broadcasts in static fields, which Robolectric
     * keeps from test to test while each test has a new application.
     */
    public static void reset() throws Exception {
        started.clear();
        if (lastApp != null) {
            // the last process's requests answer no more
            lastApp.getRequestQueue().cancelAll(request -> true);
        }
        lastApp = GlobalState.getInstance();
        set(Injector.class, "objectGraph", null);
        set(MainActivity.class, "databaseHelper", null);
        set(MainActivity.class, "mImageLoader", null);
        set(AlertListFragment.class, "databaseHelper", null);
        set(WatchLocationActivity.class, "databaseHelper", null);
        set(OpenHelperManager.class, "helper", null);
        set(NotificationUtils.class, "lastNotification", 0L);
        set(NotificationUtils.class, "playSound", true);
        set(JobManager.class, "instance", null);
        set(LocalBroadcastManager.class, "mInstance", null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the alert server stand-in on a free port and points the app's debug host at it. */
    public static AlertServer startServer() throws Exception {
        AlertServer server = new AlertServer(new File("stubs/alerts.json"),
                new File(System.getProperty("alerts.tls.keystore")), "changeit");
        server.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_debug_settings", true)
                .putString("serverIP", server.host())
                .commit();
        return server;
    }

    /** Gives the phone a GPS fix, as its location provider would. */
    public static void setLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12.6f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Answers the app's last permission request as a person tapping Allow would. */
    public static void allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(getMainLooper()).idle();
    }

    /** Starts, as Android would, every service the app asked to start; returns how many. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            started.add(type.getSimpleName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService((Class<IntentService>) type, intent)
                        .create().handleIntent().get();
                // done with its intent, the service stops and Android takes its foreground notice away
                if (shadowOf(service).getLastForegroundNotification() != null) {
                    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(shadowOf(service).getLastForegroundNotificationId());
                }
            } else {
                Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
            }
            shadowOf(getMainLooper()).idle();
            count++;
        }
        return count;
    }

    /**
     * Lets the app work (main looper, started services, answers from the network) until the
     * condition holds or 10 s have passed; returns the condition.
     */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Lets the app work for the given time, for what must not happen. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
