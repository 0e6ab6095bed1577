// Stand-in for Google Play services' location GeofencingClient (host app on the phone): keeps the
// added geofences with the PendingIntent to send their transitions to; a test plays the host and
// sends a transition through sendTransition.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private final Context context;
    /** Geofences by request id; adding one with a known id replaces it. */
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> pendingIntents = new LinkedHashMap<>();

    GeofencingClient(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            return Tasks.forException(new IllegalArgumentException("PendingIntent can not be null."));
        }
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            pendingIntents.put(geofence.getRequestId(), pendingIntent);
        }
        return Tasks.forResult(null);
    }

    // ---- Host side, for tests. ----

    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(geofences.values());
    }

    /**
     * Sends, as the host would, a transition to the PendingIntent of every geofence watching for
     * it (each PendingIntent once). Returns how many were sent.
     */
    public int sendTransition(int transition) throws PendingIntent.CanceledException {
        List<PendingIntent> targets = new ArrayList<>();
        synchronized (this) {
            for (Geofence geofence : geofences.values()) {
                PendingIntent target = pendingIntents.get(geofence.getRequestId());
                if ((geofence.getTransitionTypes() & transition) != 0 && !targets.contains(target)) {
                    targets.add(target);
                }
            }
        }
        for (PendingIntent target : targets) {
            target.send(context, 0, GeofencingEvent.newTransitionIntent(transition));
        }
        return targets.size();
    }
}
