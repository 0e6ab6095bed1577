/*
 * Runs as a foreground IntentService that refreshes the device's single geofence and its stored
 * location. With fine-location permission it takes the fused provider's last known location and
 * draws an exit-only circular geofence around it. The radius is the one
 * ActivityRecognitionIntentService stored, or 250 m if none is stored. It then saves latitude,
 * longitude and accuracy through Globals and starts ServerRegistrationService. Without fine
 * permission it only starts ServerRegistrationService. Leaving the fence sends a broadcast to
 * GeofenceTransitionsIntentService.
 */
package com.galmevex.ping4alerts.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.galmevex.ping4alerts.events.GeofenceTransitionsIntentService;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.Globals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSyncService extends IntentService {
    private static final Logger log = LoggerFactory.getLogger(LocationSyncService.class);
    private static final String TAG = "LocationSyncService";
    /**
     * All radii are in meters. The small radius equals the minimum, so 250 passes the >= check in
     * ActivityRecognitionIntentService.
     */
    public static final int GEOFENCE_MINIMUM_RADIUS = 250;
    public static final int GEOFENCE_SMALL_RADIUS = GEOFENCE_MINIMUM_RADIUS;
    public static final int GEOFENCE_MED_RADIUS = 1200;
    public static final int GEOFENCE_LARGE_RADIUS = 4800;
    public static final String GEOFENCE_RADIUS_KEY = "geofence-radius-key";
    /**
     * Adding a geofence whose request ID already exists replaces it, so each sync leaves exactly
     * one fence.
     */
    private static final String GEOFENCE_ID = "only-geofence-that-should-exist";
    private static final int GEOFENCE_REQUEST_CODE = 0;
    private PendingIntent mGeofencePendingIntent;

    public LocationSyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Required promptly after startForegroundService. The time-based ID is kept non-negative
        // by the modulo.
        startForeground((int) (System.currentTimeMillis() % Integer.MAX_VALUE), getNotification());

        LocationSyncService service = this;
        // Only fine permission is checked here, so a device with coarse-only permission takes the
        // else branch, even though getLocation would accept coarse.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The callback runs asynchronously after onHandleIntent returns. If no last location
            // is available it is skipped, and neither registration nor stopForeground happens from
            // this branch.
            getLocation(location -> {
                log.info("Got new location lat:" + location.getLatitude() +
                        ", lng: " + location.getLongitude());
                // If activity recognition has not stored a radius yet, the fence uses 250 m.
                int radius = PreferenceManager.getDefaultSharedPreferences(service)
                        .getInt(GEOFENCE_RADIUS_KEY, GEOFENCE_SMALL_RADIUS);
                Geofence geofence = createGeofence(location, radius);
                log.info(radius + " meter geofence created around device");
                GeofencingClient geofencingClient = LocationServices.getGeofencingClient(service);
                geofencingClient.addGeofences(createGeofencingRequest(geofence),
                        getGeofencePendingIntent());
                Globals.setUserLongitude(service, location.getLongitude());
                Globals.setUserLatitude(service, location.getLatitude());
                Globals.setUserAccuracy(service, location.getAccuracy());
                ServerRegistrationService.init(service);
                service.stopForeground(true);
            });
        } else {
            ServerRegistrationService.init(this);
            stopForeground(true);
        }
    }

    @SuppressLint("MissingPermission")
    private void getLocation(final OnLocation onLocation) {
        // Returns without calling onLocation, so the caller's callback simply never runs.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);

        // getLastLocation returns a cached fix that can be null. The null check keeps the callback
        // from receiving one.
        locationClient.getLastLocation()
                .addOnSuccessListener(loc -> {
                    if (loc != null)
                        onLocation.received(loc);
                });
    }

    private GeofencingRequest createGeofencingRequest(Geofence geofence) {
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofence(geofence)
                .build();
    }

    private Geofence createGeofence(Location location, int radius) {
        // The fence never expires, so it stays until the next sync replaces it under the same ID.
        return new Geofence.Builder()
                .setRequestId(GEOFENCE_ID)
                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    /**
     * Cached for this service instance. Using the same request code and target yields the same
     * PendingIntent on later calls anyway.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the pending intent once it has been created
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        mGeofencePendingIntent = PendingIntent.getBroadcast(this, GEOFENCE_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return mGeofencePendingIntent;
    }

    private Notification getNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "background-task-notification-channel")
                        .setSmallIcon(R.drawable.ic_stat_ping4_white)
                        .setOnlyAlertOnce(true)
                        .setProgress(0, 0, true)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentTitle("Checking Location...");

        return builder.build();
    }

    /**
     * Uses startForegroundService, which is why onHandleIntent calls startForeground before doing
     * any work.
     */
    public static void init(Context context) {
        Intent intent = new Intent(context, LocationSyncService.class);
        ContextCompat.startForegroundService(context, intent);
    }
}
