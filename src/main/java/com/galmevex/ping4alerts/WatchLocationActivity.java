/*
 * Fragment that lists stored watch locations through loader 1. It lets the user add a location,
 * open one by tapping it, and remove one by a long-press dialog or a swipe, and it offers undo on
 * the snackbar after a delete succeeds. onCreate injects the fields and registers this fragment
 * and the service on the bus; onCreateView sets the static mContext that getHelper, toasts and
 * dialogs rely on; onActivityCreated then starts the loader. Bus events and user changes all end
 * in a loader restart, which reruns getWatchItems off the main thread and hands the cursor to the
 * adapter in onLoadFinished.
 */
package com.galmevex.ping4alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.galmevex.ping4alerts.adapters.WatchListCursorAdapter;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.AddWatchLocationEvent;
import com.galmevex.ping4alerts.events.ErrorWatchLocationEvent;
import com.galmevex.ping4alerts.events.RefreshWatchLocationsEvent;
import com.galmevex.ping4alerts.events.SuccessWatchLocationEvent;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.WatchLocationService;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.Ln;
import com.galmevex.ping4alerts.utils.SimpleCursorLoader;
import com.galmevex.ping4alerts.utils.SwipeDismissListViewTouchListener;
import com.galmevex.ping4alerts.utils.WatchItemUndoToken;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchLocationActivity extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final Logger log = LoggerFactory.getLogger(WatchLocationActivity.class);
    /**
     * Holds the location most recently restored by undo; only undo writes it, and being static it
     * is shared by every instance.
     */
    private static WatchLocation mWatchLocation;
    private static DatabaseHelper databaseHelper = null;
    /**
     * Host activity, set in onCreateView and cleared in onDestroy, so toasts, dialogs, the loader
     * and getHelper work only between those two calls.
     */
    static Context mContext = null;
    /**
     * Starting cursor for the adapter; it is null here, so the list shows its empty view until
     * onLoadFinished swaps real data in.
     */
    private Cursor initialCursor = null;
    /**
     * Filled by Injector.inject in onCreate and registered on the bus there too, so it receives
     * events this fragment posts.
     */
    @Inject
    WatchLocationService watchLocationService;
    private SwipeRefreshLayout swipeContainer;
    @Inject
    protected Bus mBus;

    private WatchListCursorAdapter mAdapter;
    private ListView mListView;
    private Snackbar snackbar;
    /**
     * addNewLocation opens the add screen only while the stored count is below this: with 9 rows
     * it opens, with 10 it shows the limit dialog.
     */
    public final static int MAX_WATCHED_LOCATIONS = 10;

    /**
     * Uses the same loader id 1 as initLoader, so the existing list loader is rerun rather than a
     * second one started.
     */
    @Subscribe
    public void onRefreshWatchLocations(RefreshWatchLocationsEvent event) {
        getActivity().getSupportLoaderManager().restartLoader(1, null, this);
    }

    /**
     * For a DELETE the snackbar shows the item's name, or generic text when the name is empty, and
     * its UNDO action replays this event's token. A CREATE or UPDATE toasts instead, e.g. CREATE
     * for Home gives "Successfully created Home, pull down to refresh".
     */
    @Subscribe
    public void onSuccessWatchLocation(SuccessWatchLocationEvent event) {
        String message;
        if (event.getAction() == SuccessWatchLocationEvent.actions.DELETE) {
            final WatchItemUndoToken wduToken = event.getToken();
            WatchLocation location = event.getLocation();
            // getName must not be null here, since isEmpty is called on it directly.
            if (!location.getName().isEmpty()) {
                message = "Watch item " + location.getName() + " deleted.";
            } else {
                message = "Watch item deleted.";
            }
            refresh();
            snackbar.setText(message);
            // The token is captured per event; because the snackbar is one shared object, a later
            // delete replaces this UNDO action and text.
            snackbar.setAction("UNDO", (v) -> undo(wduToken));
            snackbar.show();
        } else {
            message = "Successfully " + (event.getAction() == SuccessWatchLocationEvent.actions.CREATE ? "created" : "updated") +
                    " " + event.getLocation().getName() + ", pull down to refresh" ;

            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
        refresh();
    }

    @Subscribe
    public void onErrorWatchLocation(ErrorWatchLocationEvent event) {
        // Logs and toasts the service's message, then reloads so the list shows the rows actually
        // stored after the failure.
        Ln.e(event.getMessage());
        Toast.makeText(mContext, event.getMessage(), Toast.LENGTH_LONG).show();
        refresh();
    }

    /**
     * Creates the helper on first use and reuses it until onDestroy releases it. mContext must
     * already be set by onCreateView, because the helper is obtained with it.
     */
    private static DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Counts rows through MainActivity's helper and closes the cursor before branching, so neither
     * path leaves it open.
     */
    private void addNewLocation() {
        Cursor watchItems = MainActivity.getHelper().getAllWatchItems();
        int count = watchItems.getCount();
        watchItems.close();
        if (count < MAX_WATCHED_LOCATIONS) {
            mContext.startActivity(new Intent(mContext, AddWatchLocationActivity.class));
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle(getString(R.string.watch_location_count_exceeded_title))
                    .setMessage(getString(R.string.watch_location_count_exceeded))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    /**
     * Both subscribers are registered (in onCreate) before the post, because Otto delivers only to
     * objects registered at post time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // This fragment is itself registered for this event, so onRefreshWatchLocations also runs
        // and restarts loader 1.
        mBus.post(new RefreshWatchLocationsEvent());
        getActivity().getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * By now onCreateView has set mContext, which onCreateLoader passes to the loader and
     * getHelper; initLoader reuses loader 1 if the LoaderManager already holds it.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initialize the loader with no arguments
        getActivity().getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * Unregisters the same two objects that onCreate registered, and releases the helper and the
     * context that getHelper and onCreateView took.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mBus.unregister(this);
        mBus.unregister(watchLocationService);
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            // Cleared so a later getHelper call obtains a new helper instead of returning the
            // released one.
            databaseHelper = null;
        }
        mContext = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Injection has to come before the register calls, since mBus and watchLocationService
        // stay null until Injector.inject fills them.
        Injector.inject(this);
        mBus.register(this);
        mBus.register(watchLocationService);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_watch_locations, container, false);
        mContext = getActivity();

        snackbar = Snackbar.make(rootView, "UNUSED TEXT", Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));

        mAdapter = new WatchListCursorAdapter(mContext, initialCursor, true);

        mListView = (ListView) rootView.findViewById(R.id.watchItemListView);
        mListView.setEmptyView(rootView.findViewById(R.id.empty_location_list_view));

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

        // The spinner is cleared as soon as the restart is requested, without waiting for the load
        // to finish.
        swipeContainer.setOnRefreshListener(() -> {
            refresh();
            swipeContainer.setRefreshing(false);
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);

        // A long press reads the displayed name from the row to build the confirmation, e.g.
        // Remove "Home" watch location?, or a generic question when the name is blank. Returning
        // true consumes the press so the item click handler does not also fire.
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            AlertDialog.Builder dialog =
                    new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.ThemedAlertDialog));

            TextView tv = (TextView) view.findViewById(R.id.watch_item_name);
            String itemName = tv.getText().toString();

            if (itemName == null || itemName.isEmpty()) {
                dialog.setMessage("Remove watch location?");
            } else {
                dialog.setMessage("Remove \"" + itemName + "\" watch location?");
            }
            dialog.setTitle("Remove Watch Location");
            // Not cancelable, so the dialog only closes through REMOVE or CANCEL.
            dialog.setCancelable(false);

            dialog.setPositiveButton("REMOVE", (dialog1, which) -> {
                mAdapter.remove(mAdapter.getItem(position));
                refresh();
                dialog1.dismiss();
            });

            dialog.setNegativeButton("CANCEL", (dialog1, which) -> {
                dialog1.dismiss();
            });

            dialog.create().show();
            return true;
        });

        // The click's id is the row id from the cursor adapter, narrowed to int and used as the
        // primary key to load the full WatchLocation. That object is passed to
        // AddWatchLocationActivity under the WatchLocation extra; a query failure is only logged.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                WatchLocation wl = MainActivity.getHelper().getWatchLocationDao().queryForId((int) id);
                Intent i = new Intent(view.getContext(), AddWatchLocationActivity.class);
                i.putExtra("WatchLocation", wl);
                startActivity(i);
            } catch (SQLException e) {
                log.error("Error getting details for alert", e);
            }
        });

        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items... i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public void onStartDismiss(boolean isBeingDismissed) {
                // Disables pull-to-refresh while a row is being swiped away, so the two gestures
                // do not both act on the same touch.
                swipeContainer.setEnabled(!isBeingDismissed);
            }

            @Override
            public boolean canDismiss(int position) {
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive largest first, so removing one does not shift the indices still
                // to be removed, e.g. [5, 2] removes row 5 then row 2.
                for (int position : reverseSortedPositions) {
                    mAdapter.remove(mAdapter.getItem(position));
                }
                refresh();
            }
        });

        // Set it as the on touch listener.
        mListView.setOnTouchListener(touchListener);

        mListView.setOnScrollListener(touchListener.makeScrollListener());

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(v -> addNewLocation());

        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        return new WatchListCursorLoader(mContext, getHelper());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
        if (mAdapter == null) {
            mAdapter = new WatchListCursorAdapter(mContext, initialCursor, true);
        }

        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();

        if (mListView != null) {
            mListView.invalidate();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        mAdapter.swapCursor(null);
    }

    /**
     * Restores a deleted item from its undo token. The row stored for it is deleted, the item is
     * marked active and its location id cleared, and an AddWatchLocationEvent asks a subscriber to
     * store it again. On a SQL failure only the name is logged, and the list reloads in either
     * case.
     */
    private void undo(Parcelable undoToken) {
        mWatchLocation = ((WatchItemUndoToken) undoToken).getWatchLocationInfo();
        try {
            MainActivity.getHelper().getWatchLocationDao().delete(mWatchLocation);
            mWatchLocation.setActive(true);
            mWatchLocation.setLocationId(null);
            mBus.post(new AddWatchLocationEvent(mWatchLocation));
        } catch (SQLException e) {
            log.error("Error trying to undo item " + mWatchLocation.getName());
        }
        refresh();
    }

    /**
     * Background loader whose query goes through the static getWatchItems, and so through the
     * fragment's shared helper and mContext.
     */
    public static final class WatchListCursorLoader extends SimpleCursorLoader {
        public WatchListCursorLoader(Context context, DatabaseHelper databaseHelper) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            return getWatchItems();
        }
    }

    private static Cursor getWatchItems() {
        // Returns null when the helper returns null or the query throws; the exception is logged
        // and not rethrown.
        Cursor watchItems = null;
        try {
            watchItems = getHelper().getAllWatchItems();
            if (watchItems != null) {
                // Forces the cursor to fill its window on the loader thread
                watchItems.getCount();
            }
        } catch (Exception e) {
            log.error("Exception loading in background", e);
        }
        return watchItems;
    }

    protected static PreparedQuery<AlertInfo> mQuery;

    /**
     * Restarts loader 1. getActivity must be non-null, so calls are valid only while the fragment
     * is attached.
     */
    public void refresh() {
        getActivity().getSupportLoaderManager().restartLoader(1, null, this);
    }
}
