/*
 * Manages the app's SQLite database through ORMLite. On construction it copies a bundled database
 * from assets when no database file exists yet, replays SQL migration scripts from assets (one
 * statement per line), and records the schema version it reached in default shared preferences,
 * separately from SQLite's own version number. The framework callbacks onCreate and onUpgrade
 * build the tables, or step the version up one at a time through runMigration. Lazily cached DAOs
 * serve the query and delete methods, and three of those methods return raw Android cursors
 * compiled from ORMLite query builders on the read-only connection.
 */
package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galmevex.ping4alerts.data.AgencyInfo;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.AlertInfoDao;
import com.galmevex.ping4alerts.data.AnonymousTipInfo;
import com.galmevex.ping4alerts.data.GeometryInfo;
import com.galmevex.ping4alerts.data.SavedItem;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.mass.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final Logger log = LoggerFactory.getLogger(DatabaseHelper.class);

    private static final String DATABASE_NAME = "ping4alerts.db"; // name of the database file
    private static final String TMP_DATABASE_NAME = "ping4alerts_tmp.db"; // Temporary name of the database when migrating
    /**
     * Preference key for the schema version this helper has reached; initialize falls back to 1
     * when the key is absent.
     */
    private static final String SP_KEY_DB_VER = "db_ver";
    private static final int DATABASE_VERSION = 8;   // any time you make changes to your database objects, you may have to increase the database version

    /**
     * Kept from the constructor because initialize, the migrations and the preference writes all
     * need assets, the database path or preferences.
     */
    private Context mContext;

    // the DAO objects used to access the tables
    private Dao<WatchLocation, Integer> watchLocationDao = null;
    private Dao<AgencyInfo, Integer> agencyInfoDao = null;
    private Dao<AnonymousTipInfo, Integer> anonTipInfoDao = null;
    /**
     * Unlike the other DAOs, this one is built by getAlertInfoDao from the connection source and
     * the geometry DAO rather than through getDao.
     */
    private AlertInfoDao alertInfoDao = null;
    private Dao<GeometryInfo, Integer> geometryInfoDao = null;
    private Dao<SavedItem, Integer> savedItemDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        // Runs after super so the inherited connectionSource is already set for createTables;
        // every construction repeats the file check and the version check.
        initialize();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Creates all six tables, SavedItem included, then stores the current version so
        // initialize skips table creation. The getter calls only cache those DAOs now; a failing
        // table creation skips both steps and is only printed.
        try {
            TableUtils.createTableIfNotExists(connectionSource, SavedItem.class);
            TableUtils.createTableIfNotExists(connectionSource, AlertInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, AgencyInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, AnonymousTipInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, GeometryInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, WatchLocation.class);
            updateDbVersion(DATABASE_VERSION);
            getAlertInfoDao();
            getAgencyInfoDao();
            getAnonTipInfoDao();
            getGeometryInfoDao();
            getWatchLocationDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        // This is called when the database is upgraded

        while(oldVersion < newVersion) {
            // Each pass advances one version, so going from 5 to 8 runs the scripts for 5→6, 6→7
            // and 7→8 in that order; an exception from any step leaves the loop.
            oldVersion = runMigration(database, oldVersion);
        }
    }

    /**
     * Each call advances exactly one version, e.g. 3 gives "dbMigration_v3_v4.sql" and returns 4.
     * The new version is written to preferences and the transaction marked successful after the
     * script, and also when the script is absent or cannot be opened. A failing script statement
     * ends the transaction without either and is thrown on.
     */
    public int runMigration(SQLiteDatabase database, int oldVersion) {
        // Opened before the script runs so that all of its statements commit or roll back
        // together.
        database.beginTransaction();

        int newVersion = oldVersion +1;
        String migrationFileName = "dbMigration_v"+oldVersion+"_v"+newVersion+".sql";

        try {
            // first check to see if the migration file exists
            InputStream is = mContext.getAssets().open(migrationFileName);
            // An empty asset counts as nothing to run. The stream is closed on both paths because
            // migrateDatabase reopens the script itself.
            if(is.available() > 0) {
                is.close();
                migrateDatabase(database, migrationFileName);
            } else {
                is.close();
            }
        } catch (IOException ex) {
            // An IOException raised inside migrateDatabase, from copying the file or reading the
            // script, also lands here, and the step is still counted as done below.
            log.error("Error trying to migrate the schema from v"+oldVersion+" to v"+newVersion+".");
        } catch (RuntimeException ex) {
            // the step is rolled back and its version not stored, so it is tried again
            database.endTransaction();
            throw ex;
        }
        // update db version
        updateDbVersion(newVersion);
        database.setTransactionSuccessful();
        log.info("Updated DB version from "+oldVersion+" to "+newVersion);
        database.endTransaction();
        return newVersion;
    }

    /**
     * commit rather than apply writes the value synchronously, before the caller moves on to the
     * next step.
     */
    private void updateDbVersion(int newVersion) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SP_KEY_DB_VER, newVersion);
        editor.commit();
    }

    /**
     * Only checks that a file exists at the app's database path, not whether it holds any tables.
     */
    private boolean databaseExists() {
        File dbFile = mContext.getDatabasePath(DATABASE_NAME);
        return dbFile.exists();
    }

    private void initialize() {
        // A missing file is filled from the bundled copy first. For any stored version other than
        // 8, createTables then runs for each version from the stored one up to 8 inclusive; with
        // nothing stored that is versions 1 to 8, and each table creation is skipped if the table
        // already exists.
        if(!databaseExists()) {
            createInitialDatabase();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int databaseVersion = prefs.getInt(SP_KEY_DB_VER, 1);
        if(databaseVersion != DATABASE_VERSION) {
            while(databaseVersion <= DATABASE_VERSION) {
                try {
                    createTables(databaseVersion);
                    databaseVersion++;
                } catch (SQLException sqe) {
                    log.error("Error during database initialization:", sqe);
                    // A SQL error stops the loop, yet the current version is still written below,
                    // so later constructions do not repeat these versions.
                    break;
                }
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SP_KEY_DB_VER, DATABASE_VERSION);
        editor.commit();
    }

    private void createTables(int dbVersion) throws SQLException {
        // Every version up to 7 creates the same five tables; SavedItem is created only in
        // onCreate, and version 8 or higher creates nothing.
        if(dbVersion <= 7) {
            TableUtils.createTableIfNotExists(connectionSource, AlertInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, AgencyInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, AnonymousTipInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, GeometryInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, WatchLocation.class);
        }
    }

    private void migrateDatabase(SQLiteDatabase database, String migrationFileName) throws IOException {
        // Using the old sqlite database as input
        String databasePath = database.getPath();

        // Copies the live database file byte for byte to the temporary name in the same directory,
        // runs the script against the open database, then deletes that copy.
        InputStream oldDb = new FileInputStream(databasePath);

        // output to a temporary database name
        String outFileName = mContext.getDatabasePath(DATABASE_NAME).getParent() + "/"+TMP_DATABASE_NAME;

        OutputStream newDb = new FileOutputStream(outFileName);

        // Copy the db to a temporary file for migration
        int length = 1024;
        // length first sizes the 1 KB buffer, then holds each read's byte count; copying stops
        // when read returns -1 at the end of the stream.
        byte[] buffer = new byte[length];

        while((length = oldDb.read(buffer)) > 0) {
            newDb.write(buffer, 0, length);
        }

        // Close output db
        newDb.flush();
        newDb.close();
        // close the input db
        oldDb.close();

        // open the migration file
        InputStream migrationScript = mContext.getAssets().open(migrationFileName);
        BufferedReader br = new BufferedReader(new InputStreamReader(migrationScript));

        String sqliteStatement;
        while((sqliteStatement = br.readLine()) != null) {
            // Each non-empty line is executed as one complete statement, so a script must keep
            // every statement on its own single line. A failing statement throws
            // android.database.SQLException, a RuntimeException, which runMigration rolls back and
            // rethrows.
            if(sqliteStatement != null && sqliteStatement.length() > 0) {
                log.info("Executing SQL migrate line: " + sqliteStatement);
                database.execSQL(sqliteStatement);
            }
        }
        br.close();
        migrationScript.close();

        // delete the temporary copy
        File tmpDb = new File(outFileName);
        tmpDb.delete();
    }

    private void createInitialDatabase() {
        // If the directory cannot be created, nothing is copied and no version is stored.
        String dbDirectory = mContext.getDatabasePath(DATABASE_NAME).getParent();
        String dbFilePath = mContext.getDatabasePath(DATABASE_NAME).getPath();

        File dbDir =  new File(dbDirectory);
        if(!dbDir.exists()) {
            if(!dbDir.mkdir()) {
                log.warn("Unable to create database directory");
                return;
            }
        }

        InputStream dbAsset = null;
        OutputStream dbFileStream = null;

        try {
            // The bundled asset has the same file name as the live database and is streamed into
            // place in 1 KB chunks.
            dbAsset = mContext.getAssets().open(DATABASE_NAME);
            dbFileStream = new FileOutputStream(dbFilePath);

            int length = 1024;
            byte[] buffer = new byte[length];

            while((length = dbAsset.read(buffer)) > 0) {
                dbFileStream.write(buffer, 0, length);
            }
            dbFileStream.flush();

            // need to run the migration
            int version;
            // Only steps starting at 1, 3 and 7 run. Version 1 migrates 1→2; the increment gives
            // 2, which is bumped to 3 for 3→4; the next value, 4, becomes 7 for 7→8; the final
            // increment leaves 8 and ends the loop.
            for(version=1; version < DATABASE_VERSION; version++) {
                if (version == 2) {
                    version = 3; // skip migration v2
                }
                if (version == 4) {
                    version = 7; // skip migrations v4 to v6
                }

                // A RuntimeException from a failing script is not caught in this method and
                // propagates out of the constructor.
                runMigration(getWritableDatabase(), version);

            }
            // version is 8 here, so the current version is stored and createTables adds no tables.
            updateDbVersion(version);
            createTables(version);

        } catch (IOException ex) {
            log.error("Error creating database:", ex);
        } catch (SQLException sqe) {
            log.error("SQL exception:", sqe);
        } finally {
            if(dbAsset != null) {
                try {
                    dbAsset.close();
                } catch (IOException ex) {
                    log.error("Error closing the input stream:", ex);
                }
            }
            if(dbFileStream != null) {
                try {
                    dbFileStream.close();
                } catch ( IOException ex) {
                    log.error("Error closing the output stream:", ex);
                }
            }
        }
    }

    /**
     *
     * @return the cursor for all valid alert items
     */
    public Cursor getValidAlerts() {
        Cursor result = null;
        QueryBuilder<AlertInfo, Integer> qb = getAlertInfoDao().queryBuilder();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The retention period is stored as a string of days and parsed here; its default value
        // comes from resources.
        int nDays = Integer.parseInt(prefs.getString(mContext.getString(R.string.expired_alerts_key),
                mContext.getString(R.string.expired_alerts_default_value)));

        try{
            // end_at is compared in seconds. For 2 days the cutoff is the current time in
            // milliseconds minus 172,800,000, divided by 1000; rows flagged deleted, or whose
            // end_at is at or before that cutoff, are left out.
            qb.where().eq("deleted", false).and().gt("end_at", (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(nDays))/1000);
            // Newest timeReceived first, with start_at ascending only breaking ties; at most 50
            // rows come back.
            qb.orderBy("timeReceived", false);
            qb.orderBy("start_at", true);
            qb.limit((long)50);
            // Compiled directly instead of run through the DAO so its Android cursor can be
            // returned; the cast holds only for ORMLite's Android connection source.
            CompiledStatement cs = qb.prepare().compile(getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);

            AndroidCompiledStatement acs = (AndroidCompiledStatement) cs;
            result = acs.getCursor();
        } catch (SQLException sqe) {
            log.error("Error getting all the alerts:", sqe);
        }
        // Null if compiling failed; otherwise the open cursor goes to the caller to read and
        // close.
        return result;
    }

    /**
     * Returns the alert info dao.
     */
    public AlertInfoDao getAlertInfoDao() {
        // Fetches the geometry DAO first. A failure is logged and null is returned, and the field
        // stays null so the next call tries again.
        if(alertInfoDao == null) {
            try {
                alertInfoDao = new AlertInfoDao(getConnectionSource(), getGeometryInfoDao());
            } catch (SQLException sqe) {
                log.error("Error getting alert info dao:", sqe);
            }
        }
        return alertInfoDao;
    }

    /**
     * Returns dao for agency information
     */
    public Dao<AgencyInfo, Integer> getAgencyInfoDao() {
        if(agencyInfoDao == null) {
            try {
                agencyInfoDao = getDao(AgencyInfo.class);
            } catch (SQLException sqe) {
                log.error("Error getting agency info dao:", sqe);
            }
        }
        return agencyInfoDao;
    }

    /**
     * Returns dao for anon tip information
     */
    public Dao<AnonymousTipInfo, Integer> getAnonTipInfoDao() {
        if(anonTipInfoDao == null) {
            try {
                anonTipInfoDao = getDao(AnonymousTipInfo.class);
            } catch (SQLException sqe) {
                log.error("Error getting anon tip info dao:", sqe);
            }
        }
        return anonTipInfoDao;
    }

    /**
     * Returns dao for geometry information
     */
    public Dao<GeometryInfo, Integer> getGeometryInfoDao() {
        if(geometryInfoDao == null) {
            try {
                geometryInfoDao = getDao(GeometryInfo.class);
            } catch (SQLException sqe) {
                log.error("Error getting geometry info dao:", sqe);
            }
        }
        return geometryInfoDao;
    }

    /**
     * Deletes an alert in the table
     */
    public int deleteAlert(AlertInfo ai) {
        int result = 0;
        AlertInfo localAi = null;

        try{
            // An id of 0 is taken to mean the object has no stored row id, so the row is found by
            // matching the object's fields instead, and only the first match is deleted.
            if(ai.get_id() != 0) {
                localAi = getAlertInfoDao().queryForId(ai.get_id());
            } else {
                List<AlertInfo> matches = getAlertInfoDao().queryForMatchingArgs(ai);
                if(matches.size() > 0) {
                    localAi = matches.get(0);
                }
            }
            if(localAi != null)
                result = getAlertInfoDao().delete(localAi);
        } catch (SQLException sqe) {
            log.error("Error trying to delete: "+ai.getTitle()+" - "+ai.getAgency().getName());
        }

        // 0 when no row was found or the delete failed; otherwise the count returned by
        // Dao.delete.
        return result;
    }

    /**
     * Returns dao for the SavedItem table
     */
    public Dao<SavedItem, Integer> getSavedItemDao() {
        if(savedItemDao == null) {
            try {
                savedItemDao = getDao(SavedItem.class);
            } catch (SQLException sqe) {
                log.error("Error getting saved item: ", sqe);
            }
        }
        return savedItemDao;
    }

    /**
     *
     * @return the cursor for all saved items
     */
    public Cursor getAllSavedItems() {
        Cursor result = null;
        QueryBuilder<SavedItem, Integer> qb = getSavedItemDao().queryBuilder();

        try{
            qb.orderBy("TimeSaved", true);
            CompiledStatement cs = qb.prepare().compile(getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);

            AndroidCompiledStatement acs = (AndroidCompiledStatement) cs;
            result = acs.getCursor();
        } catch (SQLException sqe) {
            log.error("Error getting all saved items:", sqe);
        }
        if (result != null) {
            // getCount makes the cursor run its query and fill its window now, before the cursor
            // is returned.
            result.getCount();
        }
        return result;
    }


    /**
     * Deletes a saved item from the table.
     *
     * @param si SavedItem to delete
     * @return Number of items deleted.
     */
    public int deleteSavedItem(SavedItem si) {
        int result = 0;
        SavedItem localSi = null;

        try{
            if(si.get_id() != 0) {
                localSi = getSavedItemDao().queryForId(si.get_id());
            } else {
                List<SavedItem> matches = getSavedItemDao().queryForMatchingArgs(si);
                if(matches.size() > 0) {
                    localSi = matches.get(0);
                }
            }
            if(localSi != null)
                result = getSavedItemDao().delete(localSi);
        } catch (SQLException sqe) {
            log.error("Error trying to delete SavedItem: "+si.getTitle()+" - "+si.getSubTitle());
        }

        return result;
    }

    /**
     * Returns dao for the WatchLocation table
     */
    public Dao<WatchLocation, Integer> getWatchLocationDao() {
        if(watchLocationDao == null) {
            try {
                watchLocationDao = getDao(WatchLocation.class);
            } catch (SQLException sqe) {
                log.error("Error getting watched location: ", sqe);
            }
        }
        return watchLocationDao;
    }

    /**
     *
     * @return the cursor for all watched locations
     */
    public Cursor getAllWatchItems() {
        Cursor result = null;
        QueryBuilder<WatchLocation, Integer> qb = getWatchLocationDao().queryBuilder();

        try{
            // Oldest first by time_saved, with no row limit, unlike getValidAlerts.
            qb.orderBy("time_saved", true);
            CompiledStatement cs = qb.prepare().compile(getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);

            AndroidCompiledStatement acs = (AndroidCompiledStatement) cs;
            result = acs.getCursor();
        } catch (SQLException sqe) {
            log.error("Error getting all saved items:", sqe);
        }
        if (result != null) {
            // As in getAllSavedItems, reading the count executes the query before the cursor is
            // returned.
            result.getCount();
        }
        return result;
    }
}
