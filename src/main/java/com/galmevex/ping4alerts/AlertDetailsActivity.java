/*
 * Shows one alert in full. onCreate loads an AlertInfo from the intent's serialized extra or, when
 * opened from a notification, from the database by id. It then fills in the logo, title, sender,
 * body, times and severity, plays any custom sound on the first view, marks the alert visited and
 * saves it, and requests the map. The loaded alertInfo is state shared with the options-menu
 * methods, which hide actions the alert has no data for and launch the web, tip, image, dialer or
 * share screens. onMapReady draws the alert's areas and location markers once the camera first
 * changes, and a non-cancelable dialog closes the screen when no alert is found.
 */
package com.galmevex.ping4alerts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.GeometryInfo;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.PlayAlertService;
import com.galmevex.ping4alerts.utils.CommonUtil;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.NotificationUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the map fragment's ready callback; getMapAsync is called only in the branch of
 * onCreate where an alert was found, so onMapReady can read alertInfo without a null check.
 */
public class AlertDetailsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Root view of the map fragment, set at the end of onCreate; it stays null when no alert was
     * loaded.
     */
    public View mapView;
    public TextView name;
    /**
     * Set to this activity at the start of onCreate; used to build intents and, in the expired
     * dialog, cast back to Activity so the button can finish it.
     */
    Context mContext;
    /**
     * Logo, Severity and SeverityLabel are bound in onCreate only when an alert is found;
     * setupAdIcon and setSeverity read them, so both must run after those findViewById calls.
     */
    private NetworkImageView Logo;
    private TextView SeverityLabel;
    private ImageView Severity;
    /**
     * Null when the intent carried no alert, the notification id was 0, or the database lookup
     * threw; the menu methods and map listener all read this field.
     */
    private AlertInfo alertInfo;
    private static final Logger log = LoggerFactory.getLogger(AlertDetailsActivity.class);


    /**
     * Actions whose case ends in break fall through to the final return true, marking the item as
     * handled, while unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // If up-navigation throws, for example when no parent activity is declared, the
                // list is told by local broadcast to refresh and this activity finishes instead,
                // so the user still returns to the list.
                try {

                    NavUtils.navigateUpFromSameTask(this);
                } catch (Exception e) {
                    Intent i = new Intent(AlertListFragment.REFRESH_ALERT_LIST_FILTER);
                    LocalBroadcastManager.getInstance(GlobalState.getAppContext()).sendBroadcast(i);
                    finish();
                    log.error("Error trying to navigate up from same task", e);
                }
                return true;

            case R.id.menu_more_info:
                try {
                    // onPrepareOptionsMenu already hides this item when the URL is null or one
                    // character or shorter, but the alert itself is still checked here.
                    if (alertInfo != null) {
                        String url = alertInfo.getMore_info_url();
                        Intent i = new Intent(mContext, WebActivity.class);
                        i.putExtra("URL", url);
                        i.putExtra("Title", alertInfo.getTitle());
                        mContext.startActivity(i);
                    }
                } catch (Exception ex) {
                    log.error("Error trying to display more information", ex);
                }
                break;

            case R.id.menu_call:
                if (alertInfo.getCall_in_number() != null) {
                    // ACTION_VIEW with a tel: URI opens the dialer with the number filled in
                    // rather than placing the call directly.
                    Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + alertInfo.getCall_in_number()));
                    startActivity(callIntent);
                }

                break;

            case R.id.menu_send_tip:
                try {
                    Intent i = new Intent(mContext, SendTipActivity.class);
                    // The whole AlertInfo travels as a Serializable extra under the key
                    // AlertDetails, the same key used when starting the image screen.
                    i.putExtra("AlertDetails", alertInfo);
                    startActivity(i);
                } catch (Exception e) {
                    log.error("Error trying to launch sendTip", e);
                }

                break;

            case R.id.menu_show_image:
                Intent i = new Intent(mContext, ShowImageActivity.class);
                i.putExtra("AlertDetails", alertInfo);
                mContext.startActivity(i);
                break;

            case R.id.menu_share:
                // The subject joins the app name and the alert title, e.g. "AppName: Flood
                // warning"; the text is the body, plus the more-info line when a URL is present.
                String app_name = getResources().getString(R.string.app_name);
                String Title = app_name + ": " + alertInfo.getTitle();
                String msg = alertInfo.getBody();
                // Same test as the more-info menu item: without a URL there is nothing to visit.
                if (alertInfo.getMore_info_url() != null && alertInfo.getMore_info_url().length() > 1) {
                    msg += "\n\nFor more information visit " + alertInfo.getMore_info_url();
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                share.putExtra(Intent.EXTRA_SUBJECT, Title);

                Intent share_intent = Intent.createChooser(share, getResources().getString(R.string.share_alert_text));
                // resolveActivity is checked on the plain send intent, not on the chooser, so the
                // chooser appears only when some installed app accepts text/plain.
                if (share.resolveActivity(getPackageManager()) != null) {
                    startActivity(share_intent);
                }
                break;

            default:

                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.alert_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Runs before the menu is shown. Each optional action is shown and enabled only when its data
     * exists, and strings of length 0 or 1 count as absent, so a URL of "-" hides More info. When
     * alertInfo is null, every item keeps the state from the menu resource.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (alertInfo != null) {

            if (alertInfo.getMore_info_url() == null || alertInfo.getMore_info_url().length() <= 1) {
                menu.findItem(R.id.menu_more_info).setEnabled(false);
                menu.findItem(R.id.menu_more_info).setVisible(false);
            } else {
                menu.findItem(R.id.menu_more_info).setEnabled(true);
                menu.findItem(R.id.menu_more_info).setVisible(true);
            }

            if (alertInfo.getImage_url() == null || alertInfo.getImage_url().length() <= 1) {
                menu.findItem(R.id.menu_show_image).setVisible(false);
                menu.findItem(R.id.menu_show_image).setEnabled(false);
            } else {
                menu.findItem(R.id.menu_show_image).setVisible(true);
                menu.findItem(R.id.menu_show_image).setEnabled(true);
            }

            if (alertInfo.getCall_in_number() == null || alertInfo.getCall_in_number().length() <= 1) {
                menu.findItem(R.id.menu_call).setEnabled(false);
                menu.findItem(R.id.menu_call).setVisible(false);
            } else {
                menu.findItem(R.id.menu_call).setEnabled(true);
                menu.findItem(R.id.menu_call).setVisible(true);
            }

            // A null anonymous_tips object hides the tip action the same way isAllow() returning
            // false does.
            if (alertInfo.getAnonymous_tips() == null || !alertInfo.getAnonymous_tips().isAllow()) {
                menu.findItem(R.id.menu_send_tip).setEnabled(false);
                menu.findItem(R.id.menu_send_tip).setVisible(false);
            } else {
                menu.findItem(R.id.menu_send_tip).setEnabled(true);
                menu.findItem(R.id.menu_send_tip).setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_details);

        mContext = this;
        MainActivity.getHelper().getGeometryInfoDao();


        // Launches from inside the app pass the full object, while notification launches pass only
        // an id, so the stored copy is read from the database.
        boolean FromNotification = getIntent().getBooleanExtra("FromNotification", false);

        if (!FromNotification) {
            alertInfo = (AlertInfo) getIntent().getSerializableExtra("AlertInfo");
        } else {
            int AlertID = getIntent().getIntExtra("AlertID", 0);


            // 0 is the default when the extra is missing, so it is treated as no alert and
            // alertInfo stays null.
            if (AlertID != 0) {
                try {
                    alertInfo = MainActivity.getHelper().getAlertInfoDao().queryForId(AlertID);
                } catch (SQLException ex) {
                    // Only logged; alertInfo stays null and the expired dialog is shown below.
                    log.error("Error trying to locate the alert with ID:" + AlertID);
                }
            }
        }

        if (alertInfo != null) {

            ActionBar actionBar = getSupportActionBar();

            // getSupportActionBar returns null when the theme provides no action bar, so the title
            // and up-button setup are skipped in that case.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("Alert Details");
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

            Logo = (NetworkImageView) findViewById(R.id.img_Logo);

            // Sample agencies get the bundled default logo and never load a URL; other agencies
            // show a blank placeholder while the icon loads and if loading fails.
            if (alertInfo.getAgency().isSampleAgency()) {
                Logo.setDefaultImageResId(R.drawable.default_logo);
            } else {
                Logo.setDefaultImageResId(R.drawable.blank_logo);
                Logo.setErrorImageResId(R.drawable.blank_logo);
                Logo.setImageUrl(alertInfo.getIcon_url(), MainActivity.getImageLoader());
            }

            Severity = (ImageView) findViewById(R.id.img_severity);

            SeverityLabel = (TextView) findViewById(R.id.txt_severity);


            TextView txt_Title = (TextView) findViewById(R.id.d_txt_Title);
            TextView txt_SenderName = (TextView) findViewById(R.id.d_txt_senderName);
            TextView txt_DealText = (TextView) findViewById(R.id.d_txt_DealText);

            TextView received_time = (TextView) findViewById(R.id.time_received);
            TextView expire_time = (TextView) findViewById(R.id.expire_time);

            FloatingActionButton scrollUpFab = (FloatingActionButton) findViewById(R.id.scroll_up_fab);

            NotificationUtils.removeNotification(alertInfo.get_id());

            final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView1);

            // The scroll-to-top button is hidden only when the offset is exactly 0 and shown at
            // any other offset; tapping it scrolls smoothly back to 0,0.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                int scrollY = scrollView.getScrollY();
                if (scrollY == 0) {
                    scrollUpFab.hide();
                } else {
                    scrollUpFab.show();
                }
            });

            ImageView transparent_image = (ImageView) findViewById(R.id.transparent_image);
            scrollUpFab.setOnClickListener(v -> scrollView.smoothScrollTo(0, 0));

            // Down and move events on the transparent image stop the NestedScrollView from
            // intercepting, so those gestures are not taken over as a scroll. Returning false lets
            // these events continue to other views, while up hands interception back and consumes
            // the event, as does every other action.
            transparent_image.setOnTouchListener((v, event) -> {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        // Disallow NestedScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    case MotionEvent.ACTION_UP:

                        // Allow NestedScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            });

            // The end time is worded by expiry state: "Ended" for a past alert or "Ends" for an
            // active one, followed by the relative time string.
            String end_date_string = CommonUtil.getRelativeDateTimeStringWithMinutes(mContext, alertInfo.getEnd_at());
            expire_time.setText((alertInfo.isExpired() ? "Ended " : "Ends ") + end_date_string);
            received_time.setText(CommonUtil.getDateTimeString(alertInfo.getStart_at()));


            txt_SenderName.setText(alertInfo.getAgency().getName());
            txt_DealText.setText(alertInfo.getBody());
            txt_Title.setText(alertInfo.getTitle());

            // Needs Severity and SeverityLabel to be bound above; a severity value outside high,
            // medium or low is labelled Expired.
            setSeverity(alertInfo);


            setupAdIcon(alertInfo);

            ImageView alert_sound = (ImageView) findViewById(R.id.d_img_custom_audio);


            // The custom sound plays by itself only on the first visit, because isVisited is still
            // false until setVisited(true) runs below. The speaker icon lets the user replay the
            // sound at any time afterwards.
            if (alertInfo.hasCustomSound()) {
                if (!alertInfo.isVisited()) {
                    PlayAlertService.init(mContext, alertInfo.getSound());
                }

                alert_sound.setVisibility(View.VISIBLE);
                alert_sound.setClickable(true);
                alert_sound.setOnClickListener(v -> PlayAlertService.init(AlertDetailsActivity.this.mContext, AlertDetailsActivity.this.alertInfo.getSound()));
            } else {
                alert_sound.setVisibility(View.GONE);
            }

            // Saved at once so that later openings, from the list or a notification, see the alert
            // as visited; a failed update is only logged and the screen still shows.
            alertInfo.setVisited(true);

            try {
                MainActivity.getHelper().getAlertInfoDao().update(alertInfo);
            } catch (SQLException ex) {

                log.error("Error trying to update " + alertInfo.getTitle() + " " + alertInfo.getAgency(), ex);
            }

            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.alert_detail_map)).getMapAsync(this);
            // Looked up after getMapAsync; getView returns null if the fragment has no view yet,
            // hence the check before enabling the drawing cache.
            mapView = getSupportFragmentManager().findFragmentById(R.id.alert_detail_map).getView();
            if (mapView != null) {
                mapView.setDrawingCacheEnabled(true);
            }


        } else {
            // Reached when no alert could be loaded. The dialog cannot be dismissed with back or
            // an outside tap, and its only button finishes this activity.
            new android.app.AlertDialog.Builder(mContext)
                    .setMessage("Sorry, that item has expired.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, id) -> ((Activity) mContext).finish()
                    )
                    .create()
                    .show();
        }
    }

    /**
     * Runs after onCreate has already given the logo its placeholders. A non-empty icon URL from a
     * non-sample agency is loaded through the shared image loader; otherwise only the placeholder
     * drawable is set and any click listener is removed.
     */
    private void setupAdIcon(AlertInfo alertInfo) {
        if ((alertInfo.getIcon_url() != null && !alertInfo.getIcon_url().isEmpty()) && (!alertInfo.getAgency().isSampleAgency())) {
            try {
                Logo.setImageUrl(alertInfo.getIcon_url(), MainActivity.getImageLoader());
                Logo.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                log.error("Error trying to read file", ex);
                Logo.setVisibility(View.VISIBLE);
            }
        } else {
            if (alertInfo.getAgency().isSampleAgency()) {
                Logo.setDefaultImageResId(R.drawable.default_logo);
            } else {
                Logo.setDefaultImageResId(R.drawable.blank_logo);
            }
            Logo.setOnClickListener(null);
        }
    }


    /**
     * Severity text is compared without regard to case, so "HIGH" and "high" both give the high
     * icon and colour. Any other value, including an empty string, falls through to the Expired
     * icon and colour.
     */
    private void setSeverity(AlertInfo alertInfo) {
        Resources resources = GlobalState.getAppContext().getResources();

        if (alertInfo.getSeverity().equalsIgnoreCase("high")) {
            Severity.setBackgroundResource(R.drawable.severity_high);
            SeverityLabel.setText("High");
            SeverityLabel.setTextColor(resources.getColor(R.color.severe_color));
        } else if (alertInfo.getSeverity().equalsIgnoreCase("medium")) {
            Severity.setBackgroundResource(R.drawable.severity_medium);
            SeverityLabel.setTextColor(resources.getColor(R.color.medium_color));
            SeverityLabel.setText("Medium");
        } else if (alertInfo.getSeverity().equalsIgnoreCase("low")) {
            Severity.setBackgroundResource(R.drawable.severity_low);
            SeverityLabel.setTextColor(resources.getColor(R.color.low_color));
            SeverityLabel.setText("Low");
        } else {
            Severity.setBackgroundResource(R.drawable.severity_none);
            SeverityLabel.setTextColor(resources.getColor(R.color.expired_color));
            SeverityLabel.setText("Expired");
        }
    }


    /**
     * The camera first centres on the stored user position at zoom 12. All drawing is left to a
     * camera-change listener that removes itself at the end, so overlays are added and the camera
     * fitted only once, on the first change.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(Globals.getUserLatitude(mContext), Globals.getUserLongitude(mContext)), 12));
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                LatLngBounds.Builder Bld = new LatLngBounds.Builder();

                // Set only after a shape of a known type has been drawn and its points added to
                // the builder; LatLngBounds.Builder.build throws when it has no points, so this
                // flag chooses the fallback camera move.
                boolean hasBoundaries = false;
                for (GeometryInfo geometryInfo : AlertDetailsActivity.this.alertInfo.getGeometryCollection()) {
                    // P shapes hold an encoded polyline string that is decoded into boundary
                    // points; an empty result skips the shape without setting hasBoundaries.
                    if (geometryInfo.getType().equalsIgnoreCase("P")) {

                        PolygonOptions rectOptions = new PolygonOptions();
                        rectOptions.fillColor(Globals.POLYGON_FILL_COLOR);
                        rectOptions.strokeColor(Globals.POLYGON_STROKE_COLOR);
                        rectOptions.strokeWidth(3);

                        ArrayList<LatLng> BoundaryPoints = CommonUtil.decodePoly(geometryInfo.getShape_data());
                        if (BoundaryPoints.isEmpty()) {
                            continue;
                        }

                        for (LatLng boundaryPoint : BoundaryPoints) {
                            rectOptions.add(boundaryPoint);
                            Bld.include(boundaryPoint);
                        }

                        googleMap.addPolygon(rectOptions);
                    } else if (geometryInfo.getType().equalsIgnoreCase("C")) {

                        // C data has the form lat,lng:radius, e.g. "40.1,-75.2:500" gives centre
                        // 40.1,-75.2 and a radius of 500 metres for the drawn circle.
                        String fullData = geometryInfo.getShape_data();
                        String[] geoDataArray = fullData.split(":");
                        String coords = geoDataArray[0];
                        String radiusString = geoDataArray[1];

                        String latString = coords.split(",")[0];
                        String lngString = coords.split(",")[1];

                        double CenterLat = Double.parseDouble(latString);
                        double CenterLng = Double.parseDouble(lngString);

                        LatLng latLngCenter = new LatLng(CenterLat, CenterLng);
                        double Radius = Double.parseDouble(radiusString);

                        CircleOptions CircleOps = new CircleOptions()
                                .center(latLngCenter).radius(Radius)
                                .strokeWidth(3).strokeColor(Globals.POLYGON_STROKE_COLOR).fillColor(Globals.POLYGON_FILL_COLOR);
                        googleMap.addCircle(CircleOps);


                        // The diameter, e.g. 1000 for a radius of 500, is passed for both
                        // distances, and the southwest and northeast corners of the returned box
                        // go into the bounds.
                        LatLngBounds bounds = CommonUtil.boundsWithCenterAndLatLngDistance(latLngCenter, (float) Radius * 2, (float) Radius * 2);
                        Bld.include(bounds.southwest);
                        Bld.include(bounds.northeast);

                    } else if (geometryInfo.getType().equalsIgnoreCase("R")) {

                        // R data is four comma-separated numbers: top-left latitude and longitude,
                        // then bottom-right latitude and longitude. Only these two corners are
                        // added to the bounds.
                        String fullData = geometryInfo.getShape_data();
                        String[] CornersArray = fullData.split(",");
                        LatLng topLeft = new LatLng(Double.parseDouble(CornersArray[0]), Double.parseDouble(CornersArray[1]));
                        LatLng BottomRight = new LatLng(Double.parseDouble(CornersArray[2]), Double.parseDouble(CornersArray[3]));

                        CommonUtil.addRectangle(googleMap, topLeft, BottomRight);

                        Bld.include(topLeft);
                        Bld.include(BottomRight);
                    } else {
                        // Any other type code is ignored and leaves hasBoundaries unchanged.
                        continue;
                    }
                    hasBoundaries = true;
                }


                // Add a marker at current location.
                LatLng LatLngCurrentLoc = new LatLng(Globals.getUserLatitude(mContext), Globals.getUserLongitude(mContext));
                // Coordinates are formatted to five decimals with Locale.US, so the separator is
                // always a dot, e.g. [40.12345,-75.12345].
                String snippet = "[" + String.format(Locale.US, "%.5f", LatLngCurrentLoc.latitude) + "," + String.format(Locale.US, "%.5f", LatLngCurrentLoc.longitude) + "] ";

                // The marker title is the date and time at which the listener fired, in the
                // device's default format.
                googleMap.addMarker(new MarkerOptions()
                        .position(LatLngCurrentLoc)
                        .title(DateFormat.getDateTimeInstance().format(new Date()))
                        .snippet(snippet)
                        .icon(BitmapDescriptorFactory.defaultMarker(
                                BitmapDescriptorFactory.HUE_BLUE))
                );

                try {
                    // Each watched location gets a marker with its category icon and category as
                    // snippet; a null name becomes an empty title, and a database error only skips
                    // these markers.
                    List<WatchLocation> WatchList = MainActivity.getHelper().getWatchLocationDao().queryForAll();

                    for (WatchLocation location : WatchList) {
                        googleMap.addMarker(new MarkerOptions().position(location.getPositionLatLng()).title(location.getName() != null ? location.getName() : "").snippet(location.getCategory())
                                .icon(BitmapDescriptorFactory.fromResource(location.getCategoryIcon())));
                    }
                } catch (SQLException e) {
                    log.error("Error adding watched location marker", e);
                }

                if (hasBoundaries) {
                    // Fits every collected point, with 50 pixels of padding keeping the outermost
                    // shapes off the map edge.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(Bld.build(), 50);// last parameter is padding
                    googleMap.moveCamera(cu);
                } else {
                    // With no area drawn, the view centres on the user at zoom 10, wider than the
                    // initial zoom of 12.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(LatLngCurrentLoc.latitude, LatLngCurrentLoc.longitude), 10));
                }

                // Remove the camera change listener, otherwise it adjusts the zoom each time the map is dragged.
                googleMap.setOnCameraChangeListener(null);

            }
        });

    }

}
