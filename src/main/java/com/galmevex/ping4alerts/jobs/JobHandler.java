/*
 * Factory the job manager calls with a tag to build the job to run. The two known tags map to new
 * LocationSyncJob and DatabaseCleanJob instances, and any other tag yields null.
 */
package com.galmevex.ping4alerts.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class JobHandler implements JobCreator {

    @Override
    public Job create(String tag) {

        switch (tag) {
            case LocationSyncJob.TAG:
                return new LocationSyncJob();

            case DatabaseCleanJob.TAG:
                return new DatabaseCleanJob();

            default:
                return null;
        }
    }
}
