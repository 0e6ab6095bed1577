// Stand-in for Google Play services' maps BitmapDescriptor (host app on the phone): the image of
// a marker, kept as what it was made from (a default marker hue or a drawable resource).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;
    final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "BitmapDescriptor{resource=" + resourceId + "}"
                : "BitmapDescriptor{hue=" + hue + "}";
    }
}
