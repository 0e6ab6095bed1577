package com.galmevex.ping4alerts;

/**
 * Kinds of server command a ServerResponse answers; its ordinal travels in the response.
 */
public enum Command {
    GENERAL
}
