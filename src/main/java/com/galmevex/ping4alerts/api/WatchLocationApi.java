package com.galmevex.ping4alerts.api;

import com.galmevex.ping4alerts.data.WatchLocation;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * Retrofit interface for the watch locations kept under a mobile registration. Each call answers
 * with the watch location as JSON (id, name, category, position); the callbacks run on the main
 * thread.
 */
public interface WatchLocationApi {

    @FormUrlEncoded
    @POST("/api/v2/mobile_registrations/{mrid}/watch_locations.json")
    void addLocation(@Path("mrid") String mrid,
                     @Field("name") String name,
                     @Field("category") String category,
                     @Field("position") String position,
                     Callback<WatchLocation> callback);

    @FormUrlEncoded
    @PUT("/api/v2/mobile_registrations/{mrid}/watch_locations/{id}.json")
    void updateLocation(@Path("mrid") String mrid,
                        @Path("id") String locationId,
                        @Field("name") String name,
                        @Field("category") String category,
                        @Field("position") String position,
                        Callback<WatchLocation> callback);

    @DELETE("/api/v2/mobile_registrations/{mrid}/watch_locations/{id}.json")
    void deleteLocation(@Path("mrid") String mrid,
                        @Path("id") String locationId,
                        Callback<WatchLocation> callback);
}
