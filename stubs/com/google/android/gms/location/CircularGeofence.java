// Stand-in for Google Play services' location geofence (host app on the phone): the circular
// geofence Geofence.Builder makes.
package com.google.android.gms.location;

/**
 * The expiration duration is stored as given and shown only by toString; nothing in this stub ever
 * makes the geofence expire or drops it.
 */
final class CircularGeofence implements Geofence {
    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;
    private final long expirationDuration;

    CircularGeofence(String requestId, double latitude, double longitude, float radius,
                     int transitionTypes, long expirationDuration) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expirationDuration = expirationDuration;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public int getTransitionTypes() {
        return transitionTypes;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                + "m transitions=" + transitionTypes + " expires=" + expirationDuration + "]";
    }
}
