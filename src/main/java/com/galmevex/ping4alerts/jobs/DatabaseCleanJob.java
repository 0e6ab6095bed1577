/*
 * Periodic background job that permanently deletes alert rows that are either soft-deleted or
 * ended more than 60 days ago. scheduleJob registers it once with the job manager to run about
 * every two days while the battery is not low, and JobHandler creates an instance when the tag
 * fires. The job returns success even when the delete throws an SQLException, so a failed delete
 * is only logged and waits for the next periodic run.
 */
package com.galmevex.ping4alerts.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;

import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseCleanJob extends Job {

    private static final Logger log = LoggerFactory.getLogger(DatabaseCleanJob.class);
    static final String TAG = "database-clean-job";

    /**
     * Retention in days for alerts past their end time; used both in the cutoff and in the log
     * message.
     */
    private static final int FINAL_RETENTION_PERIOD = 60;
    @Override
    protected Result onRunJob(Params params) {

        log.info("Beginning database clean periodic job", TAG);
        try
        {
            final DeleteBuilder<AlertInfo, Integer> deleteBuilder =
                    MainActivity.getHelper().getAlertInfoDao().deleteBuilder();

            // end_at is compared in epoch seconds: the cutoff is now minus 60 days in
            // milliseconds, truncated to seconds. For example, at now = 10,000,000,000 ms the
            // cutoff is (10,000,000,000 − 5,184,000,000) / 1000 = 4,816,000 s. Rows match if
            // either condition holds.
            deleteBuilder.where().eq("deleted", true).or().lt("end_at",
                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()
                            - TimeUnit.DAYS.toMillis(FINAL_RETENTION_PERIOD)));

            PreparedDelete<AlertInfo> preparedDeletion = deleteBuilder.prepare();
            // The prepared delete is compiled against a read-write connection from the helper's
            // connection source and executed as an update statement.
            CompiledStatement deletion = preparedDeletion.compile(MainActivity.getHelper().getConnectionSource().getReadWriteConnection(), StatementBuilder.StatementType.DELETE);
            deletion.runUpdate();
            log.info("Successfully removed soft deleted alerts and alerts which ended over "  + FINAL_RETENTION_PERIOD + " days ago");
        } catch (SQLException ex)
        {
            log.error("Error trying to permanently remove deleted alerts", ex);
        }

        return Result.SUCCESS;
    }

    public static void scheduleJob() {

        // An existing request under this tag stops a second registration, so repeated calls keep a
        // single periodic job.
        Set<JobRequest> allJobs = JobManager.instance().getAllJobRequestsForTag(DatabaseCleanJob.TAG);
        if (!allJobs.isEmpty())
            return;

        // Runs every two days with a two-hour flex window, and the battery-not-low requirement is
        // enforced.
        int jobId = new JobRequest.Builder(DatabaseCleanJob.TAG)
                .setPeriodic(TimeUnit.DAYS.toMillis(2), TimeUnit.HOURS.toMillis(2))
                .setRequiresBatteryNotLow(true)
                .setRequirementsEnforced(true)
                .build()
                .schedule();

        log.info("Database Clean Job created with id: " + jobId);
    }
}
