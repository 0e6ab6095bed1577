/*
 * Handles an alarm broadcast aimed at this receiver. It first cancels the matching pending alarm,
 * then, unless neither fine nor coarse location is granted, starts activity recognition, the
 * location sync service and the periodic sync job.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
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

/**
 *  Receives a one-time alarm, cancels it and starts the location tracking services.
 */
public class OnAlarmReceiver extends BroadcastReceiver {
  private static final Logger log = LoggerFactory.getLogger(OnAlarmReceiver.class);
  public OnAlarmReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    log.info("OnAlarmReceiver was called for the last time, starting new tracking services...");

    // Cancel the alarm so that it fires only once
    Intent receiverIntent = new Intent(context, OnAlarmReceiver.class);
    // AlarmManager.cancel matches an equal Intent, so this rebuilds the same component intent with
    // request code 0 and flags 0. The cancel only takes effect if the alarm was set with an
    // equivalent PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);

    // Returns only when both permissions are missing; either one alone is enough to continue.
    if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED)
        && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED)) {
      log.info("...but location permissions aren't enabled");
      return;
    }

    ActivityRecognitionIntentService.initActivityRecognitionService(context);
    LocationSyncService.init(context);
    // Unlike OnBootReceiver, this path also schedules the periodic sync job.
    LocationSyncJob.scheduleJob();

  }
}
