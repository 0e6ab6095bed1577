// Stand-in for Google Play services' LocationServices (host app on the phone): hands out the fused
// location client and the geofencing client (one per application, so its geofences are kept).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private static GeofencingClient geofencingClient;

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(applicationOf(context));
    }

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context app = applicationOf(context);
        if (geofencingClient == null || geofencingClient.getContext() != app) {
            geofencingClient = new GeofencingClient(app);
        }
        return geofencingClient;
    }

    static Context applicationOf(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
