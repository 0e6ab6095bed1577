/*
 * Receives activity-recognition broadcasts and turns the most probable activity into a geofence
 * radius. The radius is stored in default shared preferences under the key LocationSyncService
 * reads when it builds its geofence. initActivityRecognitionService registers this receiver
 * through a PendingIntent with a 20-minute update interval. onReceive maps the activity type to a
 * radius and stores it when it is valid. It restarts LocationSyncService when the user leaves the
 * vehicle radius, so the wide fence is redrawn at the new size around the current position.
 */
package com.galmevex.ping4alerts.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRecognitionIntentService extends BroadcastReceiver {
    private static final Logger log = LoggerFactory.getLogger(ActivityRecognitionIntentService.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing value reads as 0, which never equals the large radius, so the first stored
            // radius cannot trigger a resync.
            int oldRadius = pref.getInt(LocationSyncService.GEOFENCE_RADIUS_KEY, 0);
            int newRadius = determineGeofenceRadiusByActivity(activity);
            // Unmapped activities return -1, which is below the 250-meter minimum, so the stored
            // radius is left unchanged.
            if (newRadius >= LocationSyncService.GEOFENCE_MINIMUM_RADIUS) {
                pref.edit().putInt(LocationSyncService.GEOFENCE_RADIUS_KEY, newRadius).apply();
                // A resync happens only on the move out of 4800. For example, old 4800 and new
                // 1200 (bicycle) restarts the sync. Old 250 and new 4800 just stores the value,
                // which takes effect at the next geofence build.
                if (oldRadius == LocationSyncService.GEOFENCE_LARGE_RADIUS
                        && newRadius != LocationSyncService.GEOFENCE_LARGE_RADIUS) {
                    log.info("Seems like we aren't in a car anymore, let's update our location");
                    LocationSyncService.init(context);
                }
            }
        }
    }

    /**
     * Maps walking, running and on-foot to 250 meters, bicycle to 1200 and vehicle to 4800. Any
     * other type, such as still or unknown, returns -1 as "no decision".
     */
    private int determineGeofenceRadiusByActivity(DetectedActivity activity) {
        switch (activity.getType()) {
            case DetectedActivity.WALKING:
                return LocationSyncService.GEOFENCE_SMALL_RADIUS;
            case DetectedActivity.RUNNING:
            case DetectedActivity.ON_FOOT:
                return LocationSyncService.GEOFENCE_SMALL_RADIUS;
            case DetectedActivity.IN_VEHICLE:
                return LocationSyncService.GEOFENCE_LARGE_RADIUS;
            case DetectedActivity.ON_BICYCLE:
                return LocationSyncService.GEOFENCE_MED_RADIUS;
            default:
                return -1;
        }
    }

    public static void initActivityRecognitionService(Context context) {
        ActivityRecognitionClient activityRecognitionClient = ActivityRecognition.getClient(context);
        Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, and
        // the client replaces updates already requested for that PendingIntent instead of adding
        // more.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        activityRecognitionClient
                .requestActivityUpdates(TimeUnit.MINUTES.toMillis(20), pendingIntent)
                .addOnCompleteListener(task -> log.info("Connected to user activity updates"))
                .addOnFailureListener(e -> log.error("Error connecting to user activity updates: {}",
                        e.getMessage()));
    }
}
