package com.galmevex.ping4alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galmevex.ping4alerts.adapters.WatchListCursorAdapter;
import com.galmevex.ping4alerts.api.WatchLocationApi;
import com.galmevex.ping4alerts.dialogs.QuietTimeDialog;
import com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference;
import com.galmevex.ping4alerts.service.WatchLocationService;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.gson.GsonBuilder;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * The app's root module, passed to Injector.init by MainActivity. Its bindings are read through
 * the hand-written RootModule$$ModuleAdapter, so a change here must be made there too.
 */
@Module(
        complete = true,
        includes = BootstrapModule.class,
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
public class RootModule {

    /**
     * The application context, read when asked for.
     */
    @Provides
    Context provideContext() {
        return GlobalState.getAppContext();
    }

    @Provides
    SharedPreferences provideSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One service for the whole graph, so the instance that screens register on the bus is the
     * one that receives the events they post. The endpoint reads Globals.getHost on every call,
     * so a change of the debug host applies to the next request. Only @Expose fields of the
     * answers are read, as for the alerts.
     */
    @Singleton
    @Provides
    WatchLocationService provideWatchLocationService(final Context context) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        return "https://" + Globals.getHost(context);
                    }

                    @Override
                    public String getName() {
                        return "alerts server";
                    }
                })
                .setConverter(new GsonConverter(new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create()))
                .build();
        return new WatchLocationService(restAdapter.create(WatchLocationApi.class));
    }
}
