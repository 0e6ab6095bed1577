/*
 * Event pairing a watch location with one of four operation kinds (create, read, update, delete)
 * and an optional text message set after construction. The action is stored but has no accessor in
 * this class.
 */
package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;

public class ErrorWatchLocationEvent extends WatchLocationEvent {

    public enum actions { CREATE, READ, UPDATE, DELETE, };

    actions mAction;

    public ErrorWatchLocationEvent(actions action, WatchLocation location) {
        super(location);
        this.mAction = action;
    }

    String mMessage;
    public void setMessage(String message) {
        mMessage = message;
    }
    public String getMessage() { return mMessage; }
}
