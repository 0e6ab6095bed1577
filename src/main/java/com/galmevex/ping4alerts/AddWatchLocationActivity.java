package com.galmevex.ping4alerts;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmevex.ping4alerts.adapters.CategoryAdapter;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.AddWatchLocationEvent;
import com.galmevex.ping4alerts.events.RefreshWatchLocationsEvent;
import com.galmevex.ping4alerts.events.SuccessWatchLocationEvent;
import com.galmevex.ping4alerts.events.UpdateWatchLocationEvent;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.WatchLocationService;
import com.galmevex.ping4alerts.utils.Globals;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity allows the user to add a Watch Location to his or her account.
 *
 */

public class AddWatchLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Basic logging definition
     */
    static final Logger
            log = LoggerFactory.getLogger(AddWatchLocationActivity.class);

    /**
     * Snapshot sides are divided by this, with integer division, to make the stored thumbnail. For
     * example, a 1080x1920 snapshot becomes 360x640.
     */
    public static final int REDUCTION_RATIO = 3;
    static Context mContext = null;
    /**
     * Geocoding starts once the query has at least this many characters. Every further keystroke
     * starts another background lookup.
     */
    private static final int AUTO_SEARCH_SIZE = 4;
    /**
     * Upper bound on the geocoder matches, and so on the suggestion rows shown.
     */
    private static final int MAX_GEO_RESULTS = 5;
    public static final float DEFAULT_ZOOM = 16.0f;
    private static Activity mActivity = null;
    private static Menu mMenu = null;
    private static Button mAddUpdateButton = null;
    ProgressDialog mProgressDialog;
    GoogleMap mGoogleMap = null;
    private SearchView mSearchView;
    private CategoryAdapter mCategoryAdapter;
    byte[] mMapImageBytes = null;
    EditText mNameOrDescription;
    Spinner mCategory;
    /**
     * Static, so it is shared by every instance of this activity. onDestroy resets it to null, and
     * onMapReady creates an empty one when it is still null.
     */
    static WatchLocation mWatchLocation = null;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private LatLng mDesiredLocation = null;
    LatLng mMarkerPosition;
    private List<Address> mAddressMatches;
    ArrayAdapter<String> mArrayAdapter;

    @Inject
    protected Bus mBus;

    @Inject
    WatchLocationService watchLocationService;

    /**
     * This is only delivered while the activity is resumed, because the bus registration is tied
     * to onResume and onPause.
     */
    @Subscribe
    public void onSuccessWatchLocationEvent(SuccessWatchLocationEvent theSuccessLocationEvent) {
        // when the watch location is successfully saved, regardless
        // of whether it was an add or update, then just dismiss the dialog and
        // refresh any views that are viewing watch locations, then finish this
        // activity
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }
        mBus.post(new RefreshWatchLocationsEvent());
        finish();
        return;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setCompassEnabled(true);

        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        mGoogleMap.setBuildingsEnabled(true);

        // Either fine or coarse permission is enough. Without one of them the my-location layer is
        // left off rather than enabled.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        /** Defines callback for clicking in the map overlay */
        // Clearing the map first keeps exactly one pin. The tapped point becomes the position that
        // is saved, and tapping also enables the add/update button.
        mGoogleMap.setOnMapClickListener((LatLng pt) -> {

            mAddUpdateButton.setEnabled(true);
            mGoogleMap.clear();
            mDesiredLocation = pt;

            // The pin title is empty when the name field is not available.
            String name = (mNameOrDescription != null ? mNameOrDescription.getText().toString() : "");

            mMarkerPosition = pt;
            mGoogleMap.addMarker(new MarkerOptions()
                    .position(mDesiredLocation)
                    .title(name)
                    .snippet(String.format(Locale.US,"[%.5f,%.5f]",pt.latitude,pt.longitude))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        });

        // Handle the Watch Location display. If this is the first time it is being displayed,
        // setup a default location. Otherwise, show the correct pin, the correct mapType,
        // the correct center and zoom as specified by the user.
        if (mWatchLocation != null) {
            // Editing: restore the saved map type, pin and camera. The add/update button was
            // already enabled in onCreate.
            mGoogleMap.setMapType(mWatchLocation.getMapType());
            mMarkerPosition = mWatchLocation.getPositionLatLng();


            mGoogleMap.addMarker(new MarkerOptions()
                    .position(mWatchLocation.getPositionLatLng())
                    .title(mWatchLocation.getName())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mWatchLocation.getMapCenterLatLng(), mWatchLocation.getMapZoomLevel()));
        } else {
            // A fresh WatchLocation carries no location id, so saving it later posts an
            // AddWatchLocationEvent.
            mWatchLocation = new WatchLocation();

            LatLng centerPoint = new LatLng(Globals.getUserLatitude(getApplicationContext()), Globals.getUserLongitude(getApplicationContext()));

            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // if the location has not yet been set for this map, then use the US center
            if (( centerPoint.latitude == 0 ) || ( centerPoint.longitude == 0 )) {
                // A zero in either component counts as unset, so any stored coordinate with a zero
                // component also falls back to this default center.
                centerPoint = Globals.US_GEOGRAPHIC_CENTER;
            }

            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, DEFAULT_ZOOM));
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause. Events posted while the activity is paused do not
        // reach it.
        mBus.register(this);
    }

    protected void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // always refresh the watchLocations list when the watch locations activity is closed
        mBus.post(new RefreshWatchLocationsEvent());

        // null the static watch location so it does not get reused on a new watch location (save or create)
        mWatchLocation = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.map_menu_hybrid:

                // toggle between the normal and the hybrid map type
                if ( item.isChecked() ) {
                    item.setChecked(false);
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                } else {
                    item.setChecked(true);
                    mapType = GoogleMap.MAP_TYPE_HYBRID;
                }

                if (mGoogleMap != null) {
                    mGoogleMap.setMapType(mapType);
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_watched_location_menu, menu);

        // set menu item to potentially checked
        if ( mGoogleMap != null ) {
            // If the map is not ready yet, the checkbox keeps the default from the menu resource.
            menu.findItem(R.id.map_menu_hybrid).setChecked(mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
        }

        // The search view only does address lookups, so only set it up when a Geocoder is available.
        if (Geocoder.isPresent()) {

            MenuItem searchItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {

                    // position indexes mAddressMatches. The suggestion rows are built from that
                    // list in the same order.
                    if (!mAddressMatches.isEmpty()) {

                        Address address = mAddressMatches.get(position);
                        LatLng p = new LatLng(address.getLatitude(), address.getLongitude());

                        if (mGoogleMap != null) {
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(p));
                        }
                    }

                    // Returning false leaves the SearchView's default suggestion handling in place
                    // after the camera moves.
                    return false;
                }
            });
            SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // Returning true marks the submit as handled. Only the suggestions from typing
                    // are used.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // only search if there is something in the box
                    if (!TextUtils.isEmpty(newText)) {

                        // Geocode once enough characters are typed.
                        if (newText.length() >= AUTO_SEARCH_SIZE) {
                            // Start the task for background geocoding.
                            new GeocoderTask().execute(newText);
                        }
                    }

                    return true;
                }
            };

            // When the close icon is pushed, just reduce the box back to a look glass icon
            // and collapse the search box
            SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {

                    // The query is cleared before collapsing, so the box reopens empty. Returning
                    // false lets the default close behavior run as well.
                    mSearchView.setQuery("",false);
                    mSearchView.setIconified(true);

                    return false;
                }
            };

            // set listeners
            mSearchView.setOnQueryTextListener(textChangeListener);
            mSearchView.setOnCloseListener(closeListener);
        }

        mMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_watch_locations);

        // Hide the keyboard when touching outside of edit views
        setupUI(findViewById(R.id.parent));

        // Perform injection
        Injector.inject(this);
        // The keyboard-hiding touch listeners use this reference.
        mActivity = this;

        mProgressDialog = new ProgressDialog(this);

        // Setup the category spinner
        mCategory = (Spinner) findViewById(R.id.watch_category);
        mCategoryAdapter = new CategoryAdapter(this, R.layout.category_spinner_row,
                getResources().getStringArray(R.array.watch_categories), null);
        mCategory.setAdapter(mCategoryAdapter);

        mContext = this;
        mMapImageBytes = null;

        mAddUpdateButton = ((Button) findViewById(R.id.add_watch_btn));
        // A new location cannot be saved until a point is tapped on the map. When editing, the
        // button is enabled further down.
        mAddUpdateButton.setEnabled(false);
        mNameOrDescription = (EditText) findViewById(R.id.watchName);

        // Null when the extra is absent, which means adding rather than editing.
        mWatchLocation = (WatchLocation) getIntent().getSerializableExtra("WatchLocation");

        // If a watch location was given, we are editing and must populate the watch location
        if (mWatchLocation != null) {
            mNameOrDescription.setText(mWatchLocation.getName());
            mCategory.setSelection(mCategoryAdapter.getPosition(mWatchLocation.getCategory()));

            mAddUpdateButton.setText(getString(R.string.title_modify_watch_location_activity));
            mAddUpdateButton.setEnabled(true);
        } else {
            ((Button) findViewById(R.id.add_watch_btn)).setText(getString(R.string.title_add_watch_location_activity));
        }

        // The map arrives asynchronously in onMapReady. Until then mGoogleMap stays null.
        if (mGoogleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.watch_location_map))
                    .getMapAsync(this);
        }

        mAddUpdateButton.setOnClickListener(view -> {

            // take a map snapshot so we get the current configuration of the map
            // after the user has had a chance to scroll, zoom and change the map type

            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Adding watch location...");
            mProgressDialog.show();
            // The button is disabled while the snapshot and save are in progress, so a second tap
            // cannot post a duplicate event.
            mAddUpdateButton.setEnabled(false);
            /**
             * On Snapshot ready callback - store a thumbnail of the snapshot together with the
             * map settings in the watch location and post it for adding or updating
             */
            final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

                Bitmap bitmap;

                @Override
                public void onSnapshotReady(Bitmap snapshot) {

                    bitmap = snapshot;

                    try {
                        // create low res bitmap with simple scaling
                        Bitmap thumbNail = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / REDUCTION_RATIO, bitmap.getHeight() / REDUCTION_RATIO, true);
                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // output.
                        thumbNail.compress(Bitmap.CompressFormat.PNG, 100, blob);
                        mMapImageBytes = blob.toByteArray();

                        String name = (mNameOrDescription == null ? "" : mNameOrDescription.getText().toString());

                        mWatchLocation.setCategory(mCategory.getSelectedItem().toString());
                        mWatchLocation.setName(name);
                        mWatchLocation.setActive(true);
                        // Coordinates are stored as two values with five decimals joined by a
                        // comma, using Locale.US. For example, 1.5 and -2 become
                        // "1.50000,-2.00000".
                        mWatchLocation.setMapCenter(String.format(Locale.US, "%.5f,%.5f", mGoogleMap.getCameraPosition().target.latitude, mGoogleMap.getCameraPosition().target.longitude));
                        mWatchLocation.setPosition(String.format(Locale.US, "%.5f,%.5f", mMarkerPosition.latitude, mMarkerPosition.longitude));
                        mWatchLocation.setMapZoomLevel(mGoogleMap.getCameraPosition().zoom);
                        mWatchLocation.setThumbnail(mMapImageBytes);
                        mWatchLocation.setMapType(mGoogleMap.getMapType());

                        // A non-empty location id means the location already exists and gets
                        // updated. A null or empty id means it is added.
                        if ((mWatchLocation.getLocationId() != null) && (!mWatchLocation.getLocationId().isEmpty())) {
                            // update the existing watch location via the event bus
                            mBus.post(new UpdateWatchLocationEvent(mWatchLocation));
                        } else {
                            // add the new watch location via the event bus
                            mBus.post(new AddWatchLocationEvent(mWatchLocation));
                        }
                    } catch (Exception ex) {
                        // On failure the error is logged, the dialog is dismissed and the button is
                        // enabled again so the save can be retried. The activity stays open.
                        log.error("Exception adding Watch Location:",ex);
                        mProgressDialog.dismiss();
                        mAddUpdateButton.setEnabled(true);
                    }
                }
            }; // snapShot Ready

            // Saving happens only inside the callback, once the snapshot of the current map state
            // is available.
            mGoogleMap.snapshot(callback);
        });

        findViewById(R.id.cancel_btn).setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    // Set up touch listener for non text box views to hide keyboard.
    public void setupUI(View view) {
        // Edit fields are skipped so that touching them still brings up the keyboard. Returning
        // false lets the touch continue to the view's normal handling.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(
                    (View v, MotionEvent event) -> {
                        Globals.hideSoftKeyboard(mActivity);
                        return false;
                    }
            );
        }

        //If a layout container, iterate over children seed recursion.
        if (view instanceof ViewGroup) {
            // The recursion attaches the listener to every view under the root passed in.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * An AsyncTask class that geocodes the search query in the background
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... locationName) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getBaseContext());

            // Start from an empty list, so a failed lookup yields no suggestions instead of stale
            // ones. This runs off the UI thread, so it leaves mAddressMatches to onPostExecute.
            List<Address> addresses = new ArrayList<>();
            try {
                // Getting a maximum of MAX_GEO_RESULTS matches
                addresses = geocoder.getFromLocationName(locationName[0], MAX_GEO_RESULTS);
            } catch (IOException e) {

                log.error("Error geocoding:", e);
            }

            // The geocoder may give null when nothing matches.
            return addresses == null ? new ArrayList<>() : addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            // Show the found addresses as search suggestions; taps index this same list.
            mAddressMatches = addresses;
            String[] columns = {BaseColumns._ID, "Address"};
            // Cursor adapters need a BaseColumns._ID column. Here the row index serves as that id.
            MatrixCursor cursor = new MatrixCursor(columns);

            StringBuilder address = new StringBuilder();
            int count = 0;
            for (Address a : addresses) {

                // Join all address lines of this address.
                for (int i=0;i<=a.getMaxAddressLineIndex();i++) {
                    address.append(a.getAddressLine(i));
                    address.append(" ");
                }

                // add row
                cursor.newRow().add(count).add(address.toString());
                // The builder is reused for every address, so it must be cleared after each row.
                // Each line, including the last, is followed by a space.
                address.setLength(0);
                count += 1;
            }

            String fromColumns[] = {"Address"};
            int toFields[] = {R.id.text1};

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(mContext, R.layout.search_list_item,cursor,fromColumns,toFields,0);
            // Each finished lookup replaces the previous suggestion list.
            mSearchView.setSuggestionsAdapter(adapter);
        }
    }
}
