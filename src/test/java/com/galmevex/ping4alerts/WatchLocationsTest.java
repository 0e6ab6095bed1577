/*
 * Robolectric tests drive the main screen's watch-location tab and the add and edit screen, then
 * check the result in three places: the rows the list adapter draws, the app's local ORMLite
 * table, and what the alert server recorded under the phone's mobile id. Every test starts from a
 * reset phone and a new server in setUp, and calls openList first, which waits for registration to
 * produce a mobile id before it switches tabs. Moving between screens is driven by hand: addScreen
 * pauses and stops the main activity around building the add screen, and backToList restarts the
 * main activity. A shadow Geocoder feeds address search from a static list that each search test
 * fills before typing.
 */
package com.galmevex.ping4alerts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.AddWatchLocationEvent;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.WatchLocationService;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import alertserver.AlertServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Watch locations from the bottom navigation: list, add, edit, remove with UNDO, against the alert
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLocationsTest {
    private Application app;
    private AlertServer server;
    /**
     * Set by openList; every helper that reads the list or the started intent goes through it, so
     * openList must run first.
     */
    private ActivityController<MainActivity> main;
    /**
     * Read to check what the app stored, and written directly to seed rows that the server never
     * saw.
     */
    private Dao<WatchLocation, Integer> dao;

    /**
     * The phone's geocoding service for address search: on API 35 the synchronous
     * getFromLocationName goes to the location service, which Robolectric's ShadowGeocoder does
     * not answer (it times out). No match gives null, as the real one may.
     */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        /**
         * Static, so it outlives a single test and nothing here empties it between tests; each
         * test that uses the shadow clears and refills it before a query.
         */
        static final List<Address> addresses = new ArrayList<>();

        /**
         * Reports a geocoder as present under this shadow, whatever Robolectric would answer.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Returns a copy of at most max leading entries, so later edits to the shared list
            // leave earlier results alone: with two entries and max 5, min(5, 2) = 2 gives both.
            // An empty list gives null rather than an empty list.
            return addresses.isEmpty() ? null : new ArrayList<>(addresses.subList(0, Math.min(max, addresses.size())));
        }
    }

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own server, stopped in tearDown, so the server's lists for the phone
        // start from whatever this test does.
        server = Phone.startServer();
        // The person went through onboarding before (location denied): the app only registers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
        // Taken from MainActivity's helper so the tests read and write the same table the app
        // uses.
        dao = MainActivity.getHelper().getWatchLocationDao();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds and fully sets up MainActivity, waits until a mobile id exists, then shows the
     * watch-location tab; the id returned is the key under which the server keeps this phone's
     * locations.
     */
    private String openList() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
        showTab(R.id.watch_location);
        return Globals.getMobileId(app);
    }

    private void showTab(int id) throws Exception {
        ((BottomNavigationView) main.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        // Selecting the item runs the same listener a tap would; the settle step lets the tab's
        // pending work run before the caller looks at the list.
        Phone.settle(100);
    }

    private ListView list() {
        return (ListView) main.get().findViewById(R.id.watchItemListView);
    }

    /**
     * The wait's result is returned rather than asserted, so callers assert it; the extra 100 ms
     * of looper time lets rows posted after the count changed be laid out before anyone reads
     * them.
     */
    private boolean listShows(int count) throws Exception {
        boolean shown = Phone.waitFor(() -> list().getCount() == count);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return shown;
    }

    /** Row i as the list draws it: "name|category". */
    private String row(int i) {
        // Passes no convertView, so the row is built fresh and does not depend on which rows the
        // ListView has laid out.
        View row = list().getAdapter().getView(i, null, list());
        return ((TextView) row.findViewById(R.id.watch_item_name)).getText() + "|"
                + ((TextView) row.findViewById(R.id.watch_location_category)).getText();
    }

    /**
     * Builds a complete, active location at one fixed position with a real PNG thumbnail;
     * locationId is the server's id, and tests pass null for a location the server has yet to
     * store.
     */
    private static WatchLocation location(String name, String category, String locationId) {
        WatchLocation location = new WatchLocation();
        location.setName(name);
        location.setCategory(category);
        location.setLocationId(locationId);
        location.setActive(true);
        location.setPosition("40.04700,-82.91500");
        location.setMapCenter("40.04700,-82.91500");
        location.setMapZoomLevel(15f);
        location.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Real PNG bytes are needed because the list decodes them: the first test reads back a
        // bitmap 30 pixels wide.
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        location.setThumbnail(png.toByteArray());
        return location;
    }

    /** Stores a location through the app's service and the server, as UNDO does. */
    private void storeThroughServer(WatchLocation location) throws Exception {
        // Counting first makes the wait target exactly one more row, whatever the list already
        // held.
        int before = list().getCount();
        // Posts the add event straight to the service from the Injector, bypassing the add screen.
        Injector.resolve(WatchLocationService.class).onAddWatchLocation(new AddWatchLocationEvent(location));
        assertTrue(listShows(before + 1));
    }

    /** The screen the last tap started, on top of the list. */
    private ActivityController<AddWatchLocationActivity> addScreen() {
        // Pops the intent the last tap recorded; it must name the add screen, otherwise the
        // assertion fails here rather than later.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddWatchLocationActivity.class.getName(), intent.getComponent().getClassName());
        // Pause main, set up the add screen, then stop main, which is the order Android uses when
        // one activity covers another.
        main.pause();
        ActivityController<AddWatchLocationActivity> add = Robolectric.buildActivity(AddWatchLocationActivity.class, intent).setup();
        main.stop();
        shadowOf(getMainLooper()).idle();
        return add;
    }

    private GoogleMap map(AddWatchLocationActivity screen) {
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda; idling the looper gives the callback a chance to run, and the slot stays null if
        // it has not.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.watch_location_map))
                .getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** An address as the geocoder gives it: one line and its position. */
    private static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** Opens the add screen's address search, as tapping its search icon does. */
    private static SearchView openSearch(AddWatchLocationActivity screen) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(R.id.action_search);
        // Expanding the action view is what tapping the search icon does; the SearchView is only
        // returned after that.
        item.expandActionView();
        return (SearchView) MenuItemCompat.getActionView(item);
    }

    /** Taps the suggestion at the given row. */
    private static void tapSuggestion(SearchView search, int row) {
        ((android.widget.AutoCompleteTextView) search.findViewById(android.support.v7.appcompat.R.id.search_src_text))
                .getOnItemClickListener().onItemClick(null, null, row, row);
        // The listener was called directly with the row as both position and id and with a null
        // parent and view; idling lets whatever the click posts, such as a camera move, finish
        // before the caller checks the map.
        shadowOf(getMainLooper()).idle();
    }

    private void save(ActivityController<AddWatchLocationActivity> add) throws Exception {
        add.get().findViewById(R.id.add_watch_btn).performClick();
        // Waiting on isFinishing gives the save its asynchronous work, including the server call
        // the tests later read back, before the lifecycle is unwound.
        assertTrue(Phone.waitFor(() -> add.get().isFinishing()));
        backToList(add);
    }

    private void backToList(ActivityController<AddWatchLocationActivity> add) {
        // Pause the add screen, bring main back through restart and resume, then stop and destroy
        // the add screen, the order of returning from a finished activity.
        add.pause();
        main.restart().resume();
        add.stop().destroy();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listShowsStoredLocationsOrTheEmptyViewAndRefusesAnEleventh() throws Exception {
        openList();
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, list().getEmptyView().getVisibility());

        dao.create(location("Home base", "Home", "h"));
        dao.create(location("Kids' school", "School", "s"));
        // Eight more, numbered 3 to 10, make ten rows, the count at which the + button refuses
        // another.
        for (int i = 3; i <= 10; i++) {
            dao.create(location("Place " + i, "Other", "p" + i));
        }
        // Rows written straight to the DAO only show after the list is loaded again, so the test
        // leaves the tab and comes back.
        showTab(R.id.alert_list);
        showTab(R.id.watch_location);
        assertTrue(listShows(10));
        assertEquals(View.GONE, list().getEmptyView().getVisibility());
        assertEquals("Home base|Home", row(0));
        View school = list().getAdapter().getView(1, null, list());
        assertEquals("Kids' school", ((TextView) school.findViewById(R.id.watch_item_name)).getText().toString());
        // The School category is checked by the resource its icon drawable was created from.
        assertEquals(R.drawable.ic_school,
                shadowOf(((ImageView) school.findViewById(R.id.category_image)).getDrawable()).getCreatedFromResId());
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) school.findViewById(R.id.watch_location_thumbnail)).getDrawable()).getBitmap();
        assertEquals(30, thumbnail.getWidth());

        // An 11th: the + button explains instead of opening the add screen.
        main.get().findViewById(R.id.fab).performClick();
        // Null means no activity was started by the tap.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Too Many Watch Locations", shadowOf(dialog).getTitle().toString());
    }

    @Test
    @Config(shadows = GeocoderService.class)
    public void addSavesTheTappedPlaceWithItsMapThroughTheServerAndListsIt() throws Exception {
        String mrid = openList();
        main.get().findViewById(R.id.fab).performClick();
        ActivityController<AddWatchLocationActivity> add = addScreen();
        AddWatchLocationActivity screen = add.get();
        Button save = (Button) screen.findViewById(R.id.add_watch_btn);
        assertEquals("Add Watch Location", save.getText().toString());
        // Disabled until a place is chosen on the map; the map click below enables it and adds
        // exactly one marker.
        assertFalse(save.isEnabled());

        GoogleMap map = map(screen);
        map.performMapClick(new LatLng(40.047, -82.915));
        assertTrue(save.isEnabled());
        assertEquals(1, map.getMarkers().size());
        ((EditText) screen.findViewById(R.id.watchName)).setText("Grandma");
        ((Spinner) screen.findViewById(R.id.watch_category)).setSelection(2);

        // Address search: typing asks the geocoder; tapping the suggestion moves the map there.
        GeocoderService.addresses.clear();
        // Filled before typing so the lookup that setQuery starts finds it.
        GeocoderService.addresses.add(address("1600 Pennsylvania Ave NW", 38.8977, -77.0365));
        SearchView search = openSearch(screen);
        search.setQuery("1600 Penn", false);
        // The suggestions adapter appears only after the lookup's result reaches the main thread,
        // so the test waits for it.
        assertTrue(Phone.waitFor(() -> search.getSuggestionsAdapter() != null));
        assertEquals(1, search.getSuggestionsAdapter().getCount());
        tapSuggestion(search, 0);
        // The suggestion moves only the camera: the stored position stays at the tapped point,
        // while the stored map center is the searched address.
        assertEquals(38.8977, map.getCameraPosition().target.latitude, 1e-6);

        // Spinner index 2 was chosen above; the stored category School shows which name that index
        // holds.
        assertTrue(shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.map_menu_hybrid, 0));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        save(add);
        JsonObject stored = server.watchLocations(mrid).get(0);
        assertEquals("Grandma", stored.get("name").getAsString());
        assertEquals("School", stored.get("category").getAsString());
        // Coordinates are kept with five decimals: 40.047 becomes 40.04700 and -82.915 becomes
        // -82.91500.
        assertEquals("40.04700,-82.91500", stored.get("position").getAsString());
        assertTrue(listShows(1));
        assertEquals("Grandma|School", row(0));
        WatchLocation row = dao.queryForAll().get(0);
        assertEquals(stored.get("id").getAsString(), row.getLocationId());
        // The camera target from the suggestion, formatted the same way: -77.0365 becomes
        // -77.03650.
        assertEquals("38.89770,-77.03650", row.getMapCenter());
        assertEquals(AddWatchLocationActivity.DEFAULT_ZOOM, row.getMapZoomLevel(), 0f);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, row.getMapType());
        assertTrue(row.getThumbnail().length > 0);
    }

    @Test
    @Config(shadows = GeocoderService.class)
    public void aSuggestionTapWhileTheNextLookupEndsGoesToTheShownAddressAndNoMatchShowsNone() throws Exception {
        openList();
        main.get().findViewById(R.id.fab).performClick();
        AddWatchLocationActivity screen = addScreen().get();
        GoogleMap map = map(screen);
        // Each lookup ends at once; its suggestions show when the main thread gets to them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SearchView search = openSearch(screen);
        GeocoderService.addresses.clear();
        GeocoderService.addresses.add(address("1600 Pennsylvania Ave NW", 38.8977, -77.0365));
        search.setQuery("1600 Penn", false);
        // Delivers the first lookup, so its single suggestion is what the list shows.
        shadowOf(getMainLooper()).idle();
        GeocoderService.addresses.set(0, address("1600 Penn Ave, Pittsburgh", 40.4531, -80.0));
        // This lookup already has its result, the changed address, but the looper has not
        // delivered it when row 0 is tapped.
        search.setQuery("1600 Penn A", false);
        tapSuggestion(search, 0);
        // The camera goes to the address that was shown when tapped, 38.8977, not to the newer
        // result at 40.4531.
        assertEquals(38.8977, map.getCameraPosition().target.latitude, 1e-6);

        GeocoderService.addresses.clear();
        // With the list empty the shadow returns null, and the assertion below expects zero
        // suggestions from that.
        search.setQuery("1600 Penn Axx", false);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, search.getSuggestionsAdapter().getCount());
    }

    @Test
    public void tappingARowEditsItThroughTheServer() throws Exception {
        String mrid = openList();
        // Stored with a null id so the server assigns one through the service.
        storeThroughServer(location("Gym", "Other", null));
        list().performItemClick(list().getChildAt(0), 0, list().getItemIdAtPosition(0));
        ActivityController<AddWatchLocationActivity> edit = addScreen();
        AddWatchLocationActivity screen = edit.get();
        EditText name = (EditText) screen.findViewById(R.id.watchName);
        assertEquals("Gym", name.getText().toString());
        assertEquals("Other", ((Spinner) screen.findViewById(R.id.watch_category)).getSelectedItem());
        Button save = (Button) screen.findViewById(R.id.add_watch_btn);
        assertEquals("Update Watch Location", save.getText().toString());
        assertTrue(save.isEnabled());
        // The edit screen opens at the stored zoom level of 15 rather than a default.
        assertEquals(15f, map(screen).getCameraPosition().zoom, 0f);

        name.setText("Gym downtown");
        ((Spinner) screen.findViewById(R.id.watch_category)).setSelection(1);
        save(edit);
        // The list is polled because the changed row appears only after the update comes back.
        assertTrue(Phone.waitFor(() -> "Gym downtown|Work".equals(row(0))));
        assertEquals("Gym downtown", server.watchLocations(mrid).get(0).get("name").getAsString());
        // Still one entry on the server and one local row, so editing updates the record instead
        // of adding another.
        assertEquals(1, server.watchLocations(mrid).size());
        assertEquals(1, dao.countOf());
        assertEquals("Work", dao.queryForAll().get(0).getCategory());
    }

    @Test
    public void longPressRemovesThroughTheServerAndUndoAddsItBack() throws Exception {
        String mrid = openList();
        // No name given: the dialog and the snackbar speak of it without one.
        storeThroughServer(location("", "Home", null));
        // Kept to show that UNDO brings the location back under a new server id rather than the
        // removed one.
        String firstId = dao.queryForAll().get(0).getLocationId();

        list().getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove watch location?", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog removes the location from the server, the table and the list, all
        // checked below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(listShows(0));
        assertTrue(server.watchLocations(mrid).isEmpty());
        assertEquals(0, dao.countOf());
        TextView snackbar = (TextView) main.get().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Watch item deleted.", snackbar.getText().toString());

        // The snackbar's UNDO action sends the location back through the service, like
        // storeThroughServer.
        main.get().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(listShows(1));
        assertEquals(1, server.watchLocations(mrid).size());
        WatchLocation back = dao.queryForAll().get(0);
        assertEquals(server.watchLocations(mrid).get(0).get("id").getAsString(), back.getLocationId());
        assertFalse(firstId.equals(back.getLocationId()));
        assertEquals("Home", back.getCategory());
        assertTrue(back.isActive());
    }

    @Test
    public void swipeRemovesAndAnUnknownIdOnTheServerStillRemovesTheRow() throws Exception {
        openList();
        // Kept on the phone only: the server answers the delete with 404.
        dao.create(location("Old cabin", "Other", "77"));
        showTab(R.id.alert_list);
        showTab(R.id.watch_location);
        assertTrue(listShows(1));

        // A swipe is synthesized from five events 40 ms apart: DOWN at x = 20, MOVEs at 60, 150
        // and 300, and UP at xs[min(4, 3)] = 300 after 160 ms, all at the row's vertical middle.
        long down = SystemClock.uptimeMillis();
        float y = list().getChildAt(0).getHeight() / 2f;
        float[] xs = {20, 60, 150, 300};
        for (int i = 0; i <= xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 40L * i, action, xs[Math.min(i, xs.length - 1)], y, 0);
            list().dispatchTouchEvent(event);
            event.recycle();
        }
        // Gives any dismiss animation up to 500 ms before the list is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(listShows(0));
        assertEquals(0, dao.countOf());
        // The row is still removed locally, and a toast reports that the server had no such
        // location.
        assertEquals("Failed to find \"Old cabin\" on the server to delete, so deleting it locally",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goingToTheAddScreenAndBackTwiceKeepsTheListWorking() throws Exception {
        String mrid = openList();
        main.get().findViewById(R.id.fab).performClick();
        ActivityController<AddWatchLocationActivity> add = addScreen();
        // Leaving with back must finish the screen without saving before the test returns to the
        // list.
        add.get().onBackPressed();
        assertTrue(add.get().isFinishing());
        backToList(add);

        main.get().findViewById(R.id.fab).performClick();
        add = addScreen();
        map(add.get()).performMapClick(new LatLng(39.96, -83.0));
        ((EditText) add.get().findViewById(R.id.watchName)).setText("Office");
        save(add);
        assertTrue(listShows(1));
        // The category was never changed, so the first entry, Home, is what gets saved.
        assertEquals("Office|Home", row(0));
        assertEquals("39.96000,-83.00000", server.watchLocations(mrid).get(0).get("position").getAsString());
    }

    @Test
    public void createOrUpdateKeysOnTheServerIdAndLeavesDuplicatesAlone() throws Exception {
        openList();
        WatchLocationService service = Injector.resolve(WatchLocationService.class);
        WatchLocation school = location("School", "School", "5");
        // The same object is saved twice under id 5, which leaves one row carrying the second
        // name.
        service.createOrUpdateWatchLocation(school);
        school.setName("High school");
        service.createOrUpdateWatchLocation(school);
        assertEquals(1, dao.countOf());
        assertEquals("High school", dao.queryForAll().get(0).getName());

        // A different server id adds a second row.
        service.createOrUpdateWatchLocation(location("Work", "Work", "6"));
        assertEquals(2, dao.countOf());

        // Two rows already carry id 5: a third with that id is not stored.
        dao.create(location("Copy", "School", "5"));
        // The count stays at 3 and a toast reports the failure, so this location is not stored.
        service.createOrUpdateWatchLocation(location("Third", "School", "5"));
        assertEquals(3, dao.countOf());
        assertEquals("Error trying to save location", ShadowToast.getTextOfLatestToast());
    }
}
