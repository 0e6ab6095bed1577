// Stand-in for Google Play services' maps OnMapReadyCallback (host app on the phone): told when a
// SupportMapFragment's GoogleMap can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
