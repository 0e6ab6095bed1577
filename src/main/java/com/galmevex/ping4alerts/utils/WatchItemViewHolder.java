package com.galmevex.ping4alerts.utils;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevex.ping4alerts.data.WatchLocation;

/**
 * Holds the row views for one watch location. populate() sets every view each time, so a reused
 * holder keeps nothing from the location it showed before.
 */
public class WatchItemViewHolder {

    public TextView name;
    public TextView category;
    public ImageView thumbnail;
    public ImageView categoryImage;

    public void populate(WatchLocation watchLocation, Cursor cursor) {
        name.setText(watchLocation.getName());
        category.setText(watchLocation.getCategory());
        // The thumbnail is the PNG map snapshot stored when the location was saved.
        byte[] bytes = watchLocation.getThumbnail();
        thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        categoryImage.setImageResource(watchLocation.getCategoryIcon());
    }
}
