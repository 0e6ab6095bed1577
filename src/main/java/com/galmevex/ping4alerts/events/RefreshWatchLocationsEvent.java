package com.galmevex.ping4alerts.events;

/**
 * Tells views that list watch locations that the stored list may have changed. It carries no
 * location.
 */
public class RefreshWatchLocationsEvent {
}
