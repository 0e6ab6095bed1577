package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;

/**
 * Asks WatchLocationService to update a location that already has a server id.
 */
public class UpdateWatchLocationEvent extends WatchLocationEvent {

    public UpdateWatchLocationEvent(WatchLocation location) {
        super(location);
    }
}
