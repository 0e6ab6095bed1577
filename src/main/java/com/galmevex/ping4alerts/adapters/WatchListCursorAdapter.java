/*
 * Shows saved watch locations from a database cursor and requests their deletion through an Otto
 * event bus. newView inflates the row and keeps its views in a WatchItemViewHolder tag. bindView
 * maps the cursor's current row to a WatchLocation with an ORMLite prepared query and passes both
 * to the holder. remove looks up the location for the cursor's row id and posts a
 * DeleteWatchLocationEvent, or an ErrorWatchLocationEvent when the lookup throws. The Bus is
 * supplied by Injector.inject in the constructor.
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.galmevex.ping4alerts.Injector;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.DeleteWatchLocationEvent;
import com.galmevex.ping4alerts.events.ErrorWatchLocationEvent;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.WatchItemViewHolder;
import com.squareup.otto.Bus;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchListCursorAdapter extends CursorAdapter {

    private static final Logger log = LoggerFactory.getLogger(WatchListCursorAdapter.class);
    private Context mContext;
    @Inject Bus mBus;

    public WatchListCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;

        // Fills mBus through the injection binding for this class; remove depends on it being set.
        Injector.inject(this);
    }

    public void bindView(View view, Context context, Cursor cursor) {

        WatchItemViewHolder holder = (WatchItemViewHolder)view.getTag();
        try {

            QueryBuilder<WatchLocation, Integer> qb = MainActivity.getHelper().getWatchLocationDao().queryBuilder();
            qb.orderBy("time_saved", false);

            PreparedQuery<WatchLocation> query = qb.prepare();
            // mapRow reads the cursor's current row into a WatchLocation by column name, so the
            // cursor must be open and positioned on a row.
            WatchLocation watchLocation = query.mapRow(new AndroidDatabaseResults(cursor, null));
            holder.populate(watchLocation, cursor);

        } catch (SQLException e) {
            log.error("Exception trying to populate view", e);
        }
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View listView = inflater.inflate(R.layout.watched_list_view_item, parent, false);
        WatchItemViewHolder holder = new WatchItemViewHolder();
        holder.name = (TextView) listView.findViewById(R.id.watch_item_name);
        holder.category = (TextView)listView.findViewById(R.id.watch_location_category);
        holder.thumbnail = (ImageView)listView.findViewById(R.id.watch_location_thumbnail);
        holder.categoryImage = (ImageView) listView.findViewById(R.id.category_image);
        listView.setTag(holder);

        return listView;
    }

    /**
     * The item must be a non-null Cursor positioned on the row to remove. Nothing is written to
     * the database here; the deletion is left to whoever handles DeleteWatchLocationEvent.
     */
    public void remove(Object item) {

        Cursor c = (Cursor)item;
        WatchLocation location = null;
        int position = c.getPosition();
        try {
            int index = c.getColumnIndex("_id");
            int location_id = c.getInt(index);
            location = MainActivity.getHelper().getWatchLocationDao().
                    queryForId(location_id);

            if(location != null) {
                mBus.post(new DeleteWatchLocationEvent(location));
                // Otto delivers events synchronously inside post, so subscribers see the location
                // before active is cleared. The change is not saved through the DAO in this
                // method.
                location.setActive(false);
            }
        } catch (SQLException e) {
            log.error("Error trying to lookup details for item as position: "+position, e);
            // The error event carries no location because the lookup failed; the message names the
            // cursor position instead.
            ErrorWatchLocationEvent event = new ErrorWatchLocationEvent(ErrorWatchLocationEvent
                    .actions.DELETE, null);
            event.setMessage("Error trying to lookup details for item as position: "+position);
            mBus.post(event);
        }
    }
}
