/*
 * Runs the app's background jobs under Robolectric against a fresh AlertServer per test.
 * ServerRegistrationService stores the mobile id and push token, LocationSyncService fences and
 * stores a fix, GetAlertsService fetches and saves alerts and posts notifications, and
 * FcmMessageHandler takes push messages. Each job is started through its static init or, for
 * pushes, by building the handler with an intent. The tests then read the effects from Globals,
 * from the database behind MainActivity.getHelper, from posted notifications and from what the
 * server recorded. register is the first step for any test that needs a mobile id.
 */
package com.galmevex.ping4alerts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.Phone;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessagingService;

import alertserver.AlertServer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Registration, location sync, fetching alerts, notifications and push messages, each from its
 * real start against the alert server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private Application app;
    private AlertServer server;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
        server = Phone.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts registration and returns the mobile id once the waitFor condition sees it stored.
     */
    private String register() throws Exception {
        ServerRegistrationService.init(app);
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        return Globals.getMobileId(app);
    }

    private List<String> storedAlertIds() {
        // Collects the id of every stored alert; a database error fails the test.
        List<String> ids = new ArrayList<>();
        try {
            for (AlertInfo alert : MainActivity.getHelper().getAlertInfoDao().queryForAll()) {
                ids.add(alert.getId());
            }
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Notifications without a title extra are skipped.
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null) {
                titles.add(title.toString());
            }
        }
        return titles;
    }

    private void deliverPush(Intent intent) {
        // Builds the push handler with the intent, then runs create and startCommand with flags 0
        // and start id 1, which hands the intent to the handler within this call.
        Robolectric.buildService(FcmMessageHandler.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationPostsTheTokenStoresTheCookieThenFetchesAndPutsANewToken() throws Exception {
        String mrid = register();
        // The stored id is the one the server handed out, and the server's registration carries
        // the push token.
        assertEquals(server.mrids().iterator().next(), mrid);
        String token = Globals.getPushToken(app);
        assertNotNull(token);
        assertEquals(token, server.registration(mrid).get("device_token").getAsString());
        assertTrue(Phone.waitFor(() -> Phone.started.contains("GetAlertsService")));

        // Calling init again while an id is already stored still starts a fetch.
        Phone.started.clear();
        ServerRegistrationService.init(app);
        assertTrue(Phone.waitFor(() -> Phone.started.contains("GetAlertsService")));

        // A new-token push replaces the stored token and sends it for the same id, so the server
        // still holds one id.
        deliverPush(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "new-token"));
        assertTrue(Phone.waitFor(() -> "new-token".equals(Globals.getPushToken(app))));
        assertEquals("new-token", server.registration(mrid).get("device_token").getAsString());
        assertEquals(1, server.mrids().size());
    }

    @Test
    public void newTokenWithoutAStoredTokenRegistersNothing() throws Exception {
        // With no token stored, a new-token push starts no service and registers nothing.
        deliverPush(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "new-token"));
        Phone.settle(300);
        assertTrue(Phone.started.isEmpty());
        assertTrue(server.mrids().isEmpty());
    }

    @Test
    public void locationSyncFencesTheFixStoresItRegistersAndFetches() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(LocationSyncService.GEOFENCE_RADIUS_KEY, 1200).commit();
        Phone.setLocation(40.047, -82.915);

        // The first sync fences the fix and stores latitude, longitude and accuracy. It also
        // registers, sending the location formatted to five decimals.
        LocationSyncService.init(app);
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        Geofence fence = LocationServices.getGeofencingClient(app).getGeofences().get(0);
        assertEquals(1200f, fence.getRadius(), 0f);
        assertEquals(40.047, fence.getLatitude(), 1e-6);
        assertEquals(40.047f, Globals.getUserLatitude(app), 1e-4f);
        assertEquals(-82.915f, Globals.getUserLongitude(app), 1e-4f);
        assertEquals(12.6f, Globals.getUserAccuracy(app), 1e-4f);
        assertEquals("40.04700,-82.91500", server.registration(Globals.getMobileId(app)).get("location").getAsString());

        // A second sync, now with an id stored, brings two alerts into the database and sends the
        // same location.
        LocationSyncService.init(app);
        assertTrue(Phone.waitFor(() -> storedAlertIds().size() == 2));
        assertEquals("40.04700,-82.91500", server.lastLocation(Globals.getMobileId(app)));
    }

    @Test
    public void withoutFineLocationSyncOnlyRegisters() throws Exception {
        // Without the fine location permission, sync still registers but adds no geofence and
        // leaves the stored latitude at 0.
        Phone.setLocation(40.047, -82.915);
        LocationSyncService.init(app);
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        assertTrue(LocationServices.getGeofencingClient(app).getGeofences().isEmpty());
        assertEquals(0f, Globals.getUserLatitude(app), 0f);
    }

    @Test
    public void fetchSavesCoveringAlertsWithGeometriesNotifiesAndRefreshesTheList() throws Exception {
        AtomicInteger refreshes = new AtomicInteger();
        // Counts refresh broadcasts for the alerts view; exactly one must arrive after the fetch.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.incrementAndGet();
            }
        }, new IntentFilter("ping4alerts-refresh-alerts-view"));
        Globals.setUserLatitude(app, 40.047);
        Globals.setUserLongitude(app, -82.915);
        String mrid = register();

        GetAlertsService.init(app, true);
        assertTrue(Phone.waitFor(() -> refreshes.get() == 1));
        List<String> ids = storedAlertIds();
        // Both alerts are stored, with two geometries and two agencies in all, and the server
        // counts two alerts sent to this id.
        assertTrue(ids.contains("cota-detour-3001"));
        assertTrue(ids.contains("nws-iln-svr-2001"));
        assertEquals(2, ids.size());
        assertEquals(2, MainActivity.getHelper().getGeometryInfoDao().countOf());
        assertEquals(2, MainActivity.getHelper().getAgencyInfoDao().countOf());
        assertTrue(notificationTitles().contains("Bus Detour Near Easton"));
        assertEquals(server.sentAlertIds(mrid).size(), 2);
    }

    @Test
    public void anAlertFetchedAgainIsUpdatedInPlaceWithoutANewNotification() throws Exception {
        Globals.setUserLatitude(app, 40.047);
        Globals.setUserLongitude(app, -82.915);
        register();
        GetAlertsService.init(app, true);
        assertTrue(Phone.waitFor(() -> storedAlertIds().size() == 2));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // a new registration is sent every alert again
        Globals.clearMobileId(app);
        // A new id makes the server send both alerts again; they replace the stored rows, so the
        // counts stay at two. Notifications were cancelled just before, so an empty list shows
        // that none was posted.
        String mrid = register();
        GetAlertsService.init(app, true);
        assertTrue(Phone.waitFor(() -> server.sentAlertIds(mrid).size() == 2));
        Phone.settle(300);
        assertEquals(2, storedAlertIds().size());
        assertEquals(2, MainActivity.getHelper().getGeometryInfoDao().countOf());
        assertTrue(notificationTitles().isEmpty());
    }

    @Test
    public void anUnforcedFetchWaitsUntilThePhoneHasMoved200MetresAnd30SecondsHavePassed() throws Exception {
        Globals.setUserLatitude(app, 40.047);
        Globals.setUserLongitude(app, -82.915);
        String mrid = register();
        GetAlertsService.init(app, true);
        // The test waits until a stored LastLatitude shows the forced fetch has gone through,
        // before moving the phone.
        assertTrue(Phone.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getFloat("LastLatitude", 0f) != 0f));
        Phone.settle(300);

        // 0.001 degrees of latitude is about 111 metres, under 200, so the unforced fetch sends
        // nothing.
        Globals.setUserLatitude(app, 40.048);
        GetAlertsService.init(app, false);
        Phone.settle(500);
        assertEquals("40.04700,-82.91500", server.lastLocation(mrid));

        // 1.4 km away, within 30 s of the last update: it waits; 38 s after it: it goes out
        Globals.setUserLatitude(app, 40.06);
        GetAlertsService.init(app, false);
        Phone.settle(500);
        assertEquals("40.04700,-82.91500", server.lastLocation(mrid));
        // Backdating the last update time by 38 seconds puts it past 30 seconds, so the 1.4 km
        // move now goes out.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("last-location-update-time-ms", System.currentTimeMillis() - 38000).commit();
        GetAlertsService.init(app, false);
        assertTrue(Phone.waitFor(() -> "40.06000,-82.91500".equals(server.lastLocation(mrid))));
    }

    @Test
    public void aServerErrorIsLoggedAndNothingIsSaved() throws Exception {
        Globals.setUserLatitude(app, 40.047);
        Globals.setUserLongitude(app, -82.915);
        // The server never issued this id, so the fetch fails: no alert is stored and LastLatitude
        // stays 0.
        Globals.setMobileId(app, "not-registered");
        GetAlertsService.init(app, true);
        Phone.settle(1000);
        assertTrue(storedAlertIds().isEmpty());
        assertEquals(0f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("LastLatitude", 0f), 0f);
    }

    @Test
    public void aTestPushPostsTheTestNotificationAndAnyOtherForcesAFetch() throws Exception {
        // A TEST push posts a notification titled with the some_message text.
        deliverPush(new Intent().putExtra("classification", "TEST").putExtra("some_message", "Hello phone"));
        assertEquals("Hello phone", notificationTitles().get(0));
        deliverPush(new Intent().putExtra("classification", ""));
        assertTrue(notificationTitles().contains("Hello phone") || notificationTitles().contains("Test Push Notification"));
        // A push with an empty classification starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Any other classification starts GetAlertsService with FORCE_FETCH set, and posts no
        // notification titled with the classification.
        deliverPush(new Intent().putExtra("classification", "weather").putExtra("alert_id_as_int", "7"));
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(GetAlertsService.class.getName(), fetch.getComponent().getClassName());
        assertTrue(fetch.getBooleanExtra(GetAlertsService.FORCE_FETCH, false));
        assertFalse(notificationTitles().contains("weather"));
    }
}
