/*
 * Handles Firebase Cloud Messaging: token refreshes, incoming data messages and one-off token
 * lookups. A refreshed token is sent to the server through ServerRegistrationService only when a
 * stored token exists and differs from it. Data messages whose classification is empty or "test"
 * (any case) show a local test notification. Any other message, including one with no
 * classification at all, triggers a forced alert fetch. getTokenFromGoogle asks Firebase for the
 * instance ID asynchronously and hands the token to the callback only on success with a non-null
 * result.
 */
package com.galmevex.ping4alerts.service;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.NotificationUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcmMessageHandler extends FirebaseMessagingService {
    private static final Logger log = LoggerFactory.getLogger(FcmMessageHandler.class);

    @Override
    public void onNewToken(String token) {
        String oldToken = Globals.getPushToken(this);
        // A null stored token means no registration is started from here. An unchanged token is
        // also skipped.
        if (oldToken != null && !oldToken.equals(token)) {
            ServerRegistrationService.init(getApplicationContext(), token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        final Context c = getApplicationContext();
        Map<String, String> msg = message.getData();
        String classification = msg.get("classification");
        String alertType = msg.get("alert_type");
        String alertIdAsInt = msg.get("alert_id_as_int");
        boolean isTest = classification != null && classification.equalsIgnoreCase("test");

        // A missing classification (null) is not treated as a test and falls through to the alert
        // fetch. Only an empty string or "test" shows the test notification.
        if ((classification != null && classification.isEmpty()) || isTest) {
            String someMessage = msg.get("some_message");
            // A non-empty some_message becomes the notification title. Otherwise a fixed title is
            // used.
            if (someMessage != null && someMessage.length() > 0) {
                NotificationUtils.createNotification(c, someMessage,
                        "This is a test push notification from Ping4 Inc.");
            } else {
                NotificationUtils.createNotification(c, "Test Push Notification",
                        "This is a test push notification from Ping4 Inc.");
            }
        } else {
            log.info("Received FCM push: [" + classification + ", " + alertType + ", " + alertIdAsInt +"]");
            // Passing true forces the fetch, bypassing GetAlertsService's distance and time
            // checks.
            GetAlertsService.init(c, true);
        }
    }

    public static void getTokenFromGoogle(OnToken onToken) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    // On failure, or on a null result, onToken is never called, so callers cannot
                    // rely on receiving a callback.
                    if (!task.isSuccessful()) {
                        log.error("Failed to get FCM token");
                        return;
                    } else {
                        InstanceIdResult instanceIdToken = task.getResult();
                        if (instanceIdToken != null) {
                            String token = instanceIdToken.getToken();
                            log.info("Got FCM Registration token");
                            onToken.obtained(token);
                        }
                    }
                });
    }
}
