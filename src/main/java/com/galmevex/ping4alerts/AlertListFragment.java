/*
 * Shows the alerts that getValidAlerts returns in a ListView and reloads them through a loader
 * whenever the list may have changed. The first cursor is queried directly in onCreateView. After
 * that, AlertCursorLoader queries again in the background and onLoadFinished hands each new cursor
 * to the adapter. A long-press dialog or a swipe removes a row through mAdapter.remove, and the
 * UndoToken it returns is offered on a shared snackbar; undo clears the deleted flag and reloads.
 * Reloads come from onResume, pull-to-refresh, every delete or undo, and a local broadcast heard
 * between onStart and onStop. The static context and database helper are shared with the static
 * loader class and released in onDestroy.
 */
package com.galmevex.ping4alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galmevex.ping4alerts.adapters.AlertCursorAdapter;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.SimpleCursorLoader;
import com.galmevex.ping4alerts.utils.SwipeDismissListViewTouchListener;
import com.galmevex.ping4alerts.utils.UndoToken;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One loader id is used by initLoader, restartLoader and destroyLoader, so they all act on the
     * same loader.
     */
    private static final int LOADER_MANAGER_ID = 0;
    private static final Logger log = LoggerFactory.getLogger(AlertListFragment.class);
    /**
     * Static because the static getHelper reads it. It is set in onCreateView, so no getHelper
     * call can come before that.
     */
    private static Context mContext;

    /**
     * Obtained lazily by getHelper, shared by the fragment and AlertCursorLoader, and given back
     * to OpenHelperManager in onDestroy.
     */
    private static DatabaseHelper databaseHelper = null;

    /*************************************************************
     * Private vars
     *************************************************************/
    private static AlertDetailsActivity mAlertDetailFragment = null;
    /**
     * View references
     */
    // Store instance variables
    AlertCursorAdapter mAdapter;
    /**
     * One snackbar serves every deletion. Its text and UNDO action are replaced each time, so only
     * the latest deletion can be undone from it.
     */
    Snackbar snackbar;
    /**
     * Utility Vars
     */
    public static final String REFRESH_ALERT_LIST_FILTER = "ping4alerts-refresh-alerts-view";
    private BroadcastReceiver mMessageReceiver;
    private ListView listView;

    /*************************************************************
     * Mehods for this class
     *************************************************************/
    /**
     * Bring back a saved alert
     * @param undo : Element to undo
     */
    final void undo(Parcelable undo) {
        // The token must be an UndoToken or the cast throws. The flag is written through
        // MainActivity's helper, not this fragment's.
        AlertInfo alertInfo = ((UndoToken)undo).getAlertInfo();
        alertInfo.setDeleted(false);
        try {
            MainActivity.getHelper().getAlertInfoDao().update(alertInfo);
        }
        catch (SQLException ex) {
            // A failed update is only logged. The reload below still runs, so the row stays
            // hidden.
            log.error("Error trying to set item " + alertInfo.getAgency().getName() + " rec: " + alertInfo.get_id() + " as deleted" );
        }

        // The reload brings the restored row back into the list.
        refreshItems();
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true); // enable options menu for fragment

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader starts here rather than in onCreate because onCreateLoader needs mContext,
        // which onCreateView has set by now.
        getLoaderManager().initLoader(LOADER_MANAGER_ID, null, this);
    }

    /**
     * Inflate the alert list view, set up its adapter, the swipe refresh, the click and long click handlers
     * and swipe-to-dismiss.
     * @param savedInstanceState : Saved state
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_alertsanddeals, container, false);

        // The placeholder text is never shown, because setText replaces it before every show.
        snackbar = Snackbar.make(view, "UNUSED TEXT", Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));

        // This must run before the adapter is built below, because getHelper uses mContext the
        // first time it opens the helper.
        mContext = view.getContext();

        // Receiver that refreshes the alert list when asked to
        mMessageReceiver = new BroadcastReceiver() {
            // Any local broadcast with the refresh action reloads the list, whatever extras it
            // carries.
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshItems();
            }
        };



        // Initialize cursor adapter
        mAdapter = new AlertCursorAdapter(mContext, getHelper().getValidAlerts(), true);

        // Setup refresh listener which triggers new data loading
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // refreshItems only restarts the loader, which finishes later, so the spinner is stopped
        // straight away instead of waiting for the data.
        swipeContainer.setOnRefreshListener(() -> {
            refreshItems();
            // Ask for a refresh of our current location
            LocationSyncService.init(mContext);
            swipeContainer.setRefreshing(false);
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);



        listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        // Set the empty view when there are no items
        listView.setEmptyView(view.findViewById(R.id.empty_list_view));
        // With the divider height set to zero, rows are drawn without separators.
        listView.setDividerHeight(0);

        TextView textView = (TextView)view.findViewById(R.id.no_alerts_edit_text);
        // LinkMovementMethod makes links in the empty-list text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setFocusable(false);


        // Asks for confirmation before removing the pressed row. Returning true consumes the long
        // press.
        listView.setOnItemLongClickListener((AdapterView<?> av, View v, final int pos, long id) -> {
            // My builder object
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.ThemedAlertDialog));

            // Get the text that would be indicated in the dialog
            TextView txtView = (TextView) v.findViewById(R.id.txt_Title);
            // toString never returns null here, so only the empty case matters. For example, a
            // title of Flood Watch gives: Remove "Flood Watch" alert?
            String msg = txtView.getText().toString();

            // Look at the text view for the specific alert and get the title and setup the depiction
            if ((msg != null) && !(msg.isEmpty())) {
                msg = "Remove \"" + msg + "\" alert?";
            } else {
                msg = "Remove alert?";
            }

            builder.setMessage(msg);
            builder.setTitle("Remove Alert");
            // With cancelable off, the dialog closes only through its two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton("REMOVE", (dialog, which) -> {
                String message;
                // The position is the one captured at the long press, and the row is read from the
                // adapter's cursor when REMOVE is tapped.
                UndoToken undoToken = mAdapter.remove(mAdapter.getItem(pos));
                if ((undoToken != null) && (undoToken.getAlertInfo() != null)) {
                    message = "Alert " + undoToken.getAlertInfo().getTitle() + " deleted.";
                } else {
                    message = "Alert deleted.";
                }
                snackbar.setText(message);
                // The undo action is bound to this deletion's token.
                snackbar.setAction("UNDO", v1 -> undo(undoToken));
                snackbar.show();
                // Reloads so the removed row leaves the list.
                refreshItems();
                dialog.dismiss();
            }); // Negative button
            builder.setNegativeButton("CANCEL", (dialog, which) -> {
                dialog.dismiss();
            }); // Create the alert dialog using alter dialog builder
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        });



        // The id is the row id that the adapter reports for the tapped item.
        listView.setOnItemClickListener((adapterView, view1, i, id) -> {
            // Show the alert details, or the web page for beach alerts
            try {
                // The row id is narrowed to int for the lookup by id. If no row is found, alertInfo
                // is null and the details screen is started with a null extra.
                AlertInfo alertInfo = getHelper().getAlertInfoDao().queryForId((int)id);
                // Alerts that are missing or not beach alerts open the details screen. Beach
                // alerts open their more-info URL in WebActivity, with the title passed along.
                if ((alertInfo == null) || !alertInfo.isBeachAlert()) {
                    if (mAlertDetailFragment == null) {
                        mAlertDetailFragment = new AlertDetailsActivity();
                    }

                    Intent intent = new Intent(view.getContext(), AlertDetailsActivity.class);
                    intent.putExtra("AlertInfo", alertInfo);
                    startActivity(intent);
                }
                else {
                    String moreInfoUrl = alertInfo.getMore_info_url();
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("URL", moreInfoUrl);
                    intent.putExtra("Title", alertInfo.getTitle());
                    mContext.startActivity(intent);
                }
            }
            catch (SQLException ex) {
                log.error("Error getting details for alert", ex);
            }
        });

        // Enable swipe-to-dismiss
        final SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {

                            @Override
                            public void onStartDismiss(boolean disable) {
                                // Turns off pull-to-refresh while a row is being swiped, so the
                                // two gestures do not compete, and turns it back on when the
                                // dismissal ends.
                                swipeContainer.setEnabled(!disable);
                            }

                            @Override
                            public boolean canDismiss(int position) {
                                // Every row can be swiped away.
                                return true;
                            }


                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Each dismissed position is removed and its own snackbar text and
                                // undo are set. Because the snackbar is shared, only the last one
                                // stays. For positions {5, 2}, position 2 is handled last and its
                                // undo is the one kept.
                                for (int position : reverseSortedPositions) {

                                    String message;
                                    final UndoToken undoToken = mAdapter.remove(mAdapter.getItem(position));

                                    if ((undoToken != null) && (undoToken.getAlertInfo() != null)) {
                                        message = "Alert " + undoToken.getAlertInfo().getTitle() + " deleted.";
                                    } else {
                                        message = "Alert deleted.";
                                    }
                                    snackbar.setText(message);
                                    snackbar.setAction("UNDO", v -> AlertListFragment.this.undo(undoToken));
                                    snackbar.show();

                                }
                                // A single reload runs after all of the removals.
                                refreshItems();
                            }
                        });

        // The same listener handles touches for swiping and, through its scroll listener, knows
        // when the list is scrolling.
        listView.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        listView.setOnScrollListener(touchListener.makeScrollListener());

        return view;

    }

    /**
     * Synchronized so that the loader's background thread and the main thread cannot both open a
     * helper. The result is cached until onDestroy clears it.
     */
    private static synchronized DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        }

        return databaseHelper;
    }

    /**
     * Static so that it holds no reference to the fragment. The helper argument is not kept;
     * queries go through the fragment's static getHelper.
     */
    public static final class AlertCursorLoader extends SimpleCursorLoader {
        AlertCursorLoader(final Context context, DatabaseHelper helper) {
            super(context);
        }

        /**
         * Load the valid alerts
         */
        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread and returns a fresh cursor of valid alerts.
            return getHelper().getValidAlerts();
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return new AlertCursorLoader(mContext, getHelper());
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Covers a finished load when no adapter exists yet.
        if (mAdapter == null) {
            mAdapter = new AlertCursorAdapter(mContext, cursor, true);
        }

        // changeCursor closes the cursor it replaces: the main-thread query of onCreateView, or a
        // cursor the loader has delivered before.
        mAdapter.changeCursor(cursor);
        if (listView != null) {
            listView.invalidate();
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // swapCursor, unlike changeCursor, does not close the cursor it drops. The loader still
        // owns that cursor when it is reset.
        mAdapter.swapCursor(null);
        if (listView != null) {
            listView.invalidate();
        }
    }

    public void refreshItems() {
        // Broadcasts, dialog buttons and snackbar actions can arrive after the fragment is
        // detached. At that point getLoaderManager throws IllegalStateException, so such calls are
        // skipped.
        if (isAdded())
            getLoaderManager().restartLoader(LOADER_MANAGER_ID, null, this);
    }

    /*************************************************************
     * Override methods for this class
     *************************************************************/
    @Override
    public void onStart() {
        // The refresh receiver is registered here and unregistered in onStop, so broadcasts reload
        // the list only while the fragment is started.
        super.onStart();
        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter(REFRESH_ALERT_LIST_FILTER));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment comes back into view, which picks up changes made on
        // other screens.
        refreshItems();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister mMessageReceiver.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is destroyed before the helper it queries is released.
        getLoaderManager().destroyLoader(LOADER_MANAGER_ID);
        if (databaseHelper != null) {
            // The helper is released and the static reference cleared, so a later getHelper
            // acquires a new one.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

}
