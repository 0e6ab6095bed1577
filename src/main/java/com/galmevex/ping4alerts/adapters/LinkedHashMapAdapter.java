/*
 * Lists the keys of a LinkedHashMap in a spinner or list, in the map's insertion order. The
 * constructor copies the keys into an array so that a row position maps to a key. getItem returns
 * the value stored under that key. Both view methods show only the key text and reuse convertView
 * when one is passed in.
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.GlobalState;

import java.util.LinkedHashMap;

public class LinkedHashMapAdapter extends
        BaseAdapter {

    private LinkedHashMap<String, String> mData;
    /**
     * Copied once in the constructor, so the map must not gain or lose keys afterwards. getCount
     * follows mData.size(), and a count larger than this array makes positions run past its end.
     */
    private String[] mKeys;

    public LinkedHashMapAdapter(LinkedHashMap<String, String> data) {
        mData = data;
        mKeys = mData.keySet().toArray(new String[data.size()]);
    }

    @Override
    public int getCount() {
        return mData.size(); // count of list rows
    }

    @Override
    public Object getItem(int position) {
        return mData.get(mKeys[position]); // row data
    }

    @Override
    public long getItemId(int position) {
        return position; // no database id, so we'll use row's position
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final String key = mKeys[position];
        // Calls toString on the value, so a key mapped to null throws NullPointerException here.
        getItem(position).toString();

        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) GlobalState.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The simple_item layout must contain a TextView with the id android.R.id.text1, which
            // is looked up below.
            convertView = layoutInflater.inflate(R.layout.simple_item, parent, false);
        }

        final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setText(key);

        return convertView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final String key = mKeys[position];
        getItem(position).toString();

        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) GlobalState.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Dropdown rows use their own layout, which must also hold android.R.id.text1.
            convertView = layoutInflater.inflate(R.layout.simple_item_dropdown, parent, false);
        }

        final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

        textView.setText(key);

        return convertView;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel. For
     * example, 10 dp at density 1.5 gives 10 * 1.5 + 0.5 = 15.5, which truncates to 15.
     */
    private int getPixelsFromDps(int dps) {
        final float scale = GlobalState.getAppContext().getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

}
