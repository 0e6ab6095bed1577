/*
 * Event pairing a watch location with an operation kind, an undo token created from that location
 * at construction, and an optional message. Action, token and message can all be replaced after
 * construction and read back.
 */
package com.galmevex.ping4alerts.events;

import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.utils.WatchItemUndoToken;

public class SuccessWatchLocationEvent extends WatchLocationEvent {

    /**
     * This enum is separate from ErrorWatchLocationEvent.actions, so values of the two are not
     * interchangeable.
     */
    public enum actions { CREATE, READ, UPDATE, DELETE, };

    actions mAction;

    public SuccessWatchLocationEvent(actions action, WatchLocation location) {

        super(location);
        this.mAction = action;
        this.mToken = new WatchItemUndoToken(location);
    }

    WatchItemUndoToken mToken;
    public void setToken(WatchItemUndoToken token)
    {
        this.mToken = token;
    }

    public WatchItemUndoToken getToken() { return mToken; }

    public void setAction(actions action) {
        this.mAction = action;
    }

    public actions getAction() {
        return this.mAction;
    }

    String mMessage;
    public void setMessage(String message) {
        this.mMessage = message;
    }
    public String getmMessage()
    {
        return this.mMessage;
    }
}
