/*
 * Periodic job that keeps alert data current. Every two hours, on a connected network and with
 * battery not low, it starts LocationSyncService when fine location permission is granted.
 * Otherwise it starts ServerRegistrationService with its flag set to true. scheduleJob registers
 * the request once per tag, and JobHandler builds the job from that tag.
 */
package com.galmevex.ping4alerts.jobs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.service.ServerRegistrationService;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSyncJob extends Job {

    static final String TAG = "location-sync-job";
    private static final Logger log = LoggerFactory.getLogger(LocationSyncJob.class);

    @Override
    protected Result onRunJob(Params params) {

        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Without location permission the location sync is skipped, and the job falls back to the
        // registration service with true. That is the same call the debug-server preference makes
        // when the host changes.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            log.info("Periodic job has fired, refreshing location sync service");
            LocationSyncService.init(getContext());
        } else {
            log.info("Periodic job has fired, but location permissions are off, so check registration, then getAlerts");
            ServerRegistrationService.init(getContext(),true);
        }

        return Result.SUCCESS;
    }

    public static void scheduleJob() {

        Set<JobRequest> allJobs = JobManager.instance().getAllJobRequestsForTag(LocationSyncJob.TAG);
        if (!allJobs.isEmpty())
            return;

        // Runs every two hours with a 30-minute flex window, only on a connected network, with the
        // battery requirement enforced. The call does nothing once a request with this tag already
        // exists.
        int jobId = new JobRequest.Builder(LocationSyncJob.TAG)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setPeriodic(TimeUnit.HOURS.toMillis(2), TimeUnit.MINUTES.toMillis(30))
                .setRequiresBatteryNotLow(true)
                .setRequirementsEnforced(true)
                .build()
                .schedule();

        log.info("Periodic LocationSync Job created with id: " + jobId);
    }
}
