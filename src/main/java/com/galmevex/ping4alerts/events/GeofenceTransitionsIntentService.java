/*
 * Broadcast receiver that turns geofence exit broadcasts into a location sync. It parses the
 * intent as a geofencing event and drops events that report an error. It starts
 * LocationSyncService only when the transition is an exit and fine location permission is still
 * granted. Any other transition type is ignored without logging.
 */
package com.galmevex.ping4alerts.events;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.galmevex.ping4alerts.service.LocationSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeofenceTransitionsIntentService extends BroadcastReceiver {

    private static Logger log = LoggerFactory.getLogger(GeofenceTransitionsIntentService.class);

    public GeofenceTransitionsIntentService() {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An errored event carries no usable transition, so processing stops after logging.
        if (geofencingEvent.hasError()) {
            log.error("Error in geofencing event", geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Permission is checked again at receive time because it can be revoked after the
            // geofence was registered. Without it, the sync service is not started and only a log
            // line is written.
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                log.info("Geofence Exited, starting location sync service");
                LocationSyncService.init(context);
                return;
            } else
                log.info("Geofence Exited, but location permissions have since been denied.");
        }
    }
}
