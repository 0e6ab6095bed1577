/*
 * Event carrying a watch location to delete, plus an undo token built from that same location when
 * the event is constructed. setToken can replace the token afterwards. The location is kept both
 * by the superclass and in this class's own field.
 */
package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.utils.WatchItemUndoToken;

public class DeleteWatchLocationEvent extends WatchLocationEvent {

    public DeleteWatchLocationEvent(WatchLocation location) {

        super(location);
        this.mLocation = location;
        this.mToken = new WatchItemUndoToken(location);
    }

    WatchItemUndoToken mToken;
    public void setToken(WatchItemUndoToken token)
    {
        this.mToken = token;
    }

    public WatchItemUndoToken getToken() { return mToken; }

    WatchLocation mLocation;
    public WatchLocation getWatchLocation() {
        return this.mLocation;
    }
}
