/*
 * Gathers the static helpers the app shares: reading and writing small user values (mobile id,
 * push token, last latitude, longitude and accuracy) in the default SharedPreferences, choosing
 * the API host, and sending HTTP requests. The host from getHost feeds the sample-alert URL. That
 * URL also needs the stored mobile id, so setMobileId must have run or the request is skipped.
 * Network work runs two ways: sendSampleAlert hands a Volley request to GlobalState, while
 * doFileUpload and sendData block the calling thread on URL streams. Small UI helpers check Google
 * Play services and hide the soft keyboard.
 */
package com.galmevex.ping4alerts.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.galmevex.ping4alerts.jobs.LocationSyncJob;
import com.galmevex.ping4alerts.service.ActivityRecognitionIntentService;
import com.galmevex.ping4alerts.service.LocationSyncService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Globals {
    private static final Logger log = LoggerFactory.getLogger(Globals.class);

    /**
     * A part delimiter is TWO_HYPHENS + BOUNDARY + LINE_END, while the Content-Type header carries
     * BOUNDARY alone, as multipart syntax adds the two hyphens only in the body.
     */
    private static final String TWO_HYPHENS = "--";
    private static final String BOUNDARY =  "---------------------------14737809831466499882746641449";
    private static final String LINE_END = "\r\n";

    /**
     * 1024 * 1024 = 1,048,576 bytes, allocated on each doFileUpload call for copying the stream.
     */
    private static final int FILE_UPLOAD_BUFFER_SIZE = 1024 * 1024;

    public static final Integer ATIP_TYPE = 1;
    /**
     * Preference key for the mobile id, read by getMobileId and sendSampleAlert and removed by
     * clearMobileId.
     */
    public static final String MRID = "mobile_id";
    public static final String VIBRATION_ENABLED = "vibration_enabled";

    /**
     * Preference key under which setPushToken and getPushToken keep their value.
     */
    public static final String AUTH = "authentication";
    public static final String ALERT_SOUND_DEFAULT = "sonar";
    public static final String INFO_ALERT_TYPE = "info";
    public static final String PUBLIC_SAFETY_ALERT_TYPE = "public safety";

    /**
     * Starts the three location pieces in this fixed order on each call; the job is scheduled
     * without the context.
     */
    public static void initLocationTrackingServices(Context context) {
        ActivityRecognitionIntentService.initActivityRecognitionService(context);
        LocationSyncService.init(context);
        LocationSyncJob.scheduleJob();
    }

    public static String getPushToken(Context context) {
        // getting preferences
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when nothing has been stored under AUTH.
        return sharedPref.getString(AUTH, null);
    }

    public static void setPushToken(Context context, String auth) {
        // setting preferences
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        sharedPref.edit().putString(AUTH, auth).apply();
    }

    public static void setMobileId(Context context, String mobileId) {
        // setting preferences
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putString(MRID, mobileId).apply();
    }

    public static String getMobileId(Context context) {
        // getting preferences
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(MRID, null);
    }

    public static void clearMobileId(Context context) {
        context = context.getApplicationContext();
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);

        // The old id is read only for the log line; a missing id logs as null.
        String mrid = sharedPref.getString(MRID, null);
        log.info("Clearing mrid: " + mrid);

        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        // After removal getMobileId returns null, so sendSampleAlert stops early until a new id is
        // set.
        editor.remove(MRID);
        editor.apply();
    }

    public static void sendSampleAlert(Context context) {
        String mrid = getMobileId(context);
        // A null or empty id means there is no registration, so no request is built and only a
        // toast is shown.
        if (mrid == null || mrid.length() == 0) {
            Toast.makeText(GlobalState.getAppContext(), "No server connection detected.", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = String.format("https://%s/api/v2/mobile_registrations/%s/sample_alerts", getHost(context), mrid);

        log.info(String.format("Verify system functionality: %s", url));

        // POST with a null body; the success path ignores the JSON content and only shows a toast.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // The callback runs after the request completes, so the app context is checked
                    // for null before toasting.
                    if (GlobalState.getAppContext() != null) {
                        Toast.makeText(GlobalState.getAppContext(), "Successfully sent system message.", Toast.LENGTH_SHORT).show();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    log.error("Failed to send sample alert");
                    if (GlobalState.getAppContext() != null) {
                        Toast.makeText(GlobalState.getAppContext(), String.format("Failed to send system message.:%s", error.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        );

        // Add the request to the RequestQueue.
        GlobalState.getInstance().addToRequestQueue(request);
    }

    public static float getUserAccuracy(Context context) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no accuracy has been stored.
        return sharedPref.getFloat("CurrentAccuracy", 0);
    }

    public static void setUserAccuracy(Context context, double accuracy) {
        // The double is narrowed to float, which keeps about seven significant digits.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putFloat("CurrentAccuracy", (float) accuracy).apply();
    }

    public static float getUserLatitude(Context context) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        // A result of 0 means nothing was stored, since setUserLatitude never writes 0.
        return sharedPref.getFloat("CurrentLatitude", 0);
    }

    public static void setUserLatitude(Context context, double latitude) {
        // Exactly 0 is skipped, so the last nonzero value stays: storing 40.5 and then 0 leaves
        // 40.5.
        if(latitude != 0) {
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putFloat("CurrentLatitude", (float) latitude).apply();
        }
    }

    public static float getUserLongitude(Context context) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getFloat("CurrentLongitude", 0);
    }

    public static void setUserLongitude(Context context, double longitude) {
        // Same rule as latitude: a 0 longitude never overwrites the stored value.
        if(longitude != 0) {
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putFloat("CurrentLongitude", (float) longitude).apply();
        }
    }

    /**
     * Posts the stream as one multipart/form-data part named FileData and maps the outcome to a
     * string: Success for HTTP 200, Connection timeout for 504, Error uploading file for other
     * codes, and Fail when a URL or I/O exception is caught or closing fails.
     */
    public static String doFileUpload(String url, InputStream is) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;

        try {
            URL url_connect = new URL(url);
            urlConnection = (HttpURLConnection) url_connect.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            String strContent = TWO_HYPHENS + BOUNDARY + LINE_END;
            strContent += "Content-Disposition: form-data; name=\"FileData\" \r\n";

            // The Content-length header comes from available(), the byte count the stream reports
            // as readable without blocking, taken before any bytes are copied.
            int available = is.available();
            strContent += "Content-length: " + available + LINE_END;
            strContent += "Content-Type: application/octet-stream\r\n\r\n";
            out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(strContent.getBytes());

            byte[] buffer = new byte[FILE_UPLOAD_BUFFER_SIZE];
            int length;
            // Copies chunks of up to 1 MiB until read returns -1.
            while ((length = is.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }

            // Closing delimiter: line break, two hyphens, BOUNDARY, then two more hyphens to end
            // the multipart body.
            String strFinal = "\r\n-----------------------------14737809831466499882746641449--\r\n";
            out.write(strFinal.getBytes());
            out.flush();

            // Flushing first matters because getResponseCode completes the request and waits for
            // the server's status line.
            final int responseCode = urlConnection.getResponseCode();
            out.close();
            is.close();
            if (responseCode == HttpURLConnection.HTTP_OK) return "Success";
            else if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) return "Connection timeout";
            else{
                log.error("doFileUpload UploadFailed: ", responseCode);
                return "Error uploading file";
            }
        } catch (MalformedURLException murle){
            log.error("doFileUpload MalformedURLException: ",murle);
        } catch (IOException ioe) {
            log.error("doFileUpload IOException ioe: ",ioe);
        } finally {
            // This runs after any return in try; if a close throws, the return in this catch
            // replaces the earlier result, so a 200 upload can still report Fail.
            try {
                if (is != null) {
                    is.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                log.error("doFileUpload IOException ioe: ",ioe);
                return "Fail";
            }
        }
        return "Fail";
    }

    /**
     * Treats data as a full URL, reads it through URL.openStream, and returns the whole response
     * body as a string, or a fixed failure message if anything throws.
     */
    public static String sendData(String data) {
        String response;

        try {
            // Only spaces are escaped, so "a b" becomes "a%20b" and other characters pass through
            // unchanged.
            String url = data.replaceAll(" ", "%20");
            URL urlobj = new URL(url);
            BufferedInputStream bis = new BufferedInputStream(urlobj.openStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int noOfBytes;
            // Reads in 3024-byte chunks into memory, so the whole body is held at once before
            // decoding.
            byte[] buff = new byte[3024];
            while (-1 != (noOfBytes = bis.read(buff))) {
                bos.write(buff, 0, noOfBytes);
            }
            bos.close();
            bis.close();
            byte[] byte_arr = bos.toByteArray();
            // Decodes with the platform default charset.
            response = new String(byte_arr);
        } catch (MalformedURLException murle) {
            log.error("sendData: ",murle);
            response = "Failed to send due to a malformed URL";
        } catch(FileNotFoundException fnfe){
            log.error("sendData: ",fnfe);
            response = "Failed to send due to a remote error. ";
        } catch (IOException ioe) {
            log.error("sendData: ",ioe);
            response = "Failed to send due to a transmission error.";
        } catch(Exception e){
            log.error("sendData: ",e);
            response = "Failed to send.";
        }

        return response;
    }

    /**
     * Returns the production host unless the debug preference is on; then it uses serverIP,
     * falling back to the staging host if unset. A null context always yields the production host.
     */
    public static String getHost(Context context) {
        String host = "www.alerts-service.example";
        if(context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            boolean debugMode = sharedPref.getBoolean("enable_debug_settings", false);
            if (debugMode) {
                host = sharedPref.getString("serverIP", "www.alerts-staging.example");
            }
        }
        return host;
    }

    /**
     * Verify that we've got access to the Google Play services
     * @param pActivity - Current Activity
     * @param pContext - Current Context
     * */
    public static void verifyGooglePlayServices(Activity pActivity, Context pContext) {
        // Check Google Play services is available
        int lPlayServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(pContext);


        // if google play services is not available, show the error dialog
        if (lPlayServiceAvailable != ConnectionResult.SUCCESS) {
            // With a null Activity no dialog is built, so an unavailable Play services result is
            // dropped.
            if(pActivity != null) {
                // 10 is passed as the request code for the resolution activity.
                Dialog lErrorDialog = GooglePlayServicesUtil.getErrorDialog(lPlayServiceAvailable, pActivity, 10, new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog finishes the calling Activity.
                    public void onCancel(DialogInterface pDialog) {
                        // send them back from whence they came
                        pActivity.finish();
                    }
                });

                // display the error dialog
                lErrorDialog.show();
            }
        }
    }

    /**
     * Hide the keyboard
     * **/
    public static void hideSoftKeyboard(Activity lActivity) {
        InputMethodManager lInputMethodManager = (InputMethodManager) lActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // if we were able to retrieve an input method manager, and we currently have a focused view, lets ask it to hide the keyboard
        if ((lInputMethodManager != null) && (lActivity.getCurrentFocus()!=null)) {
            // Flags 0 asks for the keyboard to be hidden whether it was opened implicitly or
            // explicitly.
            lInputMethodManager.hideSoftInputFromWindow(lActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static LatLng US_GEOGRAPHIC_CENTER = new LatLng(39.828214, -98.579555);

    public static final int POLYGON_FILL_COLOR = Color.parseColor("#0FFF0000"); // Transparent red
    /**
     * Both colors are the same red in ARGB and differ only in alpha, 0x0F for fill and 0x4f for
     * stroke, so the outline is more opaque than the fill.
     */
    public static final int POLYGON_STROKE_COLOR = Color.parseColor("#4fff0000");

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 is computed in int, which it fits, and then widened to
     * long.
     */
    public static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
}
