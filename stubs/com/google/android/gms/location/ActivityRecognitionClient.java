// Stand-in for Google Play services' location ActivityRecognitionClient (host app on the phone):
// keeps the requested update interval and PendingIntent; a test plays the host and sends a
// detected activity through sendResult.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {
    private final Context context;
    private PendingIntent pendingIntent;
    private long detectionIntervalMillis = -1;

    ActivityRecognitionClient(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    public synchronized Task<Void> requestActivityUpdates(long detectionIntervalMillis,
                                                          PendingIntent callbackIntent) {
        if (callbackIntent == null) {
            return Tasks.forException(new IllegalArgumentException("PendingIntent can not be null."));
        }
        if (detectionIntervalMillis < 0) {
            return Tasks.forException(new IllegalArgumentException(
                    "Negative detectionIntervalMillis: " + detectionIntervalMillis));
        }
        this.detectionIntervalMillis = detectionIntervalMillis;
        this.pendingIntent = callbackIntent;
        return Tasks.forResult(null);
    }

    // ---- Host side, for tests. ----

    public synchronized PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /** The interval last requested, or -1 before any request. */
    public synchronized long getDetectionIntervalMillis() {
        return detectionIntervalMillis;
    }

    /** Sends, as the host would, a result to the requested PendingIntent; false if none. */
    public boolean sendResult(ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        PendingIntent target = getPendingIntent();
        if (target == null) {
            return false;
        }
        target.send(context, 0, result.toIntent());
        return true;
    }
}
