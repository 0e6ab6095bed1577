/*
 * Restarts activity recognition and the location sync service after a reboot broadcast, but only
 * while fine or coarse location permission is held. The periodic sync job is deliberately not
 * scheduled on this path.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.galmevex.ping4alerts.service.ActivityRecognitionIntentService;
import com.galmevex.ping4alerts.service.LocationSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives device restart events and starts/restarts location tracking services.
 */
public class OnBootReceiver extends BroadcastReceiver {
  private static final Logger log = LoggerFactory.getLogger(OnBootReceiver.class);
  public OnBootReceiver() {
  }

  @Override
  @SuppressLint("UnsafeProtectedBroadcastReceiver")
  public void onReceive(Context context, Intent intent) {
    log.info("The device has been restarted");

    // Either permission is enough; services start unless both are denied.
    if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED)
        || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED)) {
      log.info("Starting/restarting location services, except periodic sync job (it starts itself after boot)...");
      ActivityRecognitionIntentService.initActivityRecognitionService(context);
      LocationSyncService.init(context);
    }
  }
}
