package com.galmevex.ping4alerts;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.Globals;

import alertserver.AlertServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start command. Starts the alert server stand-in, points the app's debug
 * host at it, gives the phone a location fix (-Dlocation=lat,lng, downtown Columbus by default),
 * then starts the app from its launcher activity inside its application under Robolectric, does
 * the phone's part (a permission is granted only when the app asks for it, as tapping Allow;
 * services the app asks for are started) and prints the screen, with the alerts the first start
 * fetched, and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AlertServer server = Phone.startServer();
        System.out.println("alert server stand-in on " + server.host());
        String[] location = System.getProperty("location", "39.9612,-82.9988").split(",");
        Phone.setLocation(Double.parseDouble(location[0]), Double.parseDouble(location[1]));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("Onboarding dialog", dialog.getWindow().getDecorView());
            System.out.println("> tap OK");
            dialog.findViewById(R.id.ok_button).performClick();
            System.out.println("> allow " + String.join(", ",
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            Phone.allowRequestedPermissions(activity);
        }
        ListView list = (ListView) activity.findViewById(R.id.listView);
        Phone.waitFor(() -> Globals.getMobileId(activity) != null && list.getCount() > 0);
        System.out.println("> services started: " + Phone.started);
        print("Screen", activity.getWindow().getDecorView());
        System.out.println("== Notifications");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        server.stop();
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        print(root, "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((AdapterView<?>) view).getCount() + " rows");
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
