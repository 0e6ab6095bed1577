package com.galmevex.ping4alerts.utils;

/**
 * Told whether an asynchronous step (such as the server registration) succeeded.
 */
public interface Callback {
    void onCompletion(boolean success);
}
