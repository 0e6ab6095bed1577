/*
 * Restarts the location pipeline after the app is updated. If fine or coarse location permission
 * is granted, it re-registers activity-recognition updates, starts a location sync and schedules
 * the periodic sync job. Otherwise it only logs.
 */
package com.galmevex.ping4alerts.receivers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.galmevex.ping4alerts.jobs.LocationSyncJob;
import com.galmevex.ping4alerts.service.ActivityRecognitionIntentService;
import com.galmevex.ping4alerts.service.LocationSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class OnPackageUpdateReceiver extends BroadcastReceiver {
    private static final Logger log = LoggerFactory.getLogger(OnPackageUpdateReceiver.class);

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("The app has been updated...");

        // Both permissions must be denied to skip the restart, so having only coarse location is
        // enough to continue.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            log.info("...but location permissions aren't enabled");
        } else {
            log.info("Starting/restarting all location services...");
            // These three calls run only together, so one permission check gates all of the
            // location work.
            ActivityRecognitionIntentService.initActivityRecognitionService(context);
            LocationSyncService.init(context);
            LocationSyncJob.scheduleJob();
        }
    }
}
