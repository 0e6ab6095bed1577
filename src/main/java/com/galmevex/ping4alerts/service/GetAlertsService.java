/*
 * Runs as a foreground IntentService that posts the device's stored position and accuracy to the
 * alert server and stores the alerts it returns. onHandleIntent reads the coordinates into fields,
 * then either fetches unconditionally or only when the device has moved more than 200 meters and
 * more than 30 seconds have passed. The Volley request completes asynchronously. handleResponse
 * saves each alert and its geometries, notifies on new alerts, broadcasts a view refresh, records
 * the time and position, and leaves the foreground state. handleError leaves the foreground state
 * without recording a time, so a failed request does not delay the next attempt.
 */
package com.galmevex.ping4alerts.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.GeometryInfo;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.NoaaAlertParser;
import com.galmevex.ping4alerts.utils.NotificationUtils;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAlertsService extends IntentService {
    private static final Logger log = LoggerFactory.getLogger(GetAlertsService.class);
    private static final String TAG = "GetAlertsService";
    /**
     * In meters, compared with the result of Location.distanceTo.
     */
    private static final float VALID_DISTANCE_BETWEEN_UPDATE = 200f;
    /**
     * 30 seconds in milliseconds.
     */
    private static final long VALID_TIME_BETWEEN_UPDATE = TimeUnit.SECONDS.toMillis(30);
    // Epoch milliseconds as a long. Earlier versions kept a float under "last-location-update-time",
    // which getLong would refuse, so the long has its own key.
    private static final String LAST_LOCATION_UPDATE_TIME = "last-location-update-time-ms";
    /**
     * A missing extra defaults to true in onHandleIntent, so an intent built without it always
     * fetches.
     */
    public static final String FORCE_FETCH = "force-fetch-intent-extra";

    /**
     * now, currentLat and currentLng are set for each intent and read later by the asynchronous
     * response handler. now is both the timestamp given to new alerts and the saved last-update
     * time.
     */
    private long now;
    private float currentLat;
    private float currentLng;
    private Context mContext;
    private static final String REQUEST_QUEUE_TAG = "LocationUpdate";

    private static final String REQUEST_ONLY_NEW_ALERTS_KEY = "return_only_new_alerts";
    private static final String REQUEST_LAT_LNG_KEY = "lat_lon";
    private static final String REQUEST_ACCURACY_KEY = "accuracy";

    public GetAlertsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service started with startForegroundService must call startForeground promptly. Taking
        // the time modulo Integer.MAX_VALUE keeps the notification ID a non-negative int.
        startForeground((int) (System.currentTimeMillis() % Integer.MAX_VALUE), getNotification());

        mContext = this;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Missing keys read as 0, 0.
        currentLat = pref.getFloat("CurrentLatitude", 0);
        currentLng = pref.getFloat("CurrentLongitude", 0);
        now = System.currentTimeMillis();

        if (intent.getBooleanExtra(FORCE_FETCH, true)) {
            log.info("Forced location update / get alerts");
            getAlerts();
        } else {
            // Both checks must pass: moving 300 m only 10 s after the last update does not fetch.
            // Because of the &&, the time check runs only after the distance check passes.
            if (isValidDistanceSinceLastUpdate() && isValidTimeSinceLastUpdate()) {
                getAlerts();
            }
        }
    }

    private void getAlerts() {
        JSONObject params = new JSONObject();

        try {
            // Locale.US keeps '.' as the decimal mark, so the comma that separates the pair stays
            // unambiguous. For example, 40.7128 and -74.006 become "40.71280,-74.00600".
            params.put(REQUEST_LAT_LNG_KEY, String.format(Locale.US, "%.5f,%.5f",
                    currentLat, currentLng));
            // Accuracy is rounded to whole meters with an "m" suffix, for example 12.6 becomes
            // "13m".
            params.put(REQUEST_ACCURACY_KEY, String.format(Locale.US, "%.0fm",
                    Globals.getUserAccuracy(mContext)));
            params.put(REQUEST_ONLY_NEW_ALERTS_KEY, "true");

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    getEndpointUrl(), params, this::handleResponse, this::handleError);

            // Caching is disabled so each POST reaches the server instead of being answered from a
            // stored response.
            jsonObjReq.setShouldCache(false);

            GlobalState.getInstance().addToRequestQueue(jsonObjReq, REQUEST_QUEUE_TAG);
        } catch (JSONException e) {
            log.error("Failed to properly form the JSON request:", e);
        }
    }

    private void handleError(VolleyError volleyError) {
        log.error("Error sending location / getting alerts: " + volleyError.getMessage());
        // No last-update time or position is saved here, so the next non-forced run is not
        // throttled by this failed attempt.
        stopForeground(true);
    }

    private void handleResponse(JSONObject jsonObject) {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        if (jsonObject != null) {
            // Bodies of 20 characters or fewer are treated as having no alerts. For example,
            // {"x":[]} is 8 characters.
            if (jsonObject.toString().length() > 20) {
                Type t = new TypeToken<Map<String, List<AlertInfo>>>() {
                }.getType();

                Map<String, List<AlertInfo>> alertsByKey = gson.fromJson(jsonObject.toString(), t);
                // Only the first value of the top-level object is used, whatever its key is.
                List<AlertInfo> alerts = alertsByKey.values().iterator().next();

                if (alerts != null) {
                    log.info(String.format(Locale.US, "Got response of %d total alerts",
                            alerts.size()));

                    DatabaseHelper helper = MainActivity.getHelper();

                    for (AlertInfo alert : alerts) {
                        // An alert is new only when its existing list is present and empty. A null
                        // list counts as an update, so it gets no timestamp and no notification.
                        boolean isNew = alert.getExisting() != null && alert.getExisting().size() <= 0;

                        if (isNew) {
                            alert.setTimeReceived(now);
                        }
                        if (alert.isWeatherAlert()) {
                            NoaaAlertParser parser = new NoaaAlertParser(alert);
                            parser.parseAndSaveDescription();
                        }

                        try {
                            helper.getAlertInfoDao().createOrUpdate(alert);
                            // Geometries are written as separate rows linked to the saved alert
                            // only when the alert has no geometry collection. Each one is copied
                            // into a new GeometryInfo bound to the alert.
                            if (alert.getGeometryCollection() == null) {

                                for (GeometryInfo g : alert.getGeometries()) {
                                    GeometryInfo gi = new GeometryInfo(g.getType(), g.getShape_data(),
                                            alert);
                                    helper.getGeometryInfoDao().create(gi);
                                }
                            }
                        } catch (SQLException e) {
                            log.error("Error trying to update alert information.", e);
                        }

                        if (isNew) {
                            NotificationUtils.createNotification(mContext, alert);
                        }

                        log.info(String.format("Got %s alert for %s (id: %s)",
                                (isNew ? "a new" : "an updated"), alert.getTitle(), alert.get_id()));
                    }

                    // Sent once after the whole list is processed, not once for each alert.
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(new Intent("ping4alerts-refresh-alerts-view"));
                }
            } else {
                log.debug("Request finished but JSON response was: " + jsonObject.toString());
            }
        } else {
            log.debug("Request finished with no alerts found.");
        }

        // Runs for every response, including short or null ones, so the next non-forced check
        // measures from this request.
        setLastUpdateTimeAndLocation();
        stopForeground(true);
    }

    /**
     * Stores the position and time captured when the intent started, not when the response
     * arrived.
     */
    private void setLastUpdateTimeAndLocation() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = pref.edit();

        editor.putFloat("LastLatitude", currentLat);
        editor.putFloat("LastLongitude", currentLng);
        editor.putLong(LAST_LOCATION_UPDATE_TIME, now);

        editor.apply();
    }

    private boolean isValidDistanceSinceLastUpdate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean requiredDistanceTraveled;

        // With no saved position this is 0, 0, so the first non-forced run normally sees a large
        // distance and passes.
        Location lastLocation = new Location("LastLocation");
        lastLocation.setLatitude(pref.getFloat("LastLatitude", 0));
        lastLocation.setLongitude(pref.getFloat("LastLongitude", 0));

        Location currentLocation = new Location("CurrentLocation");
        currentLocation.setLatitude(currentLat);
        currentLocation.setLongitude(currentLng);

        float distance = lastLocation.distanceTo(currentLocation);
        log.info("Distance from the last location sent to server: " + distance + " meters");

        requiredDistanceTraveled = distance > VALID_DISTANCE_BETWEEN_UPDATE;

        return requiredDistanceTraveled;
    }

    private boolean isValidTimeSinceLastUpdate() {
        long now = System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With no saved time the default is one day ago, so the check passes: 86,400 s is greater
        // than 30 s.
        long lastUpdate = pref.getLong(LAST_LOCATION_UPDATE_TIME, now - TimeUnit.DAYS.toMillis(1));
        long timeSinceLastUpdate = now - lastUpdate;

        log.info("Time since the last location sent to server: " +
                TimeUnit.MILLISECONDS.toSeconds(timeSinceLastUpdate) + " seconds ago");

        return timeSinceLastUpdate > VALID_TIME_BETWEEN_UPDATE;
    }

    /**
     * A minimum-priority notification with an indeterminate progress bar that keeps the service in
     * the foreground during the request.
     */
    private Notification getNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "background-task-notification-channel")
                        .setSmallIcon(R.drawable.ic_stat_ping4_white)
                        .setOnlyAlertOnce(true)
                        .setProgress(0, 0, true)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentTitle("Checking for Alerts...");

        return builder.build();
    }

    private String getEndpointUrl() {
        return String.format(Locale.US, "https://%s/api/v2/location_updates/%s.json",
                Globals.getHost(mContext), Globals.getMobileId(mContext));
    }

    /**
     * Uses startForegroundService, which is why onHandleIntent calls startForeground first.
     */
    public static void init(Context context, boolean forceFetch) {
        Intent intent = new Intent(context, GetAlertsService.class);
        intent.putExtra(FORCE_FETCH, forceFetch);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Non-forced, so the fetch happens only when the distance and time checks pass.
     */
    public static void init(Context context) {
        GetAlertsService.init(context, false);
    }
}
