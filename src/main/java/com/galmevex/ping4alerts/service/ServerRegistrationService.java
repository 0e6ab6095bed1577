/*
 * Registers this device with the alert server and then hands over to GetAlertsService.
 * onHandleIntent runs in the foreground and chooses a path. A new FCM token is registered
 * directly. A stored mobile id skips registration. With neither, a token is fetched first.
 * registerWithServer builds a JSON body from the location, device and app details and queues a
 * Volley POST, or a PUT to the existing registration. Its success listener stores the returned
 * cookie as the mobile id and the token as the push token, then calls back so alerts are fetched.
 */
package com.galmevex.ping4alerts.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.galmevex.ping4alerts.data.MobileRegistration;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.Callback;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRegistrationService extends IntentService {
    private static final String TAG = "ServerRegistrationService";

    private static final String REQUEST_DEVICE_TOKEN_KEY = "device_token";
    private static final String REQUEST_LOCATION_KEY = "location";
    private static final String REQUEST_DEVICE_TYPE_KEY = "device_type";
    private static final String REQUEST_DEVICE_MODEL_KEY = "device_model";
    private static final String REQUEST_DEVICE_OS_VERSION_KEY = "device_os_version";
    private static final String REQUEST_APP_VERSION_KEY = "app_version";
    private static final String REQUEST_APP_FLAVOR_KEY = "app_flavor";

    /**
     * This extra is present only when the token overload of init is used, and its presence selects
     * the direct registration branch.
     */
    private static final String FCM_TOKEN = "fcm-token-intent-extra";

    private static final Logger log = LoggerFactory.getLogger(ServerRegistrationService.class);

    /**
     * Set at the start of onHandleIntent. The Volley listeners and helper methods read it later.
     */
    private Context mContext;

    public ServerRegistrationService() {
        super(TAG);
    }

    public static void init(Context context, String fcmToken) {
        Intent intent = new Intent(context, ServerRegistrationService.class);
        intent.putExtra(FCM_TOKEN, fcmToken);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * forceFetch travels under the force-fetch extra and is handed on to GetAlertsService.
     */
    public static void init(Context context, boolean forceFetch) {
        Intent intent = new Intent(context, ServerRegistrationService.class);
        intent.putExtra(GetAlertsService.FORCE_FETCH, forceFetch);

        ContextCompat.startForegroundService(context, intent);
    }

    public static void init(Context context) {
        init(context, false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A time-based id keeps this notification apart from notifications that use small fixed
        // ids.
        int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        startForeground(notificationId, getNotification());

        mContext = this;

        final boolean forceFetch = intent.getBooleanExtra(GetAlertsService.FORCE_FETCH, false);
        final String fcmToken = intent.getStringExtra(FCM_TOKEN);

        // A new token is always registered, and that is a PUT if an mrid exists. A stored mrid
        // alone skips registration. With neither, a token is fetched first. Each branch goes on to
        // fetch alerts once the phone is registered.
        if (fcmToken != null) {
            log.info("We received new fcm token, so lets register with the server: " + fcmToken);
            // The callback is only ever given true, from the success listener. On failure the
            // error listener stops foreground itself, and GetAlertsService is not started.
            registerWithServer(fcmToken, success -> {
                if (success) {
                    GetAlertsService.init(mContext, forceFetch);
                    stopForeground(true);
                }
            });
        } else if (Globals.getMobileId(mContext) != null) {
            log.info("We have an mrid, no need to register with server");
            GetAlertsService.init(mContext, forceFetch);
            stopForeground(true);
        } else {
            log.info("This is likely a first run, so lets get an fcmToken and register with server");
            // Once the token arrives it follows the same registration and alert-fetch path as a
            // token passed in the intent.
            FcmMessageHandler.getTokenFromGoogle(token -> {
                registerWithServer(token, (success) -> {
                    if (success) {
                        GetAlertsService.init(mContext, forceFetch);
                        stopForeground(true);
                    }
                });
            });
        }
    }

    private void registerWithServer(final String fcmToken, final Callback callback) {
        JSONObject registrationMessage = new JSONObject();
        // Read once here. It decides both the URL and the HTTP method below.
        String mrid = Globals.getMobileId(mContext);

        try {
            registrationMessage.put(REQUEST_DEVICE_TOKEN_KEY, fcmToken);

            // Locale.US keeps a dot as the decimal separator. For example, 40.7128 and -74.006
            // become "40.71280,-74.00600".
            String location = String.format(Locale.US, "%.5f,%.5f", Globals.getUserLatitude(mContext), Globals.getUserLongitude(mContext));
            registrationMessage.put(REQUEST_LOCATION_KEY, location);
            registrationMessage.put(REQUEST_DEVICE_TYPE_KEY, "Android");
            registrationMessage.put(REQUEST_DEVICE_MODEL_KEY, Build.MODEL);
            registrationMessage.put(REQUEST_APP_VERSION_KEY, getAppVersion());
            // The flavor name comes from a string resource, so each build flavor reports its own
            // value.
            registrationMessage.put(REQUEST_APP_FLAVOR_KEY, mContext.getResources().getString(R.string.flavor_name));
            registrationMessage.put(REQUEST_DEVICE_OS_VERSION_KEY, Build.VERSION.RELEASE);

            String url;
            int method;

            // An existing registration is updated in place, otherwise a new one is created
            if (mrid != null) {
                url = getEndpointUrl(mrid);
                method = Request.Method.PUT;
            } else {
                url = getEndpointUrl();
                method = Request.Method.POST;
            }

            JsonObjectRequest request = new JsonObjectRequest(method, url, registrationMessage,
                    response -> {
                        // The response JSON is mapped onto MobileRegistration. Its cookie becomes
                        // the stored mobile id, which later runs use to skip registration and
                        // which WatchLocationService sends with each request.
                        MobileRegistration registration = new Gson().fromJson(response.toString(), MobileRegistration.class);

                        Globals.setMobileId(mContext, registration.getCookie());
                        // The token is saved only after the server has accepted it.
                        Globals.setPushToken(mContext, fcmToken);

                        callback.onCompletion(true);
                    }, error -> {
                        log.error("Error getting cookie:", error);

                        stopForeground(true);
                    });

            // The request is sent asynchronously, so onHandleIntent returns before either listener
            // runs.
            GlobalState.getInstance().addToRequestQueue(request);
        } catch (JSONException e) {
            // When the body cannot be built, no request is queued, the callback is never invoked
            // and stopForeground is not called from here.
            log.error("Failed to properly form the JSON request:", e.getMessage());
        }
    }

    private String getEndpointUrl(String previousMrid) {
        return String.format("https://%s/api/v2/mobile_registrations/%s.json", Globals.getHost(mContext), previousMrid);
    }

    private String getEndpointUrl() {
        return String.format("https://%s/api/v2/mobile_registrations.json", Globals.getHost(mContext));
    }

    private String getAppVersion() {
        // "?" is sent as the app version when the package lookup fails.
        String appVersion = "?";
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Failed to retrieve app version, package manager not found", e);
        }

        return appVersion;
    }

    /**
     * Indeterminate progress at minimum priority, on the same channel that PlayAlertService uses.
     */
    private Notification getNotification() {
        return new NotificationCompat.Builder(this, "background-task-notification-channel")
                .setSmallIcon(R.drawable.ic_stat_ping4_white)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle("Registering with Server...")
                .build();
    }
}
