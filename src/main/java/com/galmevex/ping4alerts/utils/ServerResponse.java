package com.galmevex.ping4alerts.utils;

/**
 * Outcome of a request to the server: whether it succeeded, the text to show, and the command
 * (a Command ordinal) it answers.
 */
public class ServerResponse {
    private final boolean mSuccessful;
    private final String mResponse;
    private final int mCommand;

    public ServerResponse(boolean successful, String response, int command) {
        mSuccessful = successful;
        mResponse = response;
        mCommand = command;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public String getResponse() {
        return mResponse;
    }
}
