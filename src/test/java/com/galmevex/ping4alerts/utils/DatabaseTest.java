/*
 * Drives the app's database helper under Robolectric. It checks the table set and stored schema
 * version after a first start and after an upgrade from version 7, and that a failing migration
 * step is rolled back. It also checks the queries for valid alerts, saved items and watch
 * locations, with their deletes. Each test begins with Phone.reset() and the Robolectric
 * application, writes rows through the helper's DAOs and reads query results back through strings,
 * which closes each cursor it is given. The last two tests run CAP XML through NoaaAlertParser,
 * once via a fetch from a local AlertServer and once as literal strings.
 */
package com.galmevex.ping4alerts.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.Phone;
import com.galmevex.ping4alerts.data.AgencyInfo;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.GeometryInfo;
import com.galmevex.ping4alerts.data.SavedItem;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.service.GetAlertsService;
import com.galmevex.ping4alerts.service.ServerRegistrationService;

import alertserver.AlertServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database (creation, migration, the queries its callers use) and the weather description
 * taken from a weather alert's CAP document.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * User tables in name order, as tables() returns them. Both upgrade tests compare against this
     * whole list, so a new table has to be added here too.
     */
    private static final List<String> TABLES = Arrays.asList("agency_info", "alert_info",
            "anonymous_tip_info", "geometry_info", "saved_item", "watch_location");
    private Application app;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Collects one column from every row as strings and then closes the cursor, so a cursor passed
     * here can't be read again afterwards.
     */
    private List<String> strings(Cursor cursor, String column) {
        List<String> values = new ArrayList<>();
        cursor.moveToPosition(-1); // the helper's cursors come on their first row
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        cursor.close();
        return values;
    }

    private List<String> tables(SQLiteDatabase db) {
        // Reads the table names from sqlite_master, leaving out SQLite's own (sqlite%) and
        // Android's (android%, such as android_metadata), sorted by name to match TABLES.
        return strings(db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name NOT LIKE ? ORDER BY name",
                new String[] {"table", "sqlite%", "android%"}), "name");
    }

    private int storedVersion() {
        // The schema version the helper records in default shared preferences under db_ver; 0 when
        // nothing has been stored there.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("db_ver", 0);
    }

    /**
     * Inserts an alert whose title is its id and whose body is "body of " + id. Times are epoch
     * seconds, as the callers pass them, and an empty AgencyInfo fills the agency reference.
     */
    private AlertInfo alert(String id, long endAt, boolean deleted, long timeReceived, long startAt) throws Exception {
        AlertInfo alert = new AlertInfo();
        alert.setId(id);
        alert.setTitle(id);
        alert.setBody("body of " + id);
        alert.setAgency(new AgencyInfo());
        alert.setEnd_at(endAt);
        alert.setStart_at(startAt);
        alert.setDeleted(deleted);
        alert.setTimeReceived(timeReceived);
        // Callers read alert.get_id() after this, so they rely on create having set the row id on
        // the object.
        MainActivity.getHelper().getAlertInfoDao().create(alert);
        return alert;
    }

    private String parse(String xml) {
        // Only the description text is wanted here, so the parser is built with no alert.
        return new NoaaAlertParser(null).parseDescription(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aFirstStartCreatesEveryTableAndAnUpgradeRunsTheMigrationSteps() throws Exception {
        // Building and starting MainActivity is the first start, which creates the database.
        Robolectric.buildActivity(MainActivity.class).setup();
        SQLiteDatabase db = MainActivity.getHelper().getWritableDatabase();
        assertEquals(TABLES, tables(db));
        // 8 is the current schema version, which the helper keeps in the preference as well as in
        // the database.
        assertEquals(8, storedVersion());

        // Keeps saved_item's CREATE statement so the upgrade can be checked to rebuild exactly the
        // same table.
        String savedItemTable = strings(db.rawQuery("SELECT sql FROM sqlite_master WHERE name = ?",
                new String[] {"saved_item"}), "sql").get(0);

        // a phone left at version 7, before saved items existed
        db.execSQL("DROP TABLE saved_item");
        // Both version records go back to 7: SQLite's user_version and the db_ver preference.
        db.setVersion(7);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("db_ver", 7).commit();
        // The helper is closed so the next getWritableDatabase opens the file again and finds
        // version 7.
        MainActivity.getHelper().close();
        Phone.reset();

        db = MainActivity.getHelper().getWritableDatabase();
        assertEquals(TABLES, tables(db));
        // The v7 to v8 step must recreate saved_item with the same SQL text a fresh install uses.
        assertEquals(Arrays.asList(savedItemTable), strings(db.rawQuery("SELECT sql FROM sqlite_master WHERE name = ?",
                new String[] {"saved_item"}), "sql"));
        assertEquals(8, db.getVersion());
        assertEquals(8, storedVersion());
    }

    @Test
    public void aFailingMigrationStepIsRolledBackWithItsVersionLeftForTheNextTry() throws Exception {
        SQLiteDatabase db = MainActivity.getHelper().getWritableDatabase();
        // a phone at version 7 where the v7->v8 script's table name is taken by an index
        db.execSQL("DROP TABLE saved_item");
        // SQLite keeps table and index names in one namespace, so this index is what makes the
        // step's CREATE TABLE fail.
        db.execSQL("CREATE INDEX saved_item ON alert_info (title)");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("db_ver", 7).commit();
        try {
            // runMigration runs the step from the given version and returns the version it
            // reached; here it has to throw.
            MainActivity.getHelper().runMigration(db, 7);
            throw new AssertionError("the migration step did not fail");
        } catch (android.database.SQLException expected) {
            // the script's statement fails
        }
        // The failed step must leave no transaction open and must not advance db_ver, so a later
        // try starts again from 7.
        assertFalse("transaction left open", db.inTransaction());
        assertEquals(7, storedVersion());
        db.execSQL("DROP INDEX saved_item");
        // With the name free again, the same step from 7 succeeds and reports 8.
        assertEquals(8, MainActivity.getHelper().runMigration(db, 7));
        assertEquals(TABLES, tables(db));
        assertEquals(8, storedVersion());
    }

    @Test
    public void anAlertPrintsItsStartAndEndDates() throws Exception {
        // Start and end are epoch seconds whose years are the ones the assertion looks for; the 1
        // is the time received, which the check ignores.
        AlertInfo alert = alert("dated", 4118000000L, false, 1, 1750000000L);
        String printed = MainActivity.getHelper().getAlertInfoDao().queryForId(alert.get_id()).toString();
        // The printed form shows each date's year after a slash and before a space; the printed
        // string is also the failure message.
        assertTrue(printed, printed.contains("/2025 ") && printed.contains("/2100 "));
    }

    @Test
    public void validAlertsFollowTheRetentionAndDeletesRemoveTheRowAndItsGeometries() throws Exception {
        // Alert times are kept in epoch seconds, so now is taken in seconds too.
        long now = System.currentTimeMillis() / 1000;
        // Five alerts, one case each: one deleted though still running, one ended 8 days ago, one
        // ended 6 days ago, and two running ones. The two running ones share time received 5 and
        // differ only in start_at and insertion order.
        alert("deleted", now + 3600, true, 5, 1);
        alert("ended-8-days-ago", now - 8 * 86400, false, 5, 1);
        alert("ended-6-days-ago", now - 6 * 86400, false, 1, 1);
        AlertInfo current = alert("current", now + 3600, false, 5, 2);
        alert("current-too", now + 3600, false, 5, 1);
        // Under the default retention the deleted alert and the one ended 8 days ago are left out,
        // and the one ended 6 days ago stays. The two received at 5 come ahead of the one received
        // at 1.
        assertEquals(Arrays.asList("current-too", "current", "ended-6-days-ago"),
                strings(MainActivity.getHelper().getValidAlerts(), "alert_id"));
        // A retention of "14" in expired_alerts_key brings the 8-day-old alert back, giving 4; the
        // deleted one is still left out.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("expired_alerts_key", "14").commit();
        assertEquals(4, MainActivity.getHelper().getValidAlerts().getCount());

        // A circle geometry ("C", lat,lng:radius) tied to current, so the test can see that
        // deleting the alert removes it too.
        MainActivity.getHelper().getGeometryInfoDao().create(new GeometryInfo("C", "40.0,-82.9:500", current));
        AlertInfo byFields = new AlertInfo();
        byFields.setId("ended-6-days-ago");
        // byFields has only the alert id set and no row id, yet one row is deleted, so deleteAlert
        // finds the row by alert id.
        assertEquals(1, MainActivity.getHelper().deleteAlert(byFields));
        assertEquals(1, MainActivity.getHelper().deleteAlert(current));
        // Deleting the same alert again finds nothing and returns 0 instead of failing.
        assertEquals(0, MainActivity.getHelper().deleteAlert(current));
        assertEquals(0, MainActivity.getHelper().getGeometryInfoDao().countOf());
        // 5 created minus 2 deleted leaves 3, including the deleted-flagged one that
        // getValidAlerts hides.
        assertEquals(3, MainActivity.getHelper().getAlertInfoDao().countOf());
    }

    @Test
    public void savedAndWatchItemsComeOldestFirstAndASavedItemIsDeleted() throws Exception {
        // Inserted out of order (30, 10, 20), so the ascending order both queries return can only
        // come from timeSaved, not from insertion.
        for (long time : new long[] {30, 10, 20}) {
            SavedItem item = new SavedItem();
            item.setTitle("tip " + time);
            item.setTimeSaved(time);
            MainActivity.getHelper().getSavedItemDao().create(item);
            WatchLocation place = new WatchLocation();
            place.setName("place " + time);
            place.setTimeSaved(time);
            MainActivity.getHelper().getWatchLocationDao().create(place);
        }
        // Saved items come back with a Title column and watch locations with a name column.
        assertEquals(Arrays.asList("tip 10", "tip 20", "tip 30"), strings(MainActivity.getHelper().getAllSavedItems(), "Title"));
        assertEquals(Arrays.asList("place 10", "place 20", "place 30"), strings(MainActivity.getHelper().getAllWatchItems(), "name"));

        // Read back from the table so that deleteSavedItem gets an item carrying its stored id.
        SavedItem shown = MainActivity.getHelper().getSavedItemDao().queryForEq("Title", "tip 20").get(0);
        assertEquals(1, MainActivity.getHelper().deleteSavedItem(shown));
        assertEquals(Arrays.asList("tip 10", "tip 30"), strings(MainActivity.getHelper().getAllSavedItems(), "Title"));
    }

    @Test
    public void aFetchedWeatherAlertTakesItsDescriptionFromTheCapDocument() throws Exception {
        // The local alert server for this test; it is stopped in finally so a failed assertion
        // doesn't leave it listening.
        AlertServer server = Phone.startServer();
        try {
            // The position is set before registering, so the later alert fetch reports this point.
            Globals.setUserLatitude(app, 40.047);
            Globals.setUserLongitude(app, -82.915);
            ServerRegistrationService.init(app);
            // Registration counts as done once a mobile id has been stored.
            assertTrue(Phone.waitFor(() -> Globals.getMobileId(app) != null));
            // The weather alert's body is replaced by the CAP description, which can arrive after
            // the alert is stored, so the wait is for the description's opening words.
            GetAlertsService.init(app, true);
            assertTrue(Phone.waitFor(() -> {
                try {
                    List<AlertInfo> stored = MainActivity.getHelper().getAlertInfoDao().queryForEq("alert_id", "nws-iln-svr-2001");
                    return !stored.isEmpty() && stored.get(0).getBody().startsWith("At 4:05 PM EST");
                } catch (java.sql.SQLException e) {
                    // The DAO's checked SQLException can't leave the lambda, so it is rethrown as
                    // an AssertionError.
                    throw new AssertionError(e);
                }
            }));
            AlertInfo weather = MainActivity.getHelper().getAlertInfoDao().queryForEq("alert_id", "nws-iln-svr-2001").get(0);
            // The whole description is kept, through to its last sentence.
            assertTrue(weather.getBody().endsWith("Upper Arlington, Grandview Heights & Bexley."));

            // a document the server does not have leaves the body
            AlertInfo missing = alert("missing", 4102444800L, false, 1, 1);
            // A CAP URL on the local server for an id it has no weather alert for, which
            // AlertServer answers with 404.
            missing.setMore_info_url("https://" + server.host() + "/cap/missing.xml");
            new NoaaAlertParser(missing).parseAndSaveDescription();
            // Gives the fetch time to finish before the row is read.
            Phone.settle(500);
            // The failed fetch leaves the stored body unchanged.
            assertEquals("body of missing", MainActivity.getHelper().getAlertInfoDao().queryForId(missing.get_id()).getBody());
        } finally {
            server.stop();
        }
    }

    @Test
    public void capParsingSkipsOtherElementsAndGivesNothingForABrokenDocument() {
        // Namespaced CAP with unrelated elements (code, eventCode, area) around the description
        // still yields only the description text.
        assertEquals("Flooding expected.", parse("<?xml version=\"1.0\"?>\n<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.2\">"
                + "<code>IPAWSv1.0</code><info><eventCode><valueName>SAME</valueName><value>FFW</value></eventCode>"
                + "<description>Flooding expected.</description><area><areaDesc>Franklin</areaDesc></area></info></alert>"));
        // With two info blocks, the last description wins.
        assertEquals("second", parse("<alert><info><description>first</description></info><info><description>second</description></info></alert>"));
        // An info block without a description gives null.
        assertNull(parse("<alert><info><headline>no description</headline></info></alert>"));
        // Mismatched tags make the XML invalid, and the parse gives null instead of throwing.
        assertNull(parse("<alert><info><description>unclosed</info></alert>"));
        // documents cut short, inside a skipped element or before </alert>, end the walk
        assertNull(parse("<alert><code><x>y</x>"));
        assertNull(parse("<alert><info><description>cut</description></info>"));
        // A well-formed document whose root isn't alert is not read as CAP.
        assertNull(parse("<feed><info><description>not CAP</description></info></feed>"));
        // A null stream also gives null.
        assertNull(new NoaaAlertParser(null).parseDescription(null));
    }
}
