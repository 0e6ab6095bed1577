// Stand-in for Google Play services' location GeofencingEvent (host app on the phone): the
// geofence transition (or error) the host puts into the broadcast it sends to the app.
package com.google.android.gms.location;

import android.content.Intent;

public final class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";

    private final int errorCode;
    private final int transition;

    private GeofencingEvent(int errorCode, int transition) {
        this.errorCode = errorCode;
        this.transition = transition;
    }

    /** The event in a broadcast from the host; null only for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER
                && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = -1;
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), transition);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** A Geofence.GEOFENCE_TRANSITION_* value, or -1 for an error event. */
    public int getGeofenceTransition() {
        return transition;
    }

    // ---- Host side, for tests: the extras the host sends. ----

    /** Extras of a transition event (Geofence.GEOFENCE_TRANSITION_*). */
    public static Intent newTransitionIntent(int transition) {
        return new Intent().putExtra(EXTRA_ERROR_CODE, -1).putExtra(EXTRA_TRANSITION, transition);
    }

    /** Extras of an error event (e.g. 1000, geofence service not available). */
    public static Intent newErrorIntent(int errorCode) {
        return new Intent().putExtra(EXTRA_ERROR_CODE, errorCode).putExtra(EXTRA_TRANSITION, -1);
    }
}
