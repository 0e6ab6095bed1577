/*
 * Keeps the user's watch locations in step between the server and the local database. Each handler
 * subscribes to an add, update or delete event on the injected bus and calls the matching
 * WatchLocationApi method with the stored mobile id. When the result arrives it writes or deletes
 * the local row through the shared database helper and posts a success or error event with the
 * same action and location, so subscribers learn the outcome. createOrUpdateWatchLocation is the
 * shared local write used after a create or update succeeds.
 */
package com.galmevex.ping4alerts.service;

import android.content.Context;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.galmevex.ping4alerts.Injector;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.api.WatchLocationApi;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.AddWatchLocationEvent;
import com.galmevex.ping4alerts.events.DeleteWatchLocationEvent;
import com.galmevex.ping4alerts.events.ErrorWatchLocationEvent;
import com.galmevex.ping4alerts.events.SuccessWatchLocationEvent;
import com.galmevex.ping4alerts.events.UpdateWatchLocationEvent;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.Ln;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WatchLocationService {
    private static final Logger log = LoggerFactory.getLogger(WatchLocationService.class);

    /**
     * Filled, together with mContext, by Injector.inject in both constructors.
     */
    @Inject
    Bus mBus;
    @Inject
    Context mContext;

    /**
     * Set only by the constructor that takes the API. The handlers below call it for every event.
     */
    private WatchLocationApi mWatchLocationApi;

    public WatchLocationService() {
        Injector.inject(this);
    }

    public WatchLocationService(WatchLocationApi locationApi) {
        Injector.inject(this);
        mWatchLocationApi = locationApi;
    }

    // CREATE
    @Subscribe
    public void onAddWatchLocation(AddWatchLocationEvent event) {
        final WatchLocation watchLocation = event.getLocation();

        // No location id is sent, because the server assigns it and returns it in the response.
        mWatchLocationApi.addLocation(
                Globals.getMobileId(mContext),
                watchLocation.getName(),
                watchLocation.getCategory(),
                watchLocation.getPosition(),
                new Callback<WatchLocation>() {
                    @Override
                    public void success(WatchLocation newLocation, Response response) {
                        // The server's id is copied on before saving because
                        // createOrUpdateWatchLocation looks up rows by location_id.
                        watchLocation.setLocationId(newLocation.getLocationId());
                        createOrUpdateWatchLocation(watchLocation);
                        SuccessWatchLocationEvent successWatchLocationEvent = new SuccessWatchLocationEvent(SuccessWatchLocationEvent.actions.CREATE, watchLocation);
                        successWatchLocationEvent.setMessage("Successfully added watch location " + watchLocation.getName());
                        mBus.post(successWatchLocationEvent);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ErrorWatchLocationEvent errorWatchLocationEvent = new ErrorWatchLocationEvent(ErrorWatchLocationEvent.actions.CREATE, watchLocation);
                        errorWatchLocationEvent.setMessage("Error adding watch location " + watchLocation.getName());
                        mBus.post(errorWatchLocationEvent);
                    }
                }
        );
    }

    // UPDATE
    @Subscribe
    public void onUpdateWatchLocation(UpdateWatchLocationEvent event) {
        final WatchLocation watchLocation = event.getLocation();

        mWatchLocationApi.updateLocation(
                Globals.getMobileId(mContext),
                watchLocation.getLocationId(),
                watchLocation.getName(),
                watchLocation.getCategory(),
                watchLocation.getPosition(),
                new Callback<WatchLocation>() {
                    @Override
                    public void success(WatchLocation newLocation, Response response) {
                        // The object the server returns is ignored here; the locally edited
                        // location is saved as it is.
                        createOrUpdateWatchLocation(watchLocation);
                        SuccessWatchLocationEvent successWatchLocationEvent = new SuccessWatchLocationEvent(SuccessWatchLocationEvent.actions.UPDATE, watchLocation);
                        successWatchLocationEvent.setMessage("Successfully updated watch location " + watchLocation.getName());
                        mBus.post(successWatchLocationEvent);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ErrorWatchLocationEvent errorWatchLocationEvent = new ErrorWatchLocationEvent(ErrorWatchLocationEvent.actions.UPDATE, watchLocation);
                        errorWatchLocationEvent.setMessage("Failed to update watch location " + watchLocation.getName());
                        mBus.post(errorWatchLocationEvent);
                    }
                }
        );
    }

    // DELETE
    @Subscribe
    public void onDeleteWatchLocation(DeleteWatchLocationEvent event) {
        final WatchLocation watchLocation = event.getLocation();

        mWatchLocationApi.deleteLocation(
                Globals.getMobileId(mContext),
                watchLocation.getLocationId(),
                new Callback<WatchLocation>() {
                    @Override
                    public void success(WatchLocation deletedLocation, Response response) {
                        // The id from the server's response is copied on before the local row is
                        // deleted.
                        watchLocation.setLocationId(deletedLocation.getLocationId());
                        try {
                            // A failed local delete is only logged, and the success event is still
                            // posted.
                            MainActivity.getHelper().getWatchLocationDao().delete(watchLocation);
                        } catch (SQLException e) {
                            log.error("Error trying to remove watch location", e);
                        }
                        SuccessWatchLocationEvent successWatchLocationEvent = new SuccessWatchLocationEvent(SuccessWatchLocationEvent.actions.DELETE, watchLocation);
                        successWatchLocationEvent.setMessage("Successfully deleted watch location " + watchLocation.getName());
                        mBus.post(successWatchLocationEvent);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Network errors carry no response
                        Response errorResponse = retrofitError.getResponse();
                        log.error("There was an issue deleting the watch location", errorResponse != null ? errorResponse.getReason() : null);
                        ErrorWatchLocationEvent errorWatchLocationEvent = new ErrorWatchLocationEvent(ErrorWatchLocationEvent.actions.DELETE, watchLocation);
                        // A 404 means the server no longer has this location, so the local row is
                        // removed as well so that the list matches the server. The event is still
                        // an error event with a message saying so.
                        if (errorResponse != null && errorResponse.getStatus() == 404) {
                            try {
                                MainActivity.getHelper().getWatchLocationDao().delete(watchLocation);
                            } catch (SQLException e) {
                                log.error("Error trying to remove watch location", e);
                            }
                            errorWatchLocationEvent.setMessage("Failed to find \"" + watchLocation.getName() + "\" on the server to delete, so deleting it locally");
                        } else {
                            // Any other failure, including one with no response, leaves the local
                            // row in place.
                            errorWatchLocationEvent.setMessage("Failed to delete watch location " + watchLocation.getName());
                        }
                        mBus.post(errorWatchLocationEvent);
                    }
                }
        );
    }

    // HELPER
    public void createOrUpdateWatchLocation(WatchLocation watchLocation) {
        try {
            // First looks for rows that already carry this location_id.
            QueryBuilder<WatchLocation, Integer> queryBuilder = MainActivity.getHelper().getWatchLocationDao().queryBuilder();
            queryBuilder.where().eq("location_id", watchLocation.getLocationId());

            List<WatchLocation> locations = MainActivity.getHelper().getWatchLocationDao().query(queryBuilder.prepare());
            if (locations != null) {
                Dao.CreateOrUpdateStatus dbCreateOrUpdateStatus = null;

                if (!locations.isEmpty()) {
                    // When more than one row matches, nothing is written, the status stays null
                    // and the toast below is shown.
                    if (locations.size() > 1) {
                        Ln.e("Too many results matching location id: " + watchLocation.getLocationId());
                    } else {
                        // ORMLite's createOrUpdate chooses insert or update by the entity's id
                        // field.
                        dbCreateOrUpdateStatus = MainActivity.getHelper().getWatchLocationDao().createOrUpdate(watchLocation);
                    }
                } else {
                    dbCreateOrUpdateStatus = MainActivity.getHelper().getWatchLocationDao().createOrUpdate(watchLocation);
                }

                // A null status means no write happened in this method, as in the case of
                // duplicate matches.
                if (dbCreateOrUpdateStatus == null) {
                    Toast.makeText(mContext, String.format("Error trying to %s location", locations.size() > 0 ? "save" : "update"), Toast.LENGTH_LONG).show();
                }
            }
        } catch (SQLException e) {
            // SQL errors are only logged: no toast is shown and the caller still posts its success
            // event.
            Ln.e("WatchLocation response sql error: ", e);
        }
    }
}
