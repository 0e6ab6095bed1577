// Stand-in for Google Play services' maps Marker (host app on the phone): a marker placed on a
// GoogleMap, read back through its getters.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + ", snippet=" + snippet + ", " + icon + "}";
    }
}
