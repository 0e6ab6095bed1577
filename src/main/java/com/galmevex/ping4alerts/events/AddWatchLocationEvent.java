package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;

/**
 * Asks WatchLocationService to create the location on the server and then store it.
 */
public class AddWatchLocationEvent extends WatchLocationEvent {

    public AddWatchLocationEvent(WatchLocation location) {
        super(location);
    }
}
