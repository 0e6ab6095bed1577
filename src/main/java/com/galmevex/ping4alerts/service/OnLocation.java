package com.galmevex.ping4alerts.service;

import android.location.Location;

/**
 * Receives the device's last known location; it is called only when one is available.
 */
public interface OnLocation {
    void received(Location location);
}
