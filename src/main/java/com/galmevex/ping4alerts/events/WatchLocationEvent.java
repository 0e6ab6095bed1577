package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;

/**
 * Base of the watch-location events posted on the Otto bus; it carries the location acted on.
 */
public class WatchLocationEvent {

    WatchLocation mLocation;

    public WatchLocationEvent(WatchLocation location) {
        this.mLocation = location;
    }

    public WatchLocation getLocation() {
        return this.mLocation;
    }
}
