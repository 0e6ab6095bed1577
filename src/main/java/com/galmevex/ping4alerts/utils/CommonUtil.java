/*
 * Independent static helpers with no shared state. They cover date strings, a relative time string
 * extended with leftover minutes, decoding encoded polylines into LatLng lists, a numeric search
 * for the LatLngBounds spanning given distances around a center, drawing a rectangle on a
 * GoogleMap, and an HTML device report. Only the bounds search uses the class constants, and
 * getDeviceDetails(Activity) simply delegates to its two-argument form with location included.
 */
package com.galmevex.ping4alerts.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CommonUtil {
    /**
     * Relative tolerance of the bounds search: a guess is accepted once its distance is within 1%
     * of the target, e.g. within 500 m of a 50 km target.
     */
    private static final float ACCURACY = (float) 0.01;
    /**
     * Starting offset in degrees for each of the three searches.
     */
    private static final double ASSUMED_INIT_LATLNG_DIFF = 1.0;

    /**
     * Month/day/year then hour:minute with an AM/PM marker, using a 12-hour clock and the default
     * locale and time zone.
     */
    public static String getDateTimeString(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        Date resultdate = new Date(time);
        return dateFormat.format(resultdate);
    }

    /**
     * Takes the DateUtils relative string and, when it contains the literal English word "hour",
     * inserts the minutes left after the whole hours. For a string such as "2 hours ago, 3:15 PM"
     * and an age of 2 h 5 min, it returns "2 hours, 5 minutes ago, 3:15 PM". A string containing
     * "in" is treated as a future time, so the difference is computed as time minus now.
     */
    public static String getRelativeDateTimeStringWithMinutes(Context context, long time) {
        String timeString = DateUtils.getRelativeDateTimeString(context, time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();

        int index = timeString.indexOf("hour");
        if (index > -1) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            boolean forward = timeString.contains("in");
            long diff = forward ? time - currentTime : currentTime - time;
            // Milliseconds become whole minutes, and % 60 keeps only the minutes past the full
            // hours; 125 minutes gives 5. Zero leaves the string unchanged.
            long diffSeconds = diff / 1000;
            long diffMinutes = diffSeconds / 60;
            long minutes = diffMinutes % 60;
            if (minutes > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(", ");
                sb.append(String.valueOf(minutes));
                sb.append(minutes > 1 ? " minutes" : " minute");

                StringBuilder sb1 = new StringBuilder();
                sb1.append(timeString);
                int offset = 0;
                // The offset steps over a plural 's', so the inserted text lands right after
                // "hour" or "hours".
                if (sb1.charAt(index + "hour".length()) == 's')
                    offset = 1;
                sb1.insert(index + "hour".length() + offset, sb);
                timeString = sb1.toString();
            }
        }
        return timeString;
    }

    // Decodes an encoded polyline string into a list of points
    public static ArrayList<LatLng> decodePoly(String encoded) {
        // Each coordinate value is a run of characters. A character minus 63 gives 6 bits: the low
        // five are data and 0x20 means another chunk follows, with chunks stored least significant
        // first. An empty string gives an empty list; a string ending partway through a
        // latitude/longitude pair throws StringIndexOutOfBoundsException from charAt.
        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        int b;
        while (index < len) {
            int shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit of the result is the sign: an even result r gives r>>1, an odd one gives
            // ~(r>>1). For example, 'A' (65) gives b=2, a single chunk, result 2 and delta +1,
            // while result 3 gives ~1 = -2. Values are deltas from the previous point, accumulated
            // in lat and lng.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // Accumulated integers are in units of 1e-5 degrees, so a delta of +1 moves the point
            // 0.00001 degrees.
            LatLng p = new LatLng((double)lat / 1E5, (double)lng / 1E5);
            poly.add(p);
        }

        return poly;
    }

    public static LatLngBounds boundsWithCenterAndLatLngDistance(LatLng center, float latitudeDistanceInMeters, float longitudeDistanceInMeters) {
        // The inputs are full widths and the center sits midway, so each side is searched for half
        // the distance. The east/west, north and south points then make the bounds.
        latitudeDistanceInMeters /= 2;
        longitudeDistanceInMeters /= 2;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        float[] distance = new float[1];

        {
            boolean foundMax = false;
            double foundMinDiff = 0;
            double currentLngDiff = ASSUMED_INIT_LATLNG_DIFF;
            final double multiplier = 2;
            // Searches the longitude offset whose distance along the center's parallel equals the
            // target. While guesses fall short and none has overshot, the offset doubles and the
            // short guess is remembered in foundMinDiff. After an overshoot, each step moves
            // halfway between the current guess and foundMinDiff. For 50 km at the equator, the
            // guesses are 1, 0.5, 0.25, 0.375, 0.4375, 0.46875 and 0.453125 degrees; the last is
            // about 50.4 km, within 500 m.
            do{
                Location.distanceBetween(center.latitude, center.longitude, center.latitude, center.longitude + currentLngDiff, distance);
                float distanceDiff = distance[0] - longitudeDistanceInMeters;
                if (distanceDiff < 0) {
                    if (!foundMax) {
                        foundMinDiff = currentLngDiff;
                        // if we have not found a min
                        // yet then multiply the current diff
                        currentLngDiff *= multiplier;
                    } else {
                        double tmp = currentLngDiff;
                        currentLngDiff += (currentLngDiff - foundMinDiff) / 2;
                        foundMinDiff = tmp;
                    }
                } else {
                    // above distance, lower our guess
                    currentLngDiff = currentLngDiff - ((currentLngDiff - foundMinDiff) / 2);
                    foundMax = true;
                }
            }while(Math.abs(distance[0] - longitudeDistanceInMeters ) > longitudeDistanceInMeters * ACCURACY);
            // The same offset is used both east and west, so the bounds are symmetric in longitude
            // around the center.
            builder.include(new LatLng(center.latitude, center.longitude + currentLngDiff));
            builder.include(new LatLng(center.latitude, center.longitude - currentLngDiff));
        }

        {
            boolean foundMax = false;
            double foundMinDiff = 0;
            double currentLatDiff = ASSUMED_INIT_LATLNG_DIFF;
            final double multiplier = 2;
            do{
                // North is searched on its own along the center's meridian with the same stepping
                // rules, so its offset can differ from the south one.
                Location.distanceBetween(center.latitude, center.longitude, center.latitude + currentLatDiff, center.longitude, distance);
                float distanceDiff = distance[0] - latitudeDistanceInMeters;
                if (distanceDiff < 0) {
                    if (!foundMax) {
                        foundMinDiff = currentLatDiff;
                        // if we have not found a min
                        // yet then multiply the current diff
                        currentLatDiff *= multiplier;
                    } else {
                        double tmp = currentLatDiff;
                        currentLatDiff += (currentLatDiff - foundMinDiff) / 2;
                        foundMinDiff = tmp;
                    }
                } else {
                    // above distance, lower our guess
                    currentLatDiff = currentLatDiff - ((currentLatDiff - foundMinDiff) / 2);
                    foundMax = true;
                }
            }while(Math.abs(distance[0] - latitudeDistanceInMeters) > latitudeDistanceInMeters * ACCURACY);
            builder.include(new LatLng(center.latitude + currentLatDiff, center.longitude));
        }

        {
            boolean foundMax = false;
            double foundMinDiff = 0;
            double currentLatDiff = ASSUMED_INIT_LATLNG_DIFF;
            final double multiplier = 2;
            do{
                // South is searched separately with the same stepping rules, moving latitude
                // downward from the center.
                Location.distanceBetween(center.latitude, center.longitude, center.latitude - currentLatDiff, center.longitude, distance);
                float distanceDiff = distance[0] - latitudeDistanceInMeters;
                if (distanceDiff < 0) {
                    if (!foundMax) {
                        foundMinDiff = currentLatDiff;
                        // if we have not found a min
                        // yet then multiply the current diff
                        currentLatDiff *= multiplier;
                    } else {
                        double tmp = currentLatDiff;
                        currentLatDiff += (currentLatDiff - foundMinDiff) / 2;
                        foundMinDiff = tmp;
                    }
                } else {
                    // above distance, lower our guess
                    currentLatDiff = currentLatDiff - ((currentLatDiff - foundMinDiff) / 2);
                    foundMax = true;
                }
            }while(Math.abs(distance[0] - latitudeDistanceInMeters) > latitudeDistanceInMeters * ACCURACY);
            builder.include(new LatLng(center.latitude - currentLatDiff, center.longitude));
        }

        return builder.build();
    }

    public static void addRectangle(GoogleMap map, LatLng rectangleSouthWest, LatLng
            rectangleNorthEast) {
        // Translucent red fill with a more opaque red outline 3 pixels wide.
        PolygonOptions options = new PolygonOptions();
        options.fillColor(Color.parseColor("#0FFF0000"));
        options.strokeColor(Color.parseColor("#4fff0000"));
        options.strokeWidth(3);

        // Corners are added in order SW, NW (SW longitude at NE latitude), NE, SE (NE longitude at
        // SW latitude), so the polygon outline does not cross itself.
        double latDiff = rectangleNorthEast.latitude - rectangleSouthWest.latitude;
        options.add(rectangleSouthWest);
        options.add(new LatLng(rectangleSouthWest.latitude + latDiff, rectangleSouthWest
                .longitude));
        options.add(rectangleNorthEast);
        options.add(new LatLng(rectangleNorthEast.latitude - latDiff, rectangleNorthEast.longitude));

        map.addPolygon(options);
    }

    /**
     * Same report with the location line included.
     */
    public static String getDeviceDetails(Activity activity) {
        return getDeviceDetails(activity, true);
    }

    /**
     * Builds an HTML string for a problem report: an empty "Nature of the Problem" area at the
     * top, then device details, application details and, when isLocationInfoIncluded is true, the
     * location from Globals. Screen width and height come from the activity's default display.
     */
    public static String getDeviceDetails(Activity activity, boolean isLocationInfoIncluded) {
        String deviceDetails = "";

        Context appContext = activity.getApplicationContext();
        Context packageContext = appContext;
        DisplayMetrics metrics = packageContext.getResources().getDisplayMetrics();
        deviceDetails += "<html><body>";

        deviceDetails += "Nature of the Problem: <br><br><br>";

        deviceDetails += "<br><br> Device Information:";

        deviceDetails += "<br>     ===================";
        deviceDetails += "<br>     Android Version: " + android.os.Build.VERSION.RELEASE;
        deviceDetails += "<br>     Android API Level: " + android.os.Build.VERSION.SDK;
        deviceDetails += "<br>     Kernel Version: " + System.getProperty("os.version") +
                "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        deviceDetails += "<br>     Device Model: " + android.os.Build.MODEL + " ("
                + android.os.Build.PRODUCT + ")";

        deviceDetails += "<br>     Screen Width: " + activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        deviceDetails += "<br>     Screen Height: " + activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
        deviceDetails += "<br>     Screen Density: " + metrics.densityDpi;

        deviceDetails += "<br><br> Application Information:";
        deviceDetails += "<br>     ========================";

        try {
            PackageInfo pInfo = packageContext.getPackageManager().getPackageInfo(packageContext.getPackageName(), 0);
            deviceDetails += "<br> Package Version: " + pInfo.versionName;
            deviceDetails += "<br>    Version Code: " + pInfo.versionCode;
            deviceDetails += "<br>    Device Token: " + Globals.getPushToken(appContext
                    .getApplicationContext());
            deviceDetails += "<br>     MRID Cookie: " + Globals.getMobileId(appContext
                    .getApplicationContext());
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        if (isLocationInfoIncluded) {
            deviceDetails += "<br>     Current Location: ( lat:" + Globals.getUserLatitude(appContext
                    .getApplicationContext()) + ", lng:" + Globals.getUserLongitude(appContext
                    .getApplicationContext()) +" )";
        }
        deviceDetails += "</body></html>";
        return deviceDetails;
    }
}
