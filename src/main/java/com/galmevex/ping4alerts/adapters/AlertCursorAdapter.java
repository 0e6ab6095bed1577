/*
 * Shows alert rows from a database cursor in a list and soft-deletes them. Android calls newView
 * to inflate a row layout and keep its child views in an AlertViewHolder tag. It then calls
 * bindView, which maps the cursor's current row to an AlertInfo through an ORMLite prepared query
 * and hands both to the holder. remove reads the row id from a cursor positioned on an item, marks
 * the matching AlertInfo deleted through the DAO and returns an UndoToken carrying it. All
 * database access goes through the helper returned by MainActivity.getHelper().
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.AlertViewHolder;
import com.galmevex.ping4alerts.utils.UndoToken;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertCursorAdapter extends CursorAdapter {

    private final Logger log = LoggerFactory.getLogger(AlertCursorAdapter.class);
    private Context mContext;
    /**
     * Row count taken from the cursor given to a constructor; it stays 0 when that cursor is null,
     * and it is set only in the constructors.
     */
    private int numItems;

    public AlertCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;

        if(c != null) {
            numItems = c.getCount();
        }
    }


    public AlertCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;

        if(c != null) {
            numItems = c.getCount();
        }
    }

    public void bindView(View view, Context context, Cursor cursor) {

        // The holder was attached in newView, so a recycled row already carries its child views
        // and no lookup is repeated here.
        AlertViewHolder holder = (AlertViewHolder)view.getTag();
        try {

            QueryBuilder<AlertInfo, Integer> qb = MainActivity.getHelper().getAlertInfoDao().queryBuilder();
            Where<AlertInfo, Integer> where = qb.where();
            where.ne("deleted", true);
            qb.orderBy("timeReceived", false);
            // Skips binding when the cursor has been closed, so no read is attempted on it.
            if (!cursor.isClosed()) {
                PreparedQuery<AlertInfo> query = qb.prepare();
                // mapRow converts the columns at the cursor's current position into an AlertInfo
                // by column name, with no separate database round trip.
                AlertInfo info = query.mapRow(new AndroidDatabaseResults(cursor, null));
                holder.populate(info, cursor);
            }
        } catch (SQLException e) {
            log.error("Exception trying to populate view", e);
        }
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View listView = inflater.inflate(R.layout.alert_list_view_item, parent, false);
        AlertViewHolder holder = new AlertViewHolder();
        holder.Logo = (ImageView) listView.findViewById(R.id.img_Logo);
        holder.Severity = (ImageView)listView.findViewById(R.id.img_severity);
        holder.SeverityLabel = (TextView)listView.findViewById(R.id.txt_severity);
        holder.Title = (TextView)listView.findViewById(R.id.txt_Title);
        holder.SenderName = (TextView)listView.findViewById(R.id.txt_senderName);
        holder.DealText = (TextView)listView.findViewById(R.id.txt_dealText);
        holder.Background = (LinearLayout) listView.findViewById(R.id.lnrList1);
        holder.TimeReceived = (TextView)listView.findViewById(R.id.txt_time_received);
        holder.customAudioIcon = (ImageView)listView.findViewById(R.id.custom_audio_indicator);
        listView.setTag(holder);
        return listView;

    }

    /**
     * The item must be a Cursor already moved to the row to delete. Returns null when the cursor
     * is null, when no record has that id, or when the lookup throws.
     */
    public UndoToken remove(Object item) {

        Cursor c = (Cursor)item;
        AlertInfo info = null;
        UndoToken token = null;

        if(c != null) {
            int position = c.getPosition();
            try {
                // "_id" is the key column CursorAdapter requires, and its value is the AlertInfo
                // primary key passed to queryForId.
                int index = c.getColumnIndex("_id");
                int alert_id = c.getInt(index);
                info = MainActivity.getHelper().getAlertInfoDao().queryForId(alert_id);

                if(info != null) {
                    // Marks the record instead of removing it, so the UndoToken can hand the same
                    // AlertInfo back.
                    info.setDeleted(true);
                    try {
                        MainActivity.getHelper().getAlertInfoDao().update(info);
                    } catch (SQLException e) {
                        log.error("Error trying to set item " + info.getTitle() + " rec: " +
                                info.get_id()+ " as deleted");
                    }

                    // Built even when the update above failed, so a token is returned whenever the
                    // record was found.
                    token = new UndoToken(info);
                }

            } catch (SQLException e) {
                log.error("Error trying to lookup details for item as position: "+position, e);
            }
        }

        return  token;
    }
}
