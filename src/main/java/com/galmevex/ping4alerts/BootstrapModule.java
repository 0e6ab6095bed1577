package com.galmevex.ping4alerts;

import com.galmevex.ping4alerts.adapters.WatchListCursorAdapter;
import com.galmevex.ping4alerts.dialogs.QuietTimeDialog;
import com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference;
import com.galmevex.ping4alerts.service.WatchLocationService;
import com.squareup.otto.Bus;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the Otto event bus. Its bindings are read through the hand-written
 * BootstrapModule$$ModuleAdapter, so a change here must be made there too.
 */
@Module(
        complete = false,
        injects = {
                MainActivity.class,
                WatchLocationActivity.class,
                WatchLocationService.class,
                AddWatchLocationActivity.class,
                ToggleQuietTimePreference.class,
                QuietTimeDialog.class,
                WatchListCursorAdapter.class
        }
)
public class BootstrapModule {

    /**
     * One bus for the whole graph. It enforces the main thread, where every poster runs (Retrofit
     * calls its callbacks on the main thread on Android).
     */
    @Singleton
    @Provides
    Bus provideOttoBus() {
        return new Bus();
    }
}
