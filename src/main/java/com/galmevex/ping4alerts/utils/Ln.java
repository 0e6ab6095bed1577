package com.galmevex.ping4alerts.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static logging shorthand that hands every call on to slf4j (logback-android).
 */
public class Ln {
    private static final Logger log = LoggerFactory.getLogger(Ln.class);

    public static void d(String message) {
        log.debug(message);
    }

    public static void e(String message) {
        log.error(message);
    }

    public static void e(String message, Throwable throwable) {
        log.error(message, throwable);
    }
}
