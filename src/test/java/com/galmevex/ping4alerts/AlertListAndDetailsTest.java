/*
 * Drives the app through Robolectric against a local alert server. Fetched alerts appear in the
 * main list, where rows are removed and restored and a tap opens the details or a web page. The
 * details screen shows map shapes and menu actions and plays the alert sound once, and the
 * stored-alert query filters by deletion, retention and count. Each test runs after Phone.reset().
 * Tests that launch with network alerts call startServer() before launch(), so the debug host
 * preference exists when MainActivity starts. Alerts are written as server JSON by alert() and are
 * either served or stored straight into the database by store().
 */
package com.galmevex.ping4alerts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.data.VibrationSetting;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.PlayAlertService;
import com.galmevex.ping4alerts.utils.CommonUtil;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.ResourceUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.GsonBuilder;

import alertserver.AlertServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The alert list and the alert details, from the launcher, on alerts fetched from the alert
 * server stand-in; the web page and the alert sound; the rules of the valid-alert query.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertListAndDetailsTest {
    /**
     * NOW is fixed once, so every store() call measures receivedAgo from the same instant and the
     * ordering checks depend only on the offsets passed in.
     */
    private static final long NOW = System.currentTimeMillis();
    private Application app;
    /**
     * Set only by startServer(); tests that never call it leave it null, hence the null check in
     * tearDown.
     */
    private AlertServer server;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** An alert as the server sends it, ending endDays from now (negative: ended). */
    private static String alert(String id, String title, String severity, String type, double endDays, String extra) {
        // Times are whole seconds since the epoch and start_at is one hour back. With endDays 1
        // the alert runs from an hour ago to 86400 s from now; with endDays -2 it ended 172800 s
        // ago.
        long now = System.currentTimeMillis() / 1000;
        // Each alert gets one circle of radius 1500 centred on the point launch() gives the phone,
        // so it covers the phone. The extra text is pasted just before the closing brace, so any
        // key it carries comes after the defaults, for example a second sound or geometries key as
        // the tests use.
        return String.format(Locale.US, "{\"id\":\"%s\",\"title\":\"%s\",\"body\":\"Body of %s\","
                + "\"severity\":\"%s\",\"alert_type\":\"%s\",\"sound\":\"default\",\"enabled\":true,"
                + "\"start_at\":%d,\"end_at\":%d,\"agency\":{\"name\":\"Agency %s\",\"sample_agency\":false},"
                + "\"geometries\":[{\"type\":\"C\",\"shape_data\":\"39.96120,-82.99880:1500\"}]%s}",
                id, title, title, severity, type, now - 3600, now + (long) (endDays * 86400), id, extra);
    }

    /** Starts the server stand-in with these alerts and points the app's debug host at it. */
    private void startServer(String... alerts) throws Exception {
        // All the alerts are wrapped in one JSON object; with no arguments the array is empty. The
        // TLS keystore path comes from a system property, so tests that start a server need it
        // set.
        server = new AlertServer("{\"alerts\":[" + String.join(",", alerts) + "]}",
                new File(System.getProperty("alerts.tls.keystore")), "changeit");
        server.start(0);
        // commit() writes synchronously, so the host is stored before launch() builds
        // MainActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enable_debug_settings", true)
                .putString("serverIP", server.host())
                .commit();
    }

    /** The launcher on a phone past its first start, location allowed, with a fix. */
    private MainActivity launch() {
        // Clearing the first-time flag separates this start from the one in AppStartTest, where
        // onboarding and a permission request come first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same coordinates as the default circle in alert().
        Phone.setLocation(39.9612, -82.9988);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds every row through the adapter with no recycled view, so rows outside the
            // visible area are counted too.
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.txt_Title));
        }
        return titles;
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the argument,
        // or null. It reaches the snackbar message and its UNDO action, which live outside the
        // list.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Pulls the list down until it shows count alerts from the server. */
    private ListView fetchIntoList(MainActivity activity, int count) throws Exception {
        // A refresh needs the phone's mobile id, which appears only once registration has run.
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        // Cleared so that the check at the end sees what this refresh started.
        Phone.started.clear();
        // The listener is private in SwipeRefreshLayout. Calling its onRefresh() runs the code a
        // pull-down would run, without simulating the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeContainer))).onRefresh();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertTrue(Phone.waitFor(() -> list.getCount() == count));
        assertTrue(Phone.started.contains("LocationSyncService"));
        return list;
    }

    private AlertInfo stored(String alertId) throws Exception {
        // get(0) throws if no row has that alert id; in these tests each alert id is stored once,
        // so the first match is the only one.
        return MainActivity.getHelper().getAlertInfoDao().queryForEq("alert_id", alertId).get(0);
    }

    /** Taps a row; returns the screen it asks for. */
    private static Intent tap(MainActivity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // No activity really starts; the shadow records the intent, which the caller inspects.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void alertListShowsValidAlertsRemovesWithUndoRefreshesAndOpensThem() throws Exception {
        // Four alerts: two current, one ended 2 days ago and one ended 10 days ago. The water
        // alert carries a URL sound, and the beach alert carries a more-info URL with the {host}
        // placeholder.
        startServer(alert("water-1", "Water Main Break", "medium", "public safety", 1, ",\"sound\":\"https://127.0.0.1/horn.mp3\""),
                alert("beach-2", "Beach Closed", "low", "beach", 1, ",\"more_info_url\":\"https://{host}/beach-2\""),
                alert("storm-3", "Storm Passed", "high", "warning", -2, ""),
                alert("old-4", "Old Alert", "high", "warning", -10, ""));
        MainActivity activity = launch();
        ListView list = fetchIntoList(activity, 3);
        // The server sent all four but the list shows three. The alert that ended 10 days ago
        // falls outside the retention the list applies, while the one that ended 2 days ago stays
        // and is labelled Expired.
        assertEquals(4, server.sentAlertIds(Globals.getMobileId(app)).size());
        assertEquals(Arrays.asList("Water Main Break", "Beach Closed", "Storm Passed"), titles(list));

        View water = list.getAdapter().getView(0, null, list);
        assertEquals("Agency water-1", text(water, R.id.txt_senderName));
        assertEquals("Body of Water Main Break", text(water, R.id.txt_dealText));
        assertEquals("Medium", text(water, R.id.txt_severity));
        assertEquals(app.getResources().getColor(R.color.medium_color), ((TextView) water.findViewById(R.id.txt_severity)).getCurrentTextColor());
        // Received moments ago, so the relative time rounds down to 0 minutes.
        assertEquals("0 minutes ago", text(water, R.id.txt_time_received));
        // Shown for the water alert, whose JSON adds a URL sound; the expired alert keeps the
        // default sound and its indicator is INVISIBLE.
        assertEquals(View.VISIBLE, water.findViewById(R.id.custom_audio_indicator).getVisibility());
        View storm = list.getAdapter().getView(2, null, list);
        assertEquals("Expired", text(storm, R.id.txt_severity));
        assertEquals(View.INVISIBLE, storm.findViewById(R.id.custom_audio_indicator).getVisibility());
        assertEquals(app.getResources().getColor(R.color.expired_color), ((TextView) storm.findViewById(R.id.txt_senderName)).getCurrentTextColor());
        // Expired rows grey their logo: the logo's filter must hold the same matrix as a
        // ColorMatrix with saturation 0.
        ColorMatrix grey = new ColorMatrix();
        ((ColorMatrixColorFilter) ((ImageView) storm.findViewById(R.id.img_Logo)).getColorFilter()).getColorMatrix(grey);
        ColorMatrix saturation0 = new ColorMatrix();
        saturation0.setSaturation(0);
        assertTrue(Arrays.equals(saturation0.getArray(), grey.getArray()));

        // long press -> REMOVE -> snackbar -> UNDO
        list.getOnItemLongClickListener().onItemLongClick(list, water, 0, list.getItemIdAtPosition(0));
        // The removal confirmation is the latest dialog, and its message quotes the alert title.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove \"Water Main Break\" alert?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal is soft: the row leaves the list but stays in the database with its deleted flag
        // set, and UNDO clears that flag.
        assertTrue(Phone.waitFor(() -> list.getCount() == 2));
        assertTrue(stored("water-1").isDeleted());
        assertNotNull(find(activity.getWindow().getDecorView(), "Alert Water Main Break deleted."));
        find(activity.getWindow().getDecorView(), "UNDO").performClick();
        assertTrue(Phone.waitFor(() -> list.getCount() == 3));
        assertFalse(stored("water-1").isDeleted());

        // swipe the row of the expired alert off to the right, then UNDO
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts from the first visible row, so adapter position 2 is shifted by
        // getFirstVisiblePosition(). The short idle before this lets the list lay out its children
        // again after the undo.
        View row = list.getChildAt(2 - list.getFirstVisiblePosition());
        assertEquals("Storm Passed", text(row, R.id.txt_Title));
        // The vertical middle of the row, held constant so the gesture is purely horizontal.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Starting at x=10, ten moves of width/12, 20 ms apart, end at 10 + 10·width/12.
            // ACTION_UP at width−10 after 220 ms completes a rightward swipe across nearly the
            // whole row.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 12f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        // Gives the dismissal a second of main-looper time before the count is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Phone.waitFor(() -> list.getCount() == 2));
        assertTrue(stored("storm-3").isDeleted());
        find(activity.getWindow().getDecorView(), "UNDO").performClick();
        assertTrue(Phone.waitFor(() -> list.getCount() == 3));

        // a tap opens the details, a beach alert its more-info page
        Intent details = tap(activity, list, 0);
        assertEquals(AlertDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("water-1", ((AlertInfo) details.getSerializableExtra("AlertInfo")).getId());
        // The beach alert opens WebActivity instead of the details, with {host} in its URL
        // replaced by the server host.
        Intent web = tap(activity, list, 1);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://" + server.host() + "/beach-2", web.getStringExtra("URL"));
        assertEquals("Beach Closed", web.getStringExtra("Title"));

        // the local refresh broadcast reloads the list
        AlertInfo beach = stored("beach-2");
        // Marked deleted directly in the database, bypassing the list, so only a reload triggered
        // by the broadcast can drop the row.
        beach.setDeleted(true);
        MainActivity.getHelper().getAlertInfoDao().update(beach);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AlertListFragment.REFRESH_ALERT_LIST_FILTER));
        assertTrue(Phone.waitFor(() -> list.getCount() == 2));
    }

    @Test
    public void alertDetailsShowTheAlertItsMapAndMenuPlayItsSoundOnceAndOpenFromANotification() throws Exception {
        String sound = "https://127.0.0.1/horn.mp3";
        // Registers the sound URL as a 300 ms clip, so the player can start and finish without any
        // network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        // The extra text adds icon, image, more-info, call-in and tip fields, plus a second
        // geometries key with three shapes: the circle, a rectangle given by two corners, and an
        // encoded polygon.
        startServer(alert("water-1", "Water Main Break", "medium", "public safety", 1, ",\"sound\":\"" + sound + "\","
                        + "\"icon_url\":\"https://127.0.0.1/water.png\",\"image_url\":\"https://127.0.0.1/break.jpg\","
                        + "\"more_info_url\":\"https://{host}/water-1\",\"call_in_number\":\"614-645-8276\","
                        + "\"anonymous_tips\":{\"allow\":true},\"geometries\":["
                        + "{\"type\":\"C\",\"shape_data\":\"39.96120,-82.99880:1500\"},"
                        + "{\"type\":\"R\",\"shape_data\":\"40.10000,-83.20000,39.80000,-82.80000\"},"
                        + "{\"type\":\"P\",\"shape_data\":\"okpsFvfeyN?_yF~_Fnd@f^ftD\"}]"),
                alert("storm-3", "Storm Passed", "high", "warning", -2, ""));
        // A watch location stored before launch, so the details map has a second marker to show.
        WatchLocation home = new WatchLocation();
        home.setName("Home");
        home.setCategory("Home");
        home.setPosition("40.0,-83.0");
        MainActivity.getHelper().getWatchLocationDao().create(home);
        MainActivity main = launch();
        ListView list = fetchIntoList(main, 2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent content = null;
        // Keeps the content intent of the notification titled with the water alert; the end of the
        // test uses it to open the details the way a notification tap would.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("Water Main Break".equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                content = notification.contentIntent;
            }
        }

        // from the list: the alert is handed over serialized
        Parcel parcel = Parcel.obtain();
        // Writing the tapped intent into a Parcel and reading it back pushes the AlertInfo extra
        // through serialization, as a real start between components would.
        tap(main, list, 0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent fromList = Intent.CREATOR.createFromParcel(parcel);
        // Cleared so that the service started by opening the details is the next one recorded.
        shadowOf(app).clearStartedServices();
        AlertDetailsActivity activity = Robolectric.buildActivity(AlertDetailsActivity.class, fromList).setup().get();
        assertEquals("Water Main Break", text(activity, R.id.d_txt_Title));
        assertEquals("Agency water-1", text(activity, R.id.d_txt_senderName));
        assertEquals("Body of Water Main Break", text(activity, R.id.d_txt_DealText));
        assertEquals("Medium", text(activity, R.id.txt_severity));
        assertTrue(text(activity, R.id.expire_time).startsWith("Ends "));
        AlertInfo water = stored("water-1");
        // The received time on the details shows the alert's start_at, formatted by CommonUtil.
        assertEquals(CommonUtil.getDateTimeString(water.getStart_at()), text(activity, R.id.time_received));
        NetworkImageView logo = (NetworkImageView) activity.findViewById(R.id.img_Logo);
        assertEquals("https://127.0.0.1/water.png", field(logo, "mUrl"));
        // The logo loads through the shared image loader that MainActivity returns.
        assertSame(MainActivity.getImageLoader(), field(logo, "mImageLoader"));
        // nothing answers at that address: the error logo
        assertTrue(Phone.waitFor(() -> logo.getDrawable() != null));
        assertEquals(R.drawable.blank_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // the map: shapes, the user's and the watch location's markers, camera on the shapes
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.alert_detail_map)).getMapAsync(m -> map[0] = m);
        // Running the queued main-looper work delivers the map callback and fills map[0].
        shadowOf(getMainLooper()).idle();
        // From the three shapes: one circle with radius 1500 and two polygons, the rectangle and
        // the encoded one.
        assertEquals(1, map[0].getCircles().size());
        assertEquals(1500, map[0].getCircles().get(0).getRadius(), 0);
        assertEquals(2, map[0].getPolygons().size());
        // The first marker is the phone, with the coordinates from launch() as its snippet; the
        // second is the Home watch location.
        assertEquals(2, map[0].getMarkers().size());
        assertEquals("[39.96120,-82.99880] ", map[0].getMarkers().get(0).getSnippet());
        assertEquals("Home", map[0].getMarkers().get(1).getTitle());
        // 39.95 and -83.0 are the midpoint of the rectangle's corners: (40.1 + 39.8) / 2 and
        // (-83.2 + -82.8) / 2.
        assertEquals(39.95, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(-83.0, map[0].getCameraPosition().target.longitude, 1e-6);

        // the custom sound plays once, on the first open; the alert is now visited
        List<ShadowMediaPlayer> players = new ArrayList<>();
        PlayAlertService service = startPlayAlertService(players);
        assertTrue(Phone.waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED));
        // 400 ms outlasts the 300 ms clip, and by then the service has stopped itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Opening the details marks the alert visited, and the open from the notification below
        // starts no sound service.
        assertTrue(stored("water-1").isVisited());
        assertEquals(1, shadowOf(manager).size());

        // the menu, item by item
        ShadowActivity screen = shadowOf(activity);
        Menu menu = screen.getOptionsMenu();
        // All five items show for an alert with a more-info URL, a call-in number, tips allowed
        // and an image.
        for (int id : new int[] {R.id.menu_more_info, R.id.menu_call, R.id.menu_send_tip, R.id.menu_show_image, R.id.menu_share}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        screen.clickMenuItem(R.id.menu_more_info);
        Intent web = screen.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://" + server.host() + "/water-1", web.getStringExtra("URL"));
        screen.clickMenuItem(R.id.menu_call);
        Intent call = screen.getNextStartedActivity();
        assertEquals(Uri.parse("tel:614-645-8276"), call.getData());
        screen.clickMenuItem(R.id.menu_send_tip);
        assertEquals(SendTipActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.menu_show_image);
        Intent image = screen.getNextStartedActivity();
        ShowImageActivity shown = Robolectric.buildActivity(ShowImageActivity.class, image).setup().get();
        assertTrue(((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
        // An activity that accepts plain-text ACTION_SEND in the default category, registered so
        // the share intent has something to resolve to.
        ComponentName mail = new ComponentName("org.example.mail", "Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        screen.clickMenuItem(R.id.menu_share);
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the expanded more-info URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("visit https://" + server.host() + "/water-1"));

        // from the alert's notification, by id: no sound the second time
        List<Intent> stack = Arrays.asList(shadowOf(content).getSavedIntents());
        // The notification's saved intents form a back stack, with MainActivity first and the
        // details intent last.
        assertEquals(MainActivity.class.getName(), stack.get(0).getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        AlertDetailsActivity fromNotification = Robolectric.buildActivity(AlertDetailsActivity.class, stack.get(stack.size() - 1)).setup().get();
        assertEquals("Water Main Break", text(fromNotification, R.id.d_txt_Title));
        // No service is started this time, so the sound does not play on a second open.
        assertNull(shadowOf(app).getNextStartedService());

        // an alert without more-info URL, number, tips or image: those items are hidden
        Intent storm = tap(main, list, 1);
        AlertDetailsActivity stormDetails = Robolectric.buildActivity(AlertDetailsActivity.class, storm).setup().get();
        assertEquals("High", text(stormDetails, R.id.txt_severity));
        // Ended 2 days ago, so the expiry line reads Ended rather than Ends.
        assertTrue(text(stormDetails, R.id.expire_time).startsWith("Ended "));
        Menu stormMenu = shadowOf(stormDetails).getOptionsMenu();
        for (int id : new int[] {R.id.menu_more_info, R.id.menu_call, R.id.menu_send_tip, R.id.menu_show_image}) {
            assertFalse(stormMenu.findItem(id).isVisible());
        }

        // an alert id that does not exist
        AlertDetailsActivity missing = Robolectric.buildActivity(AlertDetailsActivity.class,
                new Intent(app, AlertDetailsActivity.class).putExtra("FromNotification", true).putExtra("AlertID", 9999)).setup().get();
        // An unknown id brings up a framework AlertDialog, not the support dialog used for
        // removal, so a different shadow lookup reads it.
        android.app.AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry, that item has expired.", shadowOf(expired).getMessage().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Pressing OK finishes the activity.
        assertTrue(missing.isFinishing());
    }

    private PlayAlertService startPlayAlertService(List<ShadowMediaPlayer> players) throws Exception {
        // The listener is set before the service is built, so every MediaPlayer it creates is
        // recorded in players in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Takes the service the app last asked to start, which must be PlayAlertService, and runs
        // it through create() and one start command with start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PlayAlertService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(PlayAlertService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void webPageLoadsItsUrlWithItsTitleAndARawSoundPlaysItsRepeatsThenStops() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra("URL", "https://127.0.0.1/beach-2").putExtra("Title", "Beach Closed")).setup().get();
        assertEquals("https://127.0.0.1/beach-2", shadowOf((WebView) web.findViewById(R.id.homeWeb)).getLastLoadedUrl());
        assertEquals("Beach Closed", text(web, R.id.txtInfo));

        // Maps the display name Chime to a raw resource name from the sounds XML, then to a raw
        // resource id. That resource's android.resource URI is registered as a 200 ms clip.
        String chime = ResourceUtils.getHashMapResource(app, R.xml.sounds).get("Chime");
        int chimeId = app.getResources().getIdentifier(chime, "raw", app.getPackageName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + chimeId),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        NWSAlertSetting setting = new NWSAlertSetting();
        setting.setSound(chime);
        setting.setRepeat(3);
        setting.setVibration_options(new VibrationSetting(false, 0, 1));
        // The setting is handed over before the service is started.
        PlayAlertService.init(app, setting);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        PlayAlertService service = startPlayAlertService(players);
        // The clip plays on the second player created.
        assertTrue(Phone.waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED));
        // Three plays of the 200 ms clip take 600 ms, which falls between this check at 500 ms,
        // where it still plays, and the one at 700 ms, where the service has stopped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // a sound name with no raw sound: nothing plays and the service stops
        setting.setSound("no-such-sound");
        PlayAlertService.init(app, setting);
        players.clear();
        PlayAlertService silent = startPlayAlertService(players);
        assertTrue(Phone.waitFor(() -> shadowOf(silent).isStoppedBySelf()));
        // A player is still created, but it stays IDLE and never starts.
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());
    }

    @Test
    public void aRowReusedForASampleAlertKeepsTheBundledLogo() throws Exception {
        // No alerts are served; starting the server only sets the debug host, which the icon URL
        // below points at.
        startServer();
        // remote was received 2000 ms ago and sample 1000 ms ago, so sample is newer and sits at
        // position 0, with remote at position 1.
        store("remote", 1, 2000, false);
        store("sample", 1, 1000, false);
        MainActivity.getHelper().getAlertInfoDao().updateRaw("UPDATE alert_info SET icon_url = ? WHERE alert_id = ?",
                "https://" + server.host() + "/no-such-icon.png", "remote");
        // Flags the sample alert's agency as a sample agency, whose rows use the bundled logo.
        MainActivity.getHelper().getAgencyInfoDao().updateRaw("UPDATE agency_info SET sample_agency = 1 WHERE name = ?", "Agency sample");
        ListView list = (ListView) launch().findViewById(R.id.listView);
        assertTrue(Phone.waitFor(() -> list.getCount() == 2));
        View row = list.getAdapter().getView(1, null, list); // the remote icon starts loading
        // The view built for the remote alert is handed back as the recycled view for the sample
        // alert, and the adapter reuses it instead of inflating a new one.
        assertSame(row, list.getAdapter().getView(0, row, list));
        ImageView logo = (ImageView) row.findViewById(R.id.img_Logo);
        for (int i = 0; i < 5; i++) { // the remote load fails and Picasso hands on its result after a delay
            Phone.settle(200);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // The late failed load for the remote position must not change the reused row, which keeps
        // the bundled default logo.
        assertEquals(R.drawable.default_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    private void store(String id, double endDays, long receivedAgo, boolean deleted) throws Exception {
        // Gson limited to @Expose fields reads the same JSON the server sends, so stored alerts
        // match fetched ones.
        AlertInfo alert = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(alert(id, id, "low", "info", endDays, ""), AlertInfo.class);
        // A larger receivedAgo means an older alert.
        alert.setTimeReceived(NOW - receivedAgo);
        alert.setDeleted(deleted);
        MainActivity.getHelper().getAlertInfoDao().create(alert);
    }

    private List<String> validAlertTitles(String retentionDays) {
        // Retention in days is a string preference, read by getValidAlerts when it queries.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.expired_alerts_key), retentionDays).commit();
        List<String> titles = new ArrayList<>();
        Cursor cursor = MainActivity.getHelper().getValidAlerts();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        return titles;
    }

    @Test
    public void validAlertsAreUndeletedEndedWithinTheRetentionNewestFirstAndAtMost50() throws Exception {
        store("ended 3 days ago", -3, 3000, false);
        store("current", 1, 1000, false);
        store("removed", 1, 0, true);
        store("ended 10 days ago", -10, 2000, false);
        // With 7 days kept, the alert ended 3 days ago stays and the one ended 10 days ago goes;
        // with 1 day only current remains; with 30 both stay. The deleted one never shows. Order
        // is newest received first: 1000, 2000, 3000 ms ago.
        assertEquals(Arrays.asList("current", "ended 3 days ago"), validAlertTitles("7"));
        assertEquals(Arrays.asList("current"), validAlertTitles("1"));
        assertEquals(Arrays.asList("current", "ended 10 days ago", "ended 3 days ago"), validAlertTitles("30"));
        // Fifty more, received 5000 to 5049 ms ago, bring the valid alerts to 53.
        for (int i = 0; i < 50; i++) {
            store("more " + i, 1, 5000 + i, false);
        }
        List<String> titles = validAlertTitles("30");
        // The cap keeps the 50 newest: the three received 1000 to 3000 ms ago, then more 0 through
        // more 46, so 47 of the extra fifty fit and more 46 comes last.
        assertEquals(50, titles.size());
        assertEquals("current", titles.get(0));
        assertEquals("more 46", titles.get(49));
    }
}
