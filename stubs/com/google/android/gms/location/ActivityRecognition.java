// Stand-in for Google Play services' location ActivityRecognition (host app on the phone): hands
// out the activity-recognition client, one per application.
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {
    private static ActivityRecognitionClient client;

    private ActivityRecognition() {
    }

    public static synchronized ActivityRecognitionClient getClient(Context context) {
        Context app = LocationServices.applicationOf(context);
        if (client == null || client.getContext() != app) {
            client = new ActivityRecognitionClient(app);
        }
        return client;
    }
}
