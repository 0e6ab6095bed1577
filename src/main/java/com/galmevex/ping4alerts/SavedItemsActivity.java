/*
 * Lists saved items from the local database in a ListView, oldest saved first, and narrows them by
 * a title search typed into the action-bar SearchView. getFilteredSavedItems builds an ORMLite
 * LIKE query from the shared filter field and returns a raw Android Cursor. refreshItems swaps
 * that cursor into the SavedItemCursorAdapter, which maps each row back to a SavedItem and hands
 * it to a SavedItemViewHolder for display. Every search listener sets filter before calling
 * refreshItems, since the query reads that field. Tapping a row loads the full item by id and
 * opens the detail screen.
 */
package com.galmevex.ping4alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.galmevex.ping4alerts.data.SavedItem;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedItemsActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(SavedItemsActivity.class);
    private Context mContext;
    private SavedItemCursorAdapter mAdapter;
    private ListView listView;
    /**
     * Title substring to match. The empty string becomes the pattern "%%", which matches every
     * item whose title is not null.
     */
    String filter ="";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home (up) arrow in the action bar just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saveditems);
        mContext = this;

        // Get the saved items list.  Adapter uses the Cursor to populate the ListView and manages the Cursor.
        Cursor cursor = getFilteredSavedItems();
        mAdapter = new SavedItemCursorAdapter(mContext,cursor, true);

        listView = (ListView) findViewById(R.id.listView);
        View emptyListView = findViewById(R.id.atip_empty_list_view);
        // The empty-state view replaces the list whenever the adapter has no rows, for example
        // when a search matches nothing.
        listView.setEmptyView(emptyListView);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onItemClick(AdapterView<?> adapter, final View v, int position, long id) {
                try {
                    DatabaseHelper helper = MainActivity.getHelper();
                    // CursorAdapter passes the value of the cursor's _id column as id, so that
                    // column must hold the SavedItem key; it is narrowed to int for the
                    // Integer-keyed DAO. A failed lookup is only logged, and no detail screen
                    // opens.
                    SavedItem savedItem = helper.getSavedItemDao().queryForId((int) id);

                    Intent i = new Intent(v.getContext(), SavedItemDetailActivity.class);
                    // The whole SavedItem travels as an intent extra, so its type has to be one
                    // putExtra accepts, such as Serializable or Parcelable.
                    i.putExtra(SavedItemDetailActivity.SAVED_ITEM_INFO, savedItem);
                    startActivity(i);
                } catch (SQLException e) {
                    log.error("Error getting details for saved item", e);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The menu item's action view is the support SearchView. Iconified by default, it stays a
        // search icon until it is tapped.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setIconifiedByDefault(true);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            // Each keystroke re-queries, so the list filters live as the user types; submit does
            // the same with the final text.
            public boolean onQueryTextChange(String newText) {
                filter = newText;
                refreshItems();
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                filter = query;
                refreshItems();
                return true;
            }
        };

        SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clears the text without submitting it (false), collapses the view and restores
                // the unfiltered list.
                searchView.setQuery("",false);
                searchView.setIconified(true);
                filter = "";
                refreshItems();
                return true;
            }
        };

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus also restores the full list, though the typed query stays visible
                // in the view.
                if (!hasFocus) {
                    filter = "";
                    refreshItems();
                }
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setOnCloseListener(closeListener);
        searchView.setOnQueryTextFocusChangeListener(focusChangeListener);

        return super.onCreateOptionsMenu(menu);
    }


    public Cursor getFilteredSavedItems() {
        Cursor cursor = null;

        DatabaseHelper helper = MainActivity.getHelper();

        Dao<SavedItem, Integer> dao = helper.getSavedItemDao();
        QueryBuilder<SavedItem, Integer> queryBuilder = dao.queryBuilder();

        try {
            // Wraps the filter for a contains match. For example, filter "fire" gives "%fire%",
            // which matches "Brush fire warning"; SQLite's LIKE ignores ASCII case, so "Fire"
            // matches too.
            String searchFilter = "%"+filter+"%";
            queryBuilder.where().like(SavedItem.TITLE_COLUMN, searchFilter);
            // Passing true sorts ascending, so the oldest saved item comes first.
            queryBuilder.orderBy(SavedItem.TIMESAVED_COLUMN, true);
            PreparedQuery<SavedItem> query = queryBuilder.prepare();

            // Compiles against a read-only connection and casts to the Android implementation to
            // reach its underlying Cursor, because the adapter needs rows rather than mapped
            // objects. The cast depends on the connection source being ORMLite's Android one.
            CompiledStatement compiledStatement = query.compile(helper.getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
            AndroidCompiledStatement androidCompiledStatement = (AndroidCompiledStatement)compiledStatement;
            cursor = androidCompiledStatement.getCursor();
        } catch (SQLException e) {
            // On failure the method returns null. The boolean adapter constructor and changeCursor
            // both accept null and show an empty list.
            log.error("Error getting filtered saved items", e);
        }

        if (cursor != null) {
            // getCount makes the SQLite cursor run its query and fill its first window here rather
            // than on first draw; the count itself is discarded.
            cursor.getCount();
        }

        return cursor;
    }

    public void refreshItems() {
        Cursor cursor = getFilteredSavedItems();

        // changeCursor closes the previous cursor, so each refresh releases the last query's
        // cursor. Notifying the adapter and invalidating the list make it redraw with the new
        // rows.
        mAdapter.changeCursor(cursor);
        mAdapter.notifyDataSetChanged();

        if (listView != null) {
            listView.invalidate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-querying on every resume picks up items saved or removed while another screen was in
        // front, such as the detail screen opened from this list.
        refreshItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor the adapter still holds.
        mAdapter.changeCursor(null);
    }

    /**
     * Adapter that inflates one row view per visible item and fills it from the cursor's current
     * row. numItems records the row count of the cursor given at construction.
     */
    public class SavedItemCursorAdapter extends CursorAdapter {
        private final Logger log = LoggerFactory.getLogger(SavedItemCursorAdapter.class);
        private Context mContext;
        private int numItems;

        public SavedItemCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mContext = context;
            numItems = c.getCount();
        }

        public SavedItemCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mContext = context;
            if (c != null) numItems = c.getCount();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            SavedItemViewHolder viewHolder = (SavedItemViewHolder) view.getTag();

            try {
                DatabaseHelper helper = MainActivity.getHelper();
                // Uses ORMLite's row mapping for a plain select on the SavedItem table. The
                // cursor's columns come from that same table, so mapRow can turn the current row
                // into a SavedItem without another database query.
                SavedItem savedItem = helper.getSavedItemDao().queryBuilder().prepare().mapRow(new AndroidDatabaseResults(cursor, null));
                if (savedItem != null) {
                    viewHolder.populate(savedItem, cursor);
                }
            } catch (SQLException e) {
                log.error("Exception trying to populate view", e);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Inflates without attaching (false) because the ListView adds the row itself. The
            // holder stored as the tag lets bindView reach the three TextViews without new lookups
            // when rows are recycled.
            View v = LayoutInflater.from(mContext).inflate(R.layout.saved_item_row, viewGroup, false);
            SavedItemViewHolder viewHolder = new SavedItemViewHolder();
            viewHolder.Title = (TextView) v.findViewById(R.id.saved_txt_title);
            viewHolder.SubTitle = (TextView) v.findViewById(R.id.saved_txt_subtitle);
            viewHolder.TimeSaved = (TextView) v.findViewById(R.id.saved_txt_time_saved);

            v.setTag(viewHolder);
            return v;
        }
    }

    public class SavedItemViewHolder {
        public TextView Title;
        public TextView SubTitle;
        public TextView TimeSaved;

        public void populate(SavedItem savedItem, Cursor cursor) throws java.sql.SQLException {
            if (savedItem != null) {
                Title.setText(savedItem.getTitle());
                SubTitle.setText(savedItem.getSubTitle());

                // getTimeSaved is read as epoch milliseconds. Items saved within the last week
                // show a relative span of at least minutes plus the clock time; older ones show an
                // absolute date with an abbreviated month.
                String timeStr = DateUtils.getRelativeDateTimeString(Title.getContext(), savedItem.getTimeSaved(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString();
                TimeSaved.setText(timeStr);
            }
        }
    }
}
