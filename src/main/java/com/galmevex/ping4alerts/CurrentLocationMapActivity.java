/*
 * Shows the user's stored position on a Google map with a timestamped marker, and lets the user
 * toggle traffic and hybrid view or ask LocationSyncService for a new fix. The map arrives later
 * through getMapAsync. onMapReady then applies the map type and traffic saved in default
 * preferences, and draws the position if fine-location permission is granted; otherwise it shows a
 * dialog. The position comes from Globals, and changes to the CurrentLatitude or CurrentLongitude
 * preferences redraw it. Zoom, traffic and map type are kept in preferences across visits and in
 * instance state across recreation. Each use of mGoogleMap outside onMapReady is guarded by a null
 * check or reached only after the map is set.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.utils.Globals;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentLocationMapActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, OnMapReadyCallback {
    /**
     * Log variables
     */
    private static final Logger log = LoggerFactory.getLogger(CurrentLocationMapActivity.class);
    /**
     * The dialog in onMapReady uses this context for its themed wrapper.
     */
    private Context mContext;

    /**
     * Map details
     */
    private GoogleMap mGoogleMap;
    /**
     * Replaced from preferences in onMapReady.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Mirrors the check state of the traffic menu item.
     */
    private boolean showTraffic;
    private SharedPreferences mSharedPreferences;

    /**
     * My Preferences
     */
    private String MAP_ZOOM_LEVEL = "com.galmevex.ping4alerts.map_zoom_level";
    private String MAP_SHOW_TRAFFIC = "com.galmevex.ping4alerts.map_show_traffic";
    private String MAP_TYPE = "com.galmevex.ping4alerts.map_type";
    /**
     * The zoom used when neither preferences nor the bundle hold one.
     */
    private final float DEFAULT_ZOOM = 14f;

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.map_menu_refresh:
                // Without fine-location permission the refresh item does nothing.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationSyncService.init(CurrentLocationMapActivity.this);
                }

                return true;
            case android.R.id.home:
                try {
                    // If navigating up throws, the activity simply finishes.
                    NavUtils.navigateUpFromSameTask(this);
                }
                catch (Exception ex) {
                    finish();
                    log.error("Error trying to navigate up from same task");
                }

                return true;
            case R.id.map_menu_traffic:
                // The new state is the opposite of the current check. A checked item becomes
                // unchecked and traffic turns off.
                showTraffic = !item.isChecked();
                item.setChecked(showTraffic);
                if (mGoogleMap != null) {
                    mGoogleMap.setTrafficEnabled(showTraffic);
                }
                return true;
            case R.id.map_menu_hybrid:
                // Switches between hybrid and normal. An unchecked item becomes checked and
                // selects MAP_TYPE_HYBRID.
                if (item.isChecked()) {
                    item.setChecked(false);
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                }
                else {
                    item.setChecked(true);
                    mapType = GoogleMap.MAP_TYPE_HYBRID;
                }
                if (mGoogleMap != null) {
                    mGoogleMap.setMapType(mapType);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.map_menu_display_map);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.map_menu_display_list);
        menuItem.setVisible(false);

        // The map may not be ready when the menu is built; the checks then keep their menu
        // defaults until onMapReady rebuilds the menu.
        if (mGoogleMap != null) {
            // These checks copy the live map state, which onMapReady has already loaded from
            // preferences.
            menu.findItem(R.id.map_menu_traffic).setChecked(mGoogleMap.isTrafficEnabled());
            menu.findItem(R.id.map_menu_hybrid).setChecked(mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Store the current zoom level for the user.
        if (mGoogleMap != null) {
            // onMapReady reads the saved type and traffic back, and showCurrentPosition reads the
            // saved zoom.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            edit.putFloat(MAP_ZOOM_LEVEL, mGoogleMap.getCameraPosition().zoom);
            edit.putBoolean(MAP_SHOW_TRAFFIC, mGoogleMap.isTrafficEnabled());
            edit.putInt(MAP_TYPE, mGoogleMap.getMapType());
            edit.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume asks for a new fix. If the map is not ready yet, onMapReady turns on the
        // my-location layer instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationSyncService.init(CurrentLocationMapActivity.this);
            if (mGoogleMap != null) {
                //noinspection MissingPermission
                mGoogleMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
        // Only an existing map takes these values. A map delivered later uses the preferences
        // saved in onPause instead.
        if (mGoogleMap != null) {
            showTraffic = instance.getBoolean(MAP_SHOW_TRAFFIC);
            mGoogleMap.setTrafficEnabled(showTraffic);

            mapType = instance.getInt(MAP_TYPE);
            mGoogleMap.setMapType(mapType);

            // The camera is recentred on the stored position at the saved zoom, or at 14 if none
            // was saved.
            float zoomLevel = instance.getFloat(MAP_ZOOM_LEVEL, DEFAULT_ZOOM);
            LatLng latLng = new LatLng(Globals.getUserLatitude(getApplicationContext()), Globals.getUserLongitude(getApplicationContext()));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGoogleMap != null) {
            float zoom = mGoogleMap.getCameraPosition().zoom;
            // Saves the mapType field, which every setMapType call in this class keeps equal to
            // the map's type.
            outState.putInt(MAP_TYPE, mapType);
            outState.putFloat(MAP_ZOOM_LEVEL, zoom);
            outState.putBoolean(MAP_SHOW_TRAFFIC, mGoogleMap.isTrafficEnabled());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direction_map);
        mContext = this;

        {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("My Location");
            }

            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(CurrentLocationMapActivity.this);
            // Preference changes reach onSharedPreferenceChanged until onDestroy unregisters the
            // listener.
            mSharedPreferences.registerOnSharedPreferenceChangeListener(CurrentLocationMapActivity.this);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.current_location_map);

            // Kick off creating the current location map
            if (mapFragment != null) {
                // onMapReady is called once the map is ready; if the fragment is missing, the map
                // is never set up.
                mapFragment.getMapAsync(CurrentLocationMapActivity.this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    private void showCurrentPosition() {
        // The zoom comes from preferences, so the camera keeps the user's last zoom, or 14 if none
        // was saved.
        LatLng latLng = new LatLng(Globals.getUserLatitude(getApplicationContext()), Globals.getUserLongitude(getApplicationContext()));
        float zoomLevel = PreferenceManager.getDefaultSharedPreferences(this).getFloat(MAP_ZOOM_LEVEL, DEFAULT_ZOOM);

        // set the current lat and long for the user.
        TextView curLat = (TextView)findViewById(R.id.curLat);
        TextView curLong = (TextView)findViewById(R.id.curLng);
        curLat.setText("Lat: " + latLng.latitude);
        curLong.setText("Lng: " + latLng.longitude);

        // Clearing first leaves only one marker, for the newest position.
        mGoogleMap.clear();
        // The marker title is the local date and time at which it was drawn.
        mGoogleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(DateFormat.getDateTimeInstance().format(new Date()))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
        // The camera move also fires the camera listener, which stores this zoom again.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Initialize how the map will work.
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);

        // TODO: Consider calling
        //    ActivityCompat#requestPermissions
        // here to request the missing permissions, and then overriding
        //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
        //                                          int[] grantResults)
        // to handle the case where the user grants the permission. See the documentation
        // for ActivityCompat#requestPermissions for more details.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With permission granted, the activity asks for a new fix, draws the stored position
            // now and shows the my-location layer.
            LocationSyncService.init(CurrentLocationMapActivity.this);
            showCurrentPosition();
            //noinspection MissingPermission
            mGoogleMap.setMyLocationEnabled(true);
        }
        else {
            // Without permission there is a choice: OK finishes the activity, while Go To
            // Permissions opens this app's system settings page and leaves the activity open.
            final CurrentLocationMapActivity currentLocationMapActivity = CurrentLocationMapActivity.this;
            AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.ThemedAlertDialog))
                    .setTitle("Location Permissions Required")
                    .setMessage("Location Permissions are turned off, and therefore your current location isn't mappable.")
                    .setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                        currentLocationMapActivity.finish();
                    })
                    .setNegativeButton("Go To Permissions", (dialog, which) -> {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + currentLocationMapActivity.getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // NEW_TASK starts the settings page in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    })
                    .create();

            alert.show();
        }

        final CurrentLocationMapActivity activity = CurrentLocationMapActivity.this;
        // Saves the zoom after every camera change, including the animation in
        // showCurrentPosition.
        mGoogleMap.setOnCameraChangeListener(cameraPosition -> {
            // Save the zoom level
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
            edit.putFloat(activity.MAP_ZOOM_LEVEL, cameraPosition.zoom);
            edit.apply();
        });

        // Defaults to a normal map with traffic off when nothing has been saved.
        mapType = mSharedPreferences.getInt(MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
        showTraffic = mSharedPreferences.getBoolean(MAP_SHOW_TRAFFIC, false);

        mGoogleMap.setMapType(mapType);
        mGoogleMap.setTrafficEnabled(showTraffic);
        // Rebuilds the menu so its checks match the settings just applied.
        invalidateOptionsMenu();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key can be null; Objects.equals compares it without a NullPointerException. Before
        // the map arrives nothing is drawn: onMapReady draws the stored position itself.
        if (mGoogleMap != null && (Objects.equals(key, "CurrentLatitude") || Objects.equals(key, "CurrentLongitude"))) {
            showCurrentPosition();
        }
    }
}
