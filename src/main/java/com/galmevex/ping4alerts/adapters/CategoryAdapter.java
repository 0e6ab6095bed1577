/*
 * Supplies spinner rows that pair a category name with an icon. Both getView and getDropDownView
 * build a fresh row through getCustomView, which takes the name and the drawable from the same
 * position.
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.GlobalState;

public class CategoryAdapter extends ArrayAdapter<String> {

    String[] categories;
    /**
     * Matched to the category names by index: position 0 gets ic_home, 1 ic_work, 2 ic_school and
     * 3 ic_other. Position 4 or higher throws ArrayIndexOutOfBoundsException.
     */
    Integer[] images = {
            R.drawable.ic_home,
            R.drawable.ic_work,
            R.drawable.ic_school,
            R.drawable.ic_other
    };

    public CategoryAdapter(Context ctx, int txtViewResourceId,
                           String[] objects, Integer[] images) {
        super(ctx, txtViewResourceId, objects);
        // The displayed names come from the watch_categories resource; objects only sets the count
        // that ArrayAdapter reports.
        this.categories = ctx.getResources().getStringArray(R.array.watch_categories);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
    public View getCustomView(int position, View convertView,
                              ViewGroup parent) {
        // Inflates a new row on every call, without reusing convertView.
        LayoutInflater inflater = (LayoutInflater) GlobalState.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mySpinner = inflater.inflate(R.layout.category_spinner_row, parent,
                false);

        TextView category = (TextView) mySpinner
                .findViewById(R.id.category_name);

        category.setText(categories[position]);
        ImageView left_icon = (ImageView) mySpinner
                .findViewById(R.id.category_icon);
        left_icon.setImageResource(images[position]);

        return mySpinner;
    }
}
