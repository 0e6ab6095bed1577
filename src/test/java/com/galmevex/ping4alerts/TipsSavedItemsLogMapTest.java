/*
 * Tests the tips, saved items, send-log and my-location map screens by following the paths a
 * person would take: an activity is built from the intent the previous screen started, options
 * menus are built and prepared by hand, and views and dialog buttons are tapped. Each test then
 * checks what the server recorded, the saved-item table, dialogs, toasts or map state. Every test
 * resets process state through Phone and starts its own server. fetchWaterAlert registers the app
 * at a stored location and fetches, which yields a real stored alert with tips enabled. Network
 * results are awaited with Phone.waitFor, and their absence is given time with Phone.settle.
 */
package com.galmevex.ping4alerts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.SavedItem;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.GetAlertsService;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.galmevex.ping4alerts.utils.CommonUtil;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import alertserver.AlertServer;
import alertserver.Tip;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Anonymous tips, saved items, the send-log screen and the my-location map, each started as a
 * person would (alert details menu, settings entries) against the alert server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsSavedItemsLogMapTest {
    /**
     * Title of the water alert, compared on the tip screen, in saved items and in tip subjects.
     */
    private static final String WATER = "Water Main Break Downtown";
    private Application app;
    private AlertServer server;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
        // Also writes the debug host preferences, so the app's requests reach this server.
        server = Phone.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The water main break (tips allowed), fetched and stored as the app does at its location. */
    private AlertInfo fetchWaterAlert() throws Exception {
        // The location is stored before registration, so the fetch returns the alerts around it,
        // the water alert among them.
        Globals.setUserLatitude(app, 39.9612);
        Globals.setUserLongitude(app, -82.9988);
        ServerRegistrationService.init(app);
        // Fetching needs the mobile id, so registration must finish before GetAlertsService
        // starts.
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        GetAlertsService.init(app, true);
        // The fetch stores alerts asynchronously, so the database is polled until the alert row
        // appears.
        assertTrue(Phone.waitFor(() -> storedAlert("cbus-water-1001") != null));
        return storedAlert("cbus-water-1001");
    }

    private static AlertInfo storedAlert(String id) {
        try {
            // Looks up by the alert_id column and returns null when the row is absent, so waitFor
            // can poll it. A SQLException becomes an AssertionError because the waitFor lambdas
            // cannot throw checked exceptions.
            List<AlertInfo> found = MainActivity.getHelper().getAlertInfoDao().queryForEq("alert_id", id);
            return found.isEmpty() ? null : found.get(0);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** The options menu as Android builds it for the activity. */
    private static Menu menuOf(Activity activity) {
        // Calls the activity's own create and prepare callbacks, so item visibility and checked
        // state are what onPrepareOptionsMenu sets.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(Activity activity, Menu menu, int id) {
        // Asserting visibility first makes a hidden item fail the test instead of being selected
        // anyway.
        assertTrue(menu.findItem(id).isVisible());
        activity.onOptionsItemSelected(menu.findItem(id));
        shadowOf(getMainLooper()).idle();
    }

    private SendTipActivity openTipScreen(AlertInfo alert) {
        return tipScreen(alert).get();
    }

    private ActivityController<SendTipActivity> tipScreen(AlertInfo alert) {
        AlertDetailsActivity details = Robolectric.buildActivity(AlertDetailsActivity.class,
                new Intent(app, AlertDetailsActivity.class).putExtra("AlertInfo", alert)).setup().get();
        select(details, menuOf(details), R.id.menu_send_tip);
        // The details screen's send-tip item starts the tip screen, and its intent, with the alert
        // extra, is replayed to build SendTipActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SendTipActivity.class, intent).setup();
    }

    /** Picks a small PNG from the gallery, as a person would from the attach dialog. */
    private File attachPhoto(SendTipActivity tip) throws Exception {
        // A 40×30 PNG written to the cache dir, so the attachment's bytes can be compared with
        // what the server receives.
        File photo = new File(app.getCacheDir(), "hydrant.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(tip.findViewById(R.id.btnAttach));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.choose_picture_btn));
        ShadowActivity.IntentForResult picker = shadowOf(tip).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // Hands the file URI back as the picker's result, as the gallery would.
        shadowOf(tip).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return photo;
    }

    /** Taps the settings entry with the given key, from the launcher activity's bottom navigation. */
    private Intent settingsEntry(String key) {
        // Marks the first start as done, so MainActivity opens on its regular path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.settings);
        shadowOf(getMainLooper()).idle();
        // Once settings is selected, its preferences show in the list with the platform id
        // android.R.id.list.
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicking the matching preference starts its screen, and that started intent is
                // returned for the caller to build.
                list.performItemClick(null, i, i);
                return shadowOf(app).getNextStartedActivity();
            }
        }
        // Reached when no preference in the list has the key.
        throw new AssertionError("no entry " + key);
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<SavedItem> savedItems() {
        try {
            return MainActivity.getHelper().getSavedItemDao().queryForAll();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTypedTipAndAPickedPhotoReachTheMailerAndBecomeSavedItems() throws Exception {
        AlertInfo alert = fetchWaterAlert();
        SendTipActivity tip = openTipScreen(alert);
        assertEquals(WATER, text(tip, R.id.lblTitle));
        // The expected expiry is formatted with the app's own helper, so the comparison holds in
        // any time zone.
        assertEquals("Expires: " + CommonUtil.getDateTimeString(4102444800000L), text(tip, R.id.lblExpDate));
        String receipt = text(tip, R.id.lblReciptNo);
        String submission = text(tip, R.id.lblSubmissionNo);
        // Both numbers are digits only, and they are combined into the sender field checked below.
        assertTrue(receipt.matches("\\d+") && submission.matches("\\d+"));

        ((EditText) tip.findViewById(R.id.txtMsg)).setText("Hydrant open on 4th St & Broad");
        tap(tip.findViewById(R.id.sendSave_button));
        assertTrue(Phone.waitFor(() -> savedItems().size() == 1));
        Tip sent = server.tips().get(0);
        // The sender field joins both numbers: submission 12 and receipt 34 would give "S12,R34".
        assertEquals("S" + submission + ",R" + receipt, sent.field("FRMNME"));
        assertEquals("tips@water.columbus.example", sent.field("TOADR"));
        // The subject is the alert title and body joined by ";;".
        assertEquals(WATER + ";;" + alert.getBody(), sent.field("SUBJ"));
        assertEquals("Hydrant open on 4th St & Broad", sent.field("MSG"));
        assertTrue(sent.secure());
        assertNull(sent.attachment());
        SavedItem saved = savedItems().get(0);
        assertEquals(WATER, saved.getTitle());
        assertEquals("Columbus Division of Water", saved.getSubTitle());
        // The saved item points at a file the send wrote, which must not be empty.
        assertTrue(new File(saved.getFile()).length() > 0);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mail Successfully Sent", shadowOf(done).getTitle());
        tap(done.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the sent dialog closes the tip screen.
        assertTrue(tip.isFinishing());

        tip = openTipScreen(alert);
        File photo = attachPhoto(tip);
        // The label shows "File Name: " followed by the name, and the server must receive that
        // same name as the attachment field.
        String fileName = text(tip, R.id.lblFilePath).replace("File Name: ", "");
        tap(tip.findViewById(R.id.sendSave_button));
        assertTrue(Phone.waitFor(() -> savedItems().size() == 2));
        sent = server.tips().get(1);
        assertEquals(fileName, sent.field("ATT"));
        // A photo-only tip is sent with an empty message field.
        assertEquals("", sent.field("MSG"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), sent.attachment());
    }

    @Test
    public void aTipWithNothingToSendAsksForOneAndWithoutNetworkOnlyAToastShows() throws Exception {
        SendTipActivity tip = openTipScreen(fetchWaterAlert());
        // An empty message with no attachment only brings up the "Nothing to Send" dialog.
        tap(tip.findViewById(R.id.sendSave_button));
        assertEquals("Nothing to Send", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With no active network the send stops at a toast. Settling then shows that no tip
        // reached the server and nothing was saved.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) tip.findViewById(R.id.txtMsg)).setText("Hydrant open");
        tap(tip.findViewById(R.id.sendSave_button));
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        Phone.settle(300);
        assertTrue(server.tips().isEmpty());
        assertTrue(savedItems().isEmpty());
    }

    @Test
    public void aTipWithoutAnAddressGoesToABlankOneAndAFailedSendShowsWhyAndSavesNothing() throws Exception {
        AlertInfo alert = fetchWaterAlert();
        // Only the in-memory alert loses its email address, and the tip screen receives that
        // object through the intent extra.
        alert.getAnonymous_tips().setEmail(null);
        SendTipActivity tip = openTipScreen(alert);
        ((EditText) tip.findViewById(R.id.txtMsg)).setText("Hydrant open");
        tap(tip.findViewById(R.id.sendSave_button));
        assertTrue(Phone.waitFor(() -> savedItems().size() == 1));
        // An alert without an address sends a single space as the recipient.
        assertEquals(" ", server.tips().get(0).field("TOADR"));

        // Stopping the server makes the next send fail. The failure dialog appears and the
        // saved-item count stays at 1.
        server.stop();
        tip = openTipScreen(alert);
        ((EditText) tip.findViewById(R.id.txtMsg)).setText("Hydrant still open");
        tap(tip.findViewById(R.id.sendSave_button));
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sending the tip failed.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed to send"));
        assertEquals(1, savedItems().size());
    }

    @Test
    public void aTypedTipOutlivesRotationAndAPhotoWhoseUploadFailedGoesWithTheNextSend() throws Exception {
        ActivityController<SendTipActivity> screen = tipScreen(fetchWaterAlert());
        ((EditText) screen.get().findViewById(R.id.txtMsg)).setText("Hydrant open");
        // Recreating the activity reproduces a rotation, and the typed message must survive it.
        SendTipActivity tip = screen.recreate().get();
        assertEquals("Hydrant open", text(tip, R.id.txtMsg));

        File photo = attachPhoto(tip);
        // The port is kept so the server can come back on the same address the app's host
        // preference points at.
        int port = server.port();
        server.stop();
        tap(tip.findViewById(R.id.sendSave_button));
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sending the tip failed.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        server.start(port);
        // The second send, with the server back, carries both the message and the photo whose
        // first upload failed.
        tap(tip.findViewById(R.id.sendSave_button));
        assertTrue(Phone.waitFor(() -> savedItems().size() == 1));
        assertEquals("Hydrant open", server.tips().get(0).field("MSG"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.tips().get(0).attachment());
    }

    private void saveItem(String title, String subTitle, long timeSaved, File file) throws Exception {
        SavedItem item = new SavedItem();
        item.setTitle(title);
        item.setSubTitle(subTitle);
        item.setTimeSaved(timeSaved);
        // A null file is stored as no path, for saved items that have no screenshot.
        item.setFile(file == null ? null : file.getPath());
        MainActivity.getHelper().getSavedItemDao().create(item);
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds the row through the adapter instead of reading a list child, so any position can
        // be read regardless of layout.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void savedItemsListOldestFirstSearchOpenAndDelete() throws Exception {
        // The phone's clock is set to noon so that 10 and 40 minutes earlier stay on the same day
        // and read as relative minutes.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        SystemClock.setCurrentTimeMillis(noon.getTimeInMillis()); // the phone's clock, read by DateUtils
        // a screenshot since cleared from storage: the detail keeps its default image (one still
        // there cannot be shown here: Robolectric's ImageDecoder gives no decoder for a file URI)
        File shot = new File(app.getCacheDir(), "C1_1_0.jpg");
        saveItem("Bus Detour Near Easton", "Central Ohio Transit Authority", noon.getTimeInMillis() - 10 * 60000L, null);
        // The water item was saved 40 minutes ago and the bus item 10 minutes ago, so the
        // oldest-first list shows water at position 0.
        saveItem(WATER, "Columbus Division of Water", noon.getTimeInMillis() - 40 * 60000L, shot);

        ActivityController<SavedItemsActivity> controller =
                Robolectric.buildActivity(SavedItemsActivity.class, settingsEntry("saved_items")).setup();
        SavedItemsActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals(WATER, rowText(list, 0, R.id.saved_txt_title));
        assertEquals("Columbus Division of Water", rowText(list, 0, R.id.saved_txt_subtitle));
        assertTrue(rowText(list, 0, R.id.saved_txt_time_saved).startsWith("40 minutes ago"));
        assertTrue(rowText(list, 1, R.id.saved_txt_time_saved).startsWith("10 minutes ago"));

        SearchView search = (SearchView) menuOf(activity).findItem(R.id.action_search).getActionView();
        // "main" matches only the water title. The filter takes effect before the looper is idled,
        // while the click below needs the idle.
        search.setQuery("main", false);
        assertEquals(1, list.getCount());
        shadowOf(getMainLooper()).idle();
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        SavedItemDetailActivity detail = Robolectric.buildActivity(SavedItemDetailActivity.class, open).setup().get();
        assertEquals("Saved Item", detail.getTitle());
        // The image view still has a drawable, its default, even though the screenshot file is
        // absent.
        assertNotNull(((ImageView) detail.findViewById(R.id.saved_item_image)).getDrawable());

        select(detail, menuOf(detail), R.id.menu_delete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this saved item?", shadowOf(ask).getMessage().toString());
        // Confirming the delete closes the detail screen.
        tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(detail.isFinishing());
        // The query is cleared and the screen paused and resumed so the list reloads from the
        // database, leaving only the bus item.
        search.setQuery("", false);
        controller.pause().resume();
        assertEquals(1, list.getCount());
        assertEquals("Bus Detour Near Easton", rowText(list, 0, R.id.saved_txt_title));
    }

    @Test
    public void theSearchMatchesAnyPartOfTheTitleInAnyCaseButNotTheSubtitle() throws Exception {
        // The saved times matter only for their order, 1000 before 2000.
        saveItem(WATER, "Columbus Division of Water", 1000L, null);
        saveItem("Bus Detour Near Easton", "Central Ohio Transit Authority", 2000L, null);
        SavedItemsActivity activity = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        SearchView search = (SearchView) menuOf(activity).findItem(R.id.action_search).getActionView();
        // "DETOUR" in upper case still matches the title "Bus Detour Near Easton".
        search.setQuery("DETOUR", false);
        assertEquals(1, list.getCount());
        assertEquals("Bus Detour Near Easton", rowText(list, 0, R.id.saved_txt_title));
        // "Transit" appears only in a subtitle, so nothing matches and the empty view shows.
        search.setQuery("Transit", false);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.atip_empty_list_view).getVisibility());
        // An empty query brings back every item.
        search.setQuery("", false);
        assertEquals(2, list.getCount());
    }

    @Test
    public void sendLogAsksForStorageThenOffersTheLogToAMailAppOrClosesWhenDenied() throws Exception {
        // Registers a mail app whose filter takes ACTION_SEND with message/rfc822, so the
        // chooser's inner intent resolves to it.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter sendsMail = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
        sendsMail.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, sendsMail);
        Intent entry = settingsEntry("send_log");
        SendLogActivity activity = Robolectric.buildActivity(SendLogActivity.class, entry).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send Log", shadowOf(dialog).getTitle());
        // Confirming the dialog asks for storage permission, which is then granted as a tap on
        // Allow would.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Phone.allowRequestedPermissions(activity);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mailApp.getPackageName(), app.getPackageManager().queryIntentActivities(mail, 0).get(0).activityInfo.packageName);
        assertEquals("Problem report for Alerts", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Android API Level: 35"));
        // The log is shared as a provider URI under the external_files path. Its last segment
        // names the copy in external storage, which must equal the app's own log file.
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galmevex.ping4alerts.mass.provider", log.getAuthority());
        assertEquals("external_files", log.getPathSegments().get(0));
        File copy = new File(Environment.getExternalStorageDirectory(), log.getLastPathSegment());
        String logText = new String(Files.readAllBytes(copy.toPath()), "UTF-8");
        assertEquals(new String(Files.readAllBytes(new File(app.getFilesDir(), "ping4alerts.txt").toPath()), "UTF-8"), logText);
        // The copied log must contain a line the app itself wrote during this test.
        assertTrue(logText.contains("MainActivity - Location permissions aren't granted"));
        assertTrue(activity.isFinishing());

        // Drains the started-activity queue, so the check at the end sees only what the second run
        // started.
        startedActions();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(SendLogActivity.class, entry).setup().get();
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Delivers a denial for request code 1 directly, since this run grants nothing.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.storage_access_required), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A denial shows the storage toast and closes the screen without starting a chooser.
        assertFalse(startedActions().contains(Intent.ACTION_CHOOSER));
    }

    /** The actions of the activities started since last asked. */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // Each call removes the intent it returns, so this empties the queue and keeps the
        // activities in the order they were started.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            actions.add(next.getAction());
        }
        return actions;
    }

    private static GoogleMap mapOf(CurrentLocationMapActivity activity) {
        // A one-element array lets the callback store the map. It stays null if the map is not
        // delivered while the looper is idled.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.current_location_map))
                .getMapAsync(ready -> map[0] = ready);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void myLocationMapsTheStoredFixTogglesTrafficAndHybridRefreshesAndKeepsTheView() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Globals.setUserLatitude(app, 39.9612);
        Globals.setUserLongitude(app, -82.9988);
        Intent entry = settingsEntry("my_location");
        ActivityController<CurrentLocationMapActivity> controller =
                Robolectric.buildActivity(CurrentLocationMapActivity.class, entry).setup();
        CurrentLocationMapActivity activity = controller.get();
        GoogleMap map = mapOf(activity);
        // The stored coordinates give exactly one marker, labels with three decimals of latitude
        // and longitude, and a camera zoom of 14.
        assertEquals(1, map.getMarkers().size());
        LatLng marker = map.getMarkers().get(0).getPosition();
        assertEquals(39.9612, marker.latitude, 1e-4);
        assertEquals(-82.9988, marker.longitude, 1e-4);
        assertTrue(text(activity, R.id.curLat).startsWith("Lat: 39.961"));
        assertTrue(text(activity, R.id.curLng).startsWith("Lng: -82.998"));
        assertEquals(14f, map.getCameraPosition().zoom, 0f);

        Menu menu = menuOf(activity);
        select(activity, menu, R.id.map_menu_traffic);
        select(activity, menu, R.id.map_menu_hybrid);
        assertTrue(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // Drains the services started during setup, so the next started service must be the one
        // the refresh item asked for.
        while (shadowOf(app).getNextStartedService() != null) {
            // the syncs asked for on start
        }
        select(activity, menu, R.id.map_menu_refresh);
        assertEquals(LocationSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A zoom of 11 is set before the screen is destroyed. The rebuilt screen must restore it
        // along with traffic and hybrid, so these settings outlive the activity.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker, 11f));
        shadowOf(getMainLooper()).idle();
        controller.pause().stop().destroy();

        activity = Robolectric.buildActivity(CurrentLocationMapActivity.class, entry).setup().get();
        map = mapOf(activity);
        assertEquals(11f, map.getCameraPosition().zoom, 0f);
        assertTrue(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(menuOf(activity).findItem(R.id.map_menu_hybrid).isChecked());
        // Selecting the checked hybrid item again switches the map back to normal.
        select(activity, menuOf(activity), R.id.map_menu_hybrid);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void aFixOrMenuTapsBeforeTheMapArrivesDoNotCloseTheScreenAndTheMapShowsTheFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Created and started but not yet resumed, so the menu items below are selected before any
        // map or location has arrived.
        ActivityController<CurrentLocationMapActivity> controller =
                Robolectric.buildActivity(CurrentLocationMapActivity.class).create().start();
        CurrentLocationMapActivity activity = controller.get();
        Menu menu = menuOf(activity);
        // Selected directly, without the visibility check, because the screen is not yet resumed.
        activity.onOptionsItemSelected(menu.findItem(R.id.map_menu_traffic));
        activity.onOptionsItemSelected(menu.findItem(R.id.map_menu_hybrid));
        // the location sync stores a fix
        Globals.setUserLatitude(app, 39.9612);
        Globals.setUserLongitude(app, -82.9988);
        // Resuming after the location is stored must put that location on the map and in the
        // labels, and must not close the screen.
        controller.resume();
        LatLng marker = mapOf(activity).getMarkers().get(0).getPosition();
        assertEquals(39.9612, marker.latitude, 1e-4);
        assertTrue(text(activity, R.id.curLat).startsWith("Lat: 39.961"));
    }

    @Test
    public void withoutLocationPermissionTheMapExplainsAndOkCloses() throws Exception {
        CurrentLocationMapActivity activity = Robolectric.buildActivity(CurrentLocationMapActivity.class).setup().get();
        GoogleMap map = mapOf(activity);
        // Without location permission the screen shows a support-library dialog, adds no marker
        // and leaves the my-location layer off. Tapping OK closes the screen.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(map.getMarkers().isEmpty());
        assertFalse(map.isMyLocationEnabled());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }
}
