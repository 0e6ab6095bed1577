/*
 * Shows an array of Item entries as rows, each with a text label and an icon bitmap. getView
 * inflates list_row only for a new row, keeps its label and icon views in a ListData tag, and
 * reuses them for recycled rows. The row count is fixed at the length of the array given to the
 * constructor.
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevex.ping4alerts.data.Item;
import com.galmevex.ping4alerts.mass.R;

public class ShareListAdapter extends BaseAdapter {

    Item[] items;
    private int listsize = 0;
    private LayoutInflater mInflater;
    Context mContext;
    /**
     * Cached on each row view, so findViewById runs only when the row is first inflated.
     */
    static class ListData {
        TextView label;
        ImageView icon;
    }

    public ShareListAdapter(Context c, Item[] items){
        mInflater = LayoutInflater.from(c);
        // items must not be null. Its length is read once here, so later changes to the entries
        // show up in the rows but the count stays the same.
        listsize = items.length;
        this.items = items;
        mContext = c;
    }
    public int getCount() {
        return listsize;
    }
    public Object getItem(int arg0) {
        return null;
    }


    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ListData holder;
        View v = convertView;

        if (convertView == null) {
            holder = new ListData();
            v = mInflater.inflate(R.layout.list_row, null);
            holder.label = (TextView) v.findViewById(R.id.label);
            // The icon is found by the support library's compat icon id, so the ImageView in
            // list_row must use that id.
            holder.icon = (ImageView) v.findViewById(android.support.compat.R.id.icon);
            v.setTag(holder);
        } else {
            holder = (ListData) v.getTag();
        }
        // Any failure while filling a row, such as a null entry in items, is printed, and the row
        // is returned with whatever it showed before.
        try {
            holder.label.setText(items[position].text);
            holder.icon.setImageBitmap(items[position].icon);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;

    }
}
