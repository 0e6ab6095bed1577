package com.galmevex.ping4alerts.data;

import android.graphics.Bitmap;

/**
 * One row of ShareListAdapter: a label and its icon.
 */
public class Item {
    public String text;
    public Bitmap icon;
}
