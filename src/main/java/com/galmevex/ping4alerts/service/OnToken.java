package com.galmevex.ping4alerts.service;

/**
 * Receives the push token once FcmMessageHandler.getTokenFromGoogle has obtained it.
 */
public interface OnToken {
    void obtained(String token);
}
